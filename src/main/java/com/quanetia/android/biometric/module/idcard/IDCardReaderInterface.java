package com.quanetia.android.biometric.module.idcard;

import com.quanetia.android.biometric.core.device.BiometricInterface;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

/**
 * ID card reader operations on top of the common device interface; each call takes the device
 * index used by the transport.
 */
interface IDCardReaderInterface extends BiometricInterface {

    /**
     * Narrows the exceptions of BiometricInterface to IDCardReaderException.
     */
    public void open(int index) throws IDCardReaderException;

    public void close(int index) throws IDCardReaderException;

    /**
     * Resets the reader's security module.
     */
    public boolean reset(int index) throws IDCardReaderException;

    /**
     * Asks the security module for its status; true when it answers that it works.
     */
    public boolean getStatus(int index) throws IDCardReaderException;

    /**
     * Throws IDCardReaderException when the reader can't give the SAM ID.
     */
    public String getSAMID(int index) throws IDCardReaderException;

    public boolean findCard(int index) throws IDCardReaderException;

    public boolean selectCard(int index) throws IDCardReaderException;

    /**
     * @param action 0 reads the text and the photo, 1 the fingerprint data as well
     */
    public boolean readCard(int index, int action, IDCardInfo idCardInfo) throws IDCardReaderException;

    /**
     * Takes no index, as in BiometricInterface.
     */
    public void destroy();
}
