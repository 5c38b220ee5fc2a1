package com.quanetia.android.biometric.module.idcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.pda.serialport.SerialPort;

import com.quanetia.android.biometric.core.device.ParameterHelper;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.stubs.ShadowWireUsbDeviceConnection;
import com.quanetia.android.biometric.stubs.Wire;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    private static final int SERIAL_PORT = 1;
    private static final String[] FIELDS = {"Li Ming", "1", "01", "19900307", "12 Lake Road, Wuhan",
            "420102199003071234", "Wuhan Police", "20200101", "20400101"};

    private final IDCardReaderPlayer player = new IDCardReaderPlayer();
    private IDCardReader reader;

    @Before
    public void plugReader() {
        // The vendor and product IDs here must match the ones openReader passes, or a USB open
        // finds no device.
        ShadowWireUsbDeviceConnection.plugDevice("/dev/bus/usb/002/003", 0x0400, 0xc35a).attach(player);
        // The name follows SerialPort's "/dev/ttyS" plus port rule, so a serial open on port
        // SERIAL_PORT reaches this player.
        Wire.of("/dev/ttyS" + SERIAL_PORT).attach(player);
        // Default status reply with status word 0x90 and no data, so getStatus succeeds unless a
        // test replaces it.
        player.answer(0x11, 0xFF, 0x90, new byte[0]);
    }

    @After
    public void destroyReader() {
        if (reader != null) {
            reader.destroy();
        }
    }

    /**
     * Opens a reader on USB at index 0, or on serial port 1, as an app does.
     */
    private int openReader(TransportType transportType) throws IDCardReaderException {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(ParameterHelper.PARAM_KEY_VID, 0x0400);
        parameters.put(ParameterHelper.PARAM_KEY_PID, 0xc35a);
        parameters.put(ParameterHelper.PARAM_SERIAL_BAUDRATE, 115200);
        parameters.put(ParameterHelper.PARAM_WAIT_SETON, 0);
        parameters.put(ParameterHelper.PARAM_GPIO_STR, -1);
        parameters.put(ParameterHelper.PARAM_POWRER_STR, "psam power");
        reader = new IDCardReader(RuntimeEnvironment.getApplication(), transportType, parameters);
        // USB readers are addressed by device index 0, serial readers by their port number.
        int index = transportType == TransportType.USB ? 0 : SERIAL_PORT;
        reader.open(index);
        return index;
    }

    /**
     * Fills the array with a pattern that wraps as bytes: with seed 1, i = 20 gives 261, stored as
     * 5. Different seeds keep the photo and the fingerprint apart.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 13 + seed);
        }
        return bytes;
    }

    @Test
    public void readerOpensAndClosesOverUsbAndSerialPort() throws Exception {
        for (TransportType transportType : new TransportType[] {TransportType.USB, TransportType.SERIALPORT}) {
            int index = openReader(transportType);
            assertTrue(reader.getStatus(index));
            // Only the serial open switches on the rail named in PARAM_POWRER_STR, and close must
            // switch it off again.
            assertEquals(transportType == TransportType.SERIALPORT, SerialPort.isPowered("psam"));
            reader.close(index);
            assertFalse(SerialPort.isPowered("psam"));
            assertThrows(IDCardReaderException.class, () -> reader.getStatus(index));
        }
    }

    @Test
    public void securityModuleResetsAndGivesStatusAndSamId() throws Exception {
        int index = openReader(TransportType.USB);
        player.answer(0x10, 0xFF, 0x90, new byte[0]);
        byte[] samId = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {0, 5, (byte) 200, 1}).putInt(20101012).putInt(12345678).putInt(7).array();
        player.answer(0x12, 0xFF, 0x90, samId);
        assertTrue(reader.reset(index));
        assertTrue(reader.getStatus(index));
        // The expected text shows byte 200 read as unsigned, and the two ints as decimal 20101012
        // and 12345678.
        assertEquals("50120020101012000123456787", reader.getSAMID(index));
        // Element 0 is the reset command, so opening over USB sent no frame to the player.
        assertEquals(0x10, player.commands.get(0)[7]);
        assertEquals(0x11, player.commands.get(1)[7]);
        assertEquals(0x12, player.commands.get(2)[7]);
    }

    @Test
    public void securityModuleFailures() throws Exception {
        int index = openReader(TransportType.USB);
        // a status word other than 90
        player.answer(0x10, 0xFF, 0x10, new byte[0]);
        IDCardReaderException ex = assertThrows(IDCardReaderException.class, () -> reader.reset(index));
        assertEquals(IDCardReaderException.ERROR_RESET_IDCARD_DEVICE_FAILED, ex.getErrorCode());
        // The internal code is -21000 minus the status word, here 0x10: -21016.
        assertEquals(-21000 - 0x10, ex.getInternalErrorCode());

        // a reply with a wrong checksum
        byte[] reply = IDCardReaderPlayer.frame(0x90, new byte[0]);
        // Changing the last byte breaks the XOR checksum and leaves the rest of the frame valid.
        reply[reply.length - 1]++;
        // Replaces the default 0x11 reply set in plugReader.
        player.answer(0x11, 0xFF, reply);
        ex = assertThrows(IDCardReaderException.class, () -> reader.getStatus(index));
        assertEquals(IDCardReaderException.ERROR_GETSTATUS_IDCARD_DEVICE_FAILED, ex.getErrorCode());
        assertEquals(IDCardReaderException.ERROR_CONTROL_IDCARD_DEVICE_FAILED, ex.getInternalErrorCode());

        // no reply
        ex = assertThrows(IDCardReaderException.class, () -> reader.getSAMID(index));
        assertEquals(IDCardReaderException.ERROR_CONTROL_IDCARD_DEVICE_FAILED, ex.getInternalErrorCode());

        // the serial port takes no reply with a wrong checksum either
        reader.destroy();
        // The broken 0x11 reply is still set, so the serial reader fails too, but with its own
        // internal code.
        int serialIndex = openReader(TransportType.SERIALPORT);
        ex = assertThrows(IDCardReaderException.class, () -> reader.getStatus(serialIndex));
        assertEquals(IDCardReaderException.ERROR_GETSTATUS_IDCARD_DEVICE_FAILED, ex.getErrorCode());
        assertEquals(-20004, ex.getInternalErrorCode());
    }

    @Test
    public void findsAndSelectsACard() throws Exception {
        int index = openReader(TransportType.SERIALPORT);
        // Finding a card succeeds with status word 0x9F here, not 0x90.
        player.answer(0x20, 0x01, 0x9F, new byte[0]);
        player.answer(0x20, 0x02, 0x90, new byte[8]);
        assertTrue(reader.findCard(index));
        assertTrue(reader.selectCard(index));
        // The checksum is the XOR of bytes 5 to 8: 0x00 ^ 0x03 ^ 0x20 ^ 0x01 = 0x22. This is the
        // same rule that frame() applies to replies.
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22},
                player.commands.get(0));
        assertEquals(0x02, player.commands.get(1)[8]);

        // no card on the reader
        player.answer(0x20, 0x01, 0x80, new byte[0]);
        IDCardReaderException ex = assertThrows(IDCardReaderException.class, () -> reader.findCard(index));
        assertEquals(IDCardReaderException.ERROR_FINDCARD_IDCARD_DEVICE_FAILED, ex.getErrorCode());
        // The status word is read as a signed byte, so 0x80 counts as -128 and the code is -21000
        // + 128 = -20872.
        assertEquals(-21000 - (byte) 0x80, ex.getInternalErrorCode());
    }

    @Test
    public void readsTheTextAndPhotoThenTheFingerprintData() throws Exception {
        byte[] photo = bytes(1024, 1);
        byte[] fingerprint = bytes(1024, 2);
        player.answer(0x30, 0x01, 0x90, IDCardReaderPlayer.card(FIELDS, photo, null));
        // Only the reply to parameter 0x10 carries fingerprint data, so the read with mode 1 below
        // must send that parameter.
        player.answer(0x30, 0x10, 0x90, IDCardReaderPlayer.card(FIELDS, photo, fingerprint));
        IDCardInfo info = new IDCardInfo();
        int index = openReader(TransportType.SERIALPORT);
        assertTrue(reader.readCard(index, 0, info));
        assertArrayEquals(FIELDS, new String[] {info.getName(), info.getSex(), info.getNation(), info.getBirthDate(),
                info.getAddress(), info.getIdNumber(), info.getIssuingAuthority(), info.getValidFrom(), info.getValidTo()});
        assertArrayEquals(photo, info.getPhoto());
        // With no fingerprint in the card data, the info holds an empty array rather than null.
        assertEquals(0, info.getFingerprint().length);
        // The same player serves both transports, so the reader is destroyed before it is reopened
        // over USB.
        reader.destroy();

        info = new IDCardInfo();
        index = openReader(TransportType.USB);
        assertTrue(reader.readCard(index, 1, info));
        assertEquals(FIELDS[5], info.getIdNumber());
        assertArrayEquals(photo, info.getPhoto());
        assertArrayEquals(fingerprint, info.getFingerprint());
    }

    @Test
    public void destroyReleasesTheTransport() throws Exception {
        int index = openReader(TransportType.SERIALPORT);
        reader.destroy();
        assertFalse(SerialPort.isPowered("psam"));
        assertThrows(IDCardReaderException.class, () -> reader.getStatus(index));

        openReader(TransportType.USB);
        reader.destroy();
        assertThrows(IDCardReaderException.class, () -> reader.getStatus(0));
        // Cleared so that the @After method doesn't destroy the reader a second time.
        reader = null;
    }
}
