package com.quanetia.android.biometric.module.idcard;

import com.quanetia.android.biometric.core.device.ParameterHelper;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.stubs.Wire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Example: an app reads an ID card over the PDA's serial port 1 and prints the holder's name and
 * ID number. The example plays the reader on the stand-in wire, with a card that it makes.
 * Run it with: mvn -q test -Dtest=ReadIDCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadIDCardExample {

    @Test
    public void readIDCard() throws Exception {
        // the reader on the far end of serial port 1, with a card on it
        IDCardReaderPlayer cardReader = new IDCardReaderPlayer();
        // Answers must be in place before the app sends its first command, or the player returns
        // nothing.
        cardReader.answer(0x20, 0x01, 0x9F, new byte[0]);
        cardReader.answer(0x20, 0x02, 0x90, new byte[8]);
        // Para 0x01 is the mode-0 read that readCard(1, 0, ...) sends. The card has no
        // fingerprint.
        cardReader.answer(0x30, 0x01, 0x90, IDCardReaderPlayer.card(new String[] {"Wang Fang", "2", "01", "19851120",
                "8 River Street, Hangzhou", "330106198511204321", "Hangzhou Police", "20180601", "20380601"},
                new byte[1024], null));
        // The wire name must match the port number given to open(1).
        Wire.of("/dev/ttyS1").attach(cardReader);

        // the app: the reader's power rail, then open, find, select and read the card
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(ParameterHelper.PARAM_SERIAL_BAUDRATE, 115200);
        parameters.put(ParameterHelper.PARAM_WAIT_SETON, 100);
        parameters.put(ParameterHelper.PARAM_GPIO_STR, -1);
        parameters.put(ParameterHelper.PARAM_POWRER_STR, "5V");
        IDCardReader idCardReader = new IDCardReader(RuntimeEnvironment.getApplication(), TransportType.SERIALPORT, parameters);
        idCardReader.open(1);
        IDCardInfo idCardInfo = new IDCardInfo();
        // The tests show these calls throw IDCardReaderException on failure. A failure ends the
        // example before close and destroy run.
        if (idCardReader.findCard(1) && idCardReader.selectCard(1) && idCardReader.readCard(1, 0, idCardInfo)) {
            System.out.println("Name: " + idCardInfo.getName());
            System.out.println("ID number: " + idCardInfo.getIdNumber());
        }
        idCardReader.close(1);
        idCardReader.destroy();
    }
}
