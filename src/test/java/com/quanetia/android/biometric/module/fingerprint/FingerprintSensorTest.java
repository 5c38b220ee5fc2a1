/*
 * Robolectric tests that drive FingerprintSensor over both transports. The sensor talks to a
 * FingerprintSensorPlayer attached to a stub USB device and to a stub serial wire. Each test
 * builds its sensor through createSensor, which keeps it in the sensor field so that the @After
 * step can destroy it and clear the factory's registry. The player records every request it
 * decodes, so tests can assert on the order and content of requests. Its volatile fields set how
 * it answers: flags, template, image, dropped or corrupted packets, and a gate that holds back the
 * image request.
 */
package com.quanetia.android.biometric.module.fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.pda.serialport.SerialPort;

import com.quanetia.android.biometric.core.device.BaseStatusCode;
import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.ParameterHelper;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportManager;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintData;
import com.quanetia.android.biometric.stubs.ShadowWireUsbDeviceConnection;
import com.quanetia.android.biometric.stubs.Wire;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs under Robolectric so that RuntimeEnvironment can supply the application context that
 * FingerprintFactory is given.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintSensorTest {
    /**
     * IDs of the USB device that plugSensor attaches; any other pair, such as 0x1111 and 0x2222
     * below, matches no plugged device and makes open fail.
     */
    private static final int VID = 0x2109;
    private static final int PID = 0x7638;
    /**
     * Serial index used in the wire path /dev/ttyS2 and also as the index passed to open, read and
     * close.
     */
    private static final int SERIAL_PORT = 2;

    /**
     * One player serves every transport in a test, so its recorded requests and its answer
     * settings apply however the sensor is opened.
     */
    private final FingerprintSensorPlayer player = new FingerprintSensorPlayer();
    private FingerprintSensor sensor;

    @Before
    public void plugSensor() {
        // Attaches the same player both to a USB device path with the test IDs and to the serial
        // wire, so USB and serial tests reach it without further setup.
        ShadowWireUsbDeviceConnection.plugDevice("/dev/bus/usb/001/002", VID, PID).attach(player);
        Wire.of("/dev/ttyS" + SERIAL_PORT).attach(player);
    }

    @After
    public void destroySensor() {
        // A test that destroys the sensor itself sets the field to null so it is not destroyed
        // twice. BiometricFactory.clear then drops any sensors the factory still tracks, so
        // lookups by tag start empty in the next test.
        if (sensor != null) {
            sensor.destroy();
        }
        BiometricFactory.clear();
    }

    private static Map<String, Object> usbParameters(int vid, int pid) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(ParameterHelper.PARAM_KEY_VID, vid);
        parameters.put(ParameterHelper.PARAM_KEY_PID, pid);
        return parameters;
    }

    /**
     * Keeps the new sensor in the field so destroySensor can release it even when an assertion
     * fails partway through.
     */
    private FingerprintSensor createSensor(TransportType transportType, Map<String, Object> parameters) {
        sensor = FingerprintFactory.createFingerprintSensor(RuntimeEnvironment.getApplication(), transportType, parameters);
        return sensor;
    }

    private FingerprintSensor openUsbSensor() throws FingerprintSensorException {
        createSensor(TransportType.USB, usbParameters(VID, PID)).open(0);
        return sensor;
    }

    /**
     * waitOn feeds PARAM_WAIT_SETON; the serial open test passes 300 and expects open to take at
     * least 300 ms, while the other tests pass 0 to avoid the delay.
     */
    private static Map<String, Object> serialParameters(int waitOn) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(ParameterHelper.PARAM_SERIAL_BAUDRATE, 9600);
        parameters.put(ParameterHelper.PARAM_WAIT_SETON, waitOn);
        parameters.put(ParameterHelper.PARAM_GPIO_STR, 98);
        // A comma-separated list of power rails. The open test checks that 3.3V and 5V each come
        // on and that a rail not in the list, rfid, stays off.
        parameters.put(ParameterHelper.PARAM_POWRER_STR, "3.3V,5V");
        return parameters;
    }

    private FingerprintSensor openSerialSensor(int waitOn) throws FingerprintSensorException {
        createSensor(TransportType.SERIALPORT, serialParameters(waitOn)).open(SERIAL_PORT);
        return sensor;
    }

    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i is i*7+seed cut to 8 bits, so seed 3 gives 3, 10, 17 and so on. A payload
            // that a packet boundary shifts or cuts short then fails assertArrayEquals.
            bytes[i] = (byte) (i * 7 + seed);
        }
        return bytes;
    }

    @Test
    public void factoryFindsSensorByTagUntilDestroyedOrCleared() {
        FingerprintSensor first = createSensor(TransportType.USB, usbParameters(VID, PID));
        assertSame(first, FingerprintFactory.getExistingFingerprintSensor(first.getDeviceTag()));
        assertEquals(TransportType.USB, first.getTransportType());

        // Destroying the sensor through the generic factory also removes it from
        // FingerprintFactory's lookup.
        BiometricFactory.destroy(first);
        assertNull(FingerprintFactory.getExistingFingerprintSensor(first.getDeviceTag()));

        // An empty parameter map is enough to create and register a serial sensor.
        FingerprintSensor second = createSensor(TransportType.SERIALPORT, new HashMap<String, Object>());
        assertSame(second, FingerprintFactory.getExistingFingerprintSensor(second.getDeviceTag()));
        BiometricFactory.clear();
        assertNull(FingerprintFactory.getExistingFingerprintSensor(second.getDeviceTag()));
    }

    @Test
    public void parametersChooseTheDeviceThatOpens() throws Exception {
        createSensor(TransportType.USB, usbParameters(0x1111, 0x2222));
        assertEquals(FingerprintStatusCode.ERROR_OPEN_FP_FAILED,
                assertThrows(FingerprintSensorException.class, () -> sensor.open(0)).getErrorCode());
        // The VID now matches but 0x2222 still doesn't, so open keeps failing until the PID is
        // replaced below.
        sensor.addParameters(usbParameters(VID, 0x2222));
        assertThrows(FingerprintSensorException.class, () -> sensor.open(0));
        sensor.addParameter(ParameterHelper.PARAM_KEY_PID, PID);
        sensor.open(0);
        sensor.close(0);

        // the USB filter needs both IDs
        createSensor(TransportType.USB, usbParameters(VID, PID)).removeParameter(ParameterHelper.PARAM_KEY_VID);
        // With one ID missing, open throws NullPointerException rather than
        // FingerprintSensorException; clearParameters below removes even the VID that was just
        // added back.
        assertThrows(NullPointerException.class, () -> sensor.open(0));
        sensor.addParameter(ParameterHelper.PARAM_KEY_VID, VID);
        sensor.clearParameters();
        assertThrows(NullPointerException.class, () -> sensor.open(0));
    }

    @Test
    public void usbOpenWritesSystemOptionAndCloses() throws Exception {
        openUsbSensor();
        FingerprintData option = player.requests.get(0);
        assertEquals(FingerprintCommand.CMD_SYS_WP, option.getCommand());
        // The first request of every open is the system option; the test pins its flag to 0x82 and
        // its parameter to 0x30 exactly.
        assertEquals((byte) 0x82, option.getFlag());
        assertEquals(0x30, option.getParam());
        sensor.close(0);
        // After close, acquireTemplate must throw rather than reach the player.
        assertThrows(FingerprintSensorException.class, () -> sensor.acquireTemplate(0, new byte[2048]));
    }

    @Test
    public void usbOpenFailures() {
        createSensor(TransportType.USB, usbParameters(0x1111, 0x2222));
        assertEquals(FingerprintStatusCode.ERROR_OPEN_FP_FAILED,
                assertThrows(FingerprintSensorException.class, () -> sensor.open(0)).getErrorCode());

        // a refused system option fails the open and keeps the sensor's answer as internal code
        player.sysOptionFlag = 5;
        createSensor(TransportType.USB, usbParameters(VID, PID));
        FingerprintSensorException ex = assertThrows(FingerprintSensorException.class, () -> sensor.open(0));
        assertEquals(FingerprintStatusCode.ERROR_OPEN_FP_FAILED, ex.getErrorCode());
        // The player's flag 5 comes back as ERROR_COMM_BEGIN - 5, so the internal code is the
        // sensor's status subtracted from that base.
        assertEquals(FingerprintStatusCode.ERROR_COMM_BEGIN - 5, ex.getInternalErrorCode());

        // a second sensor can't be opened before the first
        player.sysOptionFlag = FingerprintCommand.STATUS_ACK_NOERROR;
        // A second device with the same IDs is plugged in at another path so that index 1 exists.
        ShadowWireUsbDeviceConnection.plugDevice("/dev/bus/usb/001/003", VID, PID).attach(player);
        createSensor(TransportType.USB, usbParameters(VID, PID));
        assertEquals(FingerprintStatusCode.ERROR_OPEN_FP_FAILED,
                assertThrows(FingerprintSensorException.class, () -> sensor.open(1)).getErrorCode());
    }

    @Test
    public void serialOpenPowersTheRailsAndCloseTurnsThemOff() throws Exception {
        long start = System.currentTimeMillis();
        openSerialSensor(300);
        // open must take at least the 300 ms waitOn delay.
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertTrue(SerialPort.isPowered("3.3V") && SerialPort.isPowered("5V"));
        assertFalse(SerialPort.isPowered("rfid"));
        // PARAM_GPIO_STR 98 names the GPIO line that open drives high and close drives low.
        assertEquals(Boolean.TRUE, SerialPort.getGPIOLevel(98));
        assertEquals(Integer.valueOf(9600), SerialPort.getBaudrate(SERIAL_PORT));
        assertEquals((byte) 0x82, player.requests.get(0).getFlag());

        sensor.close(SERIAL_PORT);
        assertFalse(SerialPort.isPowered("3.3V") || SerialPort.isPowered("5V"));
        assertEquals(Boolean.FALSE, SerialPort.getGPIOLevel(98));
        assertThrows(FingerprintSensorException.class, () -> sensor.acquireTemplate(SERIAL_PORT, new byte[2048]));

        // the port accepts indexes 0 to 64 only
        assertThrows(FingerprintSensorException.class, () -> sensor.open(65));
    }

    @Test
    public void serialTransportIsNotOpenedAfterClose() throws Exception {
        // Goes below the sensor to the transport itself, so the error code checked is the serial
        // port's -10104, not a fingerprint code.
        TransportDevice port = TransportManager.createTransportDevice(RuntimeEnvironment.getApplication(), TransportType.SERIALPORT);
        port.addParameters(serialParameters(0));
        port.init();
        port.open(SERIAL_PORT);
        port.close(SERIAL_PORT);
        BiometricTransportException ex = assertThrows(BiometricTransportException.class,
                () -> port.read(SERIAL_PORT, new byte[16], 16, 100));
        assertEquals(BaseStatusCode.ERROR_SERIAL_NOT_OPENED, ex.getErrorCode());
        ex = assertThrows(BiometricTransportException.class, () -> port.write(SERIAL_PORT, new byte[16], 16, 100));
        assertEquals(BaseStatusCode.ERROR_SERIAL_NOT_OPENED, ex.getErrorCode());
    }

    @Test
    public void retrieveLastImageJoinsItsPackets() throws Exception {
        openSerialSensor(0);
        byte[] buffer = new byte[1024];
        int[] attributes = new int[2];
        // With player.image null the player answers NODATA, which retrieveLastImage reports as 0
        // bytes instead of throwing.
        assertEquals(0, sensor.retrieveLastImage(SERIAL_PORT, buffer, attributes));

        player.image = bytes(16 * 12, 3);
        player.width = 16;
        player.height = 12;
        // 192 pixels at 64 per packet make 1 + (192 + 63) / 64 = 4 packets: the information packet
        // carrying 16 by 12, then three pixel packets joined in order.
        assertEquals(16 * 12, sensor.retrieveLastImage(SERIAL_PORT, buffer, attributes));
        assertArrayEquals(player.image, Arrays.copyOf(buffer, 16 * 12));
        assertArrayEquals(new int[] {16, 12}, attributes);
    }

    @Test
    public void imageFailures() throws Exception {
        openUsbSensor();
        player.image = bytes(16 * 12, 3);
        // Index 2 is the second pixel packet, bytes 64 to 127, and it goes out with a wrong data
        // checksum.
        player.corruptPacket = 2;
        player.width = 16;
        player.height = 12;
        FingerprintSensorException ex = assertThrows(FingerprintSensorException.class,
                () -> sensor.retrieveLastImage(0, new byte[1024], new int[2]));
        assertEquals(FingerprintStatusCode.ERROR_CAPTURE_FP_IMAGE_FAILED, ex.getErrorCode());
        // The corrupt packet comes back as the capture failure code, with ERROR_INVALID_DATA as
        // the internal code.
        assertEquals(FingerprintStatusCode.ERROR_INVALID_DATA, ex.getInternalErrorCode());

        // a pixel packet that doesn't come is not made up from the one before it
        player.corruptPacket = -1;
        // The player skips packet 2 once, after the acknowledgement of packet 1, and then sets
        // dropPacket back to -1.
        player.dropPacket = 2;
        ex = assertThrows(FingerprintSensorException.class, () -> sensor.retrieveLastImage(0, new byte[1024], new int[2]));
        assertEquals(FingerprintStatusCode.ERROR_CAPTURE_FP_IMAGE_FAILED, ex.getErrorCode());

        // an image information packet without a size is no image
        player.height = 0;
        // Width 16 and height 0 in packet 0 must fail the capture, even though image.length is
        // still 192.
        ex = assertThrows(FingerprintSensorException.class, () -> sensor.retrieveLastImage(0, new byte[1024], new int[2]));
        assertEquals(FingerprintStatusCode.ERROR_CAPTURE_FP_IMAGE_FAILED, ex.getErrorCode());
    }

    @Test
    public void packetsWithoutPayloadOrWithABadLength() {
        // A packet with an empty payload is exactly HEAD_SIZE bytes long, and packetData returns
        // HEAD_SIZE for it.
        FingerprintData empty = new FingerprintData();
        empty.setBuffer(new byte[0], 0);
        byte[] packet = new byte[empty.getPacketLength()];
        assertEquals(FingerprintCommand.HEAD_SIZE, empty.packetData(packet));

        // a length near the top of an int or below zero does not fit any buffer
        for (int length : new int[] {Integer.MAX_VALUE, -16}) {
            // Copies the empty packet's header into 64 bytes, then overwrites bytes 6 to 9 with
            // the length in little-endian order, so -16 becomes F0 FF FF FF.
            byte[] header = Arrays.copyOf(packet, 64);
            for (int b = 0; b < 4; b++) {
                header[6 + b] = (byte) (length >> (8 * b));
            }
            // unpacketData must return false for both lengths instead of throwing.
            assertFalse(new FingerprintData().unpacketData(header));
        }
    }

    @Test
    public void acquireTemplateReadsTheTemplateOrNothingWithoutFinger() throws Exception {
        openUsbSensor();
        byte[] buffer = new byte[2048];
        // With no template the player answers NODATA, and acquireTemplate returns 0.
        assertEquals(0, sensor.acquireTemplate(0, buffer));

        player.template = bytes(512, 1);
        // The return value is the template's length, 512, with its bytes at the start of the
        // 2048-byte buffer.
        assertEquals(512, sensor.acquireTemplate(0, buffer));
        assertArrayEquals(player.template, Arrays.copyOf(buffer, 512));

        player.templateFlag = 5;
        FingerprintSensorException ex = assertThrows(FingerprintSensorException.class, () -> sensor.acquireTemplate(0, buffer));
        assertEquals(FingerprintStatusCode.ERROR_RETRIEVE_FP_TEMPLATE_FAILED, ex.getErrorCode());
        assertEquals(FingerprintStatusCode.ERROR_COMM_BEGIN - 5, ex.getInternalErrorCode());
    }

    @Test
    public void verifyByFeatureUploadsThenPollsForTheResult() throws Exception {
        openUsbSensor();
        byte[] feature = bytes(600, 9);
        // The first poll gets NODATA and the second SUCCESS, so verifyByFeature keeps polling and
        // then returns 1.
        player.verifyFlags = new byte[] {FingerprintCommand.STATUS_ACK_NODATA, FingerprintCommand.STATUS_ACK_SUCCESS};
        assertEquals(1, sensor.verifyByFeature(0, feature));
        FingerprintData upload = player.requests.get(1);
        assertEquals(FingerprintCommand.MD_UPLOAD_TMP, upload.getCommand());
        // The upload carries parameter 1 and only the first 512 of the 600 feature bytes.
        assertEquals(1, upload.getParam());
        byte[] sent = new byte[512];
        assertEquals(512, upload.getBuffer(sent));
        assertArrayEquals(Arrays.copyOf(feature, 512), sent);
        // the system option, the upload and two polls for the result
        assertEquals(4, player.requests.size());

        player.uploadFlag = 5;
        // A refused upload comes back as the negated flag, -5, and is not thrown.
        assertEquals(-5, sensor.verifyByFeature(0, feature));

        // the upload waits while another thread captures an image
        player.uploadFlag = FingerprintCommand.STATUS_ACK_SUCCESS;
        player.imageRequestGate = new CountDownLatch(1);
        FutureTask<Integer> image = new FutureTask<Integer>(() -> sensor.retrieveLastImage(0, new byte[1024], new int[2]));
        new Thread(image).start();
        // Six requests means the image request has reached the gate and is held there. It is index
        // 5, after the system option, the upload, two polls and the refused upload.
        while (player.requests.size() < 6) {
            Thread.sleep(10);
        }
        FutureTask<Integer> verify = new FutureTask<Integer>(() -> sensor.verifyByFeature(0, feature));
        new Thread(verify).start();
        Thread.sleep(300);
        // Sampled before the gate opens: still 6 after 300 ms shows that the verify upload waited
        // for the capture rather than going out alongside it.
        int requestsWhileCapturing = player.requests.size();
        player.imageRequestGate.countDown();
        assertEquals(6, requestsWhileCapturing);
        // The image is still null here, so the released capture returns 0; the verify then
        // succeeds, and its upload is recorded right after the image request.
        assertEquals(Integer.valueOf(0), image.get(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(1), verify.get(5, TimeUnit.SECONDS));
        assertEquals(FingerprintCommand.MD_UPLOAD_TMP, player.requests.get(6).getCommand());
    }

    @Test
    public void captureReportsToTheListenerUntilStopped() throws Exception {
        openUsbSensor();
        player.template = bytes(256, 5);
        player.image = bytes(16 * 12, 3);
        player.width = 16;
        player.height = 12;
        RecordingListener listener = new RecordingListener();
        sensor.setFingerprintCaptureListener(0, listener);
        sensor.setFingerprintCaptureMode(0, FingerprintCaptureListener.MODE_CAPTURE_TEMPLATEANDIMAGE);
        sensor.startCapture(0);
        // capture holds the mode, image, attributes and template in the order captureOK received
        // them.
        Object[] capture = listener.next();
        assertEquals(FingerprintCaptureListener.MODE_CAPTURE_TEMPLATEANDIMAGE, capture[0]);
        assertArrayEquals(player.image, Arrays.copyOf((byte[]) capture[1], 16 * 12));
        assertArrayEquals(new int[] {16, 12}, (int[]) capture[2]);
        assertArrayEquals(player.template, Arrays.copyOf((byte[]) capture[3], 256));
        sensor.stopCapture(0);
        // Clearing after stopCapture drops captures already queued; none may arrive in the next
        // 400 ms.
        listener.captures.clear();
        assertNull(listener.captures.poll(400, TimeUnit.MILLISECONDS));

        sensor.setFingerprintCaptureMode(0, FingerprintCaptureListener.MODE_CAPTURE_TEMPLATE);
        sensor.startCapture(0);
        capture = listener.next();
        assertEquals(FingerprintCaptureListener.MODE_CAPTURE_TEMPLATE, capture[0]);
        // Template-only mode reports a null image buffer.
        assertNull(capture[1]);
        assertArrayEquals(player.template, Arrays.copyOf((byte[]) capture[3], 256));

        // a sensor error reaches captureError, and the capture goes on
        player.templateFlag = 5;
        assertEquals(FingerprintStatusCode.ERROR_RETRIEVE_FP_TEMPLATE_FAILED, listener.nextError().getErrorCode());
        sensor.stopCapture(0);
    }

    @Test
    public void captureNeedsAListenerAndOneCaptureAnIndex() throws Exception {
        openUsbSensor();
        // Without a listener for index 0, both start and stop throw.
        assertThrows(FingerprintSensorException.class, () -> sensor.startCapture(0));
        assertThrows(FingerprintSensorException.class, () -> sensor.stopCapture(0));
        sensor.setFingerprintCaptureListener(0, new RecordingListener());
        sensor.startCapture(0);
        // A second start on a running index and a second stop on a stopped one each fail with
        // their own capture-thread code.
        assertEquals(FingerprintStatusCode.ERROR_START_FP_CAPTURE_THREAD_FAILED,
                assertThrows(FingerprintSensorException.class, () -> sensor.startCapture(0)).getErrorCode());
        sensor.stopCapture(0);
        assertEquals(FingerprintStatusCode.ERROR_STOP_FP_CAPTURE_THREAD_FAILED,
                assertThrows(FingerprintSensorException.class, () -> sensor.stopCapture(0)).getErrorCode());
    }

    @Test
    public void destroyEndsTheCaptureAndReleasesTheTransport() throws Exception {
        openUsbSensor();
        player.template = bytes(256, 5);
        RecordingListener listener = new RecordingListener();
        sensor.setFingerprintCaptureListener(0, listener);
        sensor.setFingerprintCaptureMode(0, FingerprintCaptureListener.MODE_CAPTURE_TEMPLATE);
        sensor.startCapture(0);
        assertNotNull(listener.next());

        sensor.destroy();
        listener.captures.clear();
        // After destroy no capture may arrive, so destroy must have ended this sensor's capture
        // thread.
        assertNull(listener.captures.poll(400, TimeUnit.MILLISECONDS));
        assertThrows(FingerprintSensorException.class, () -> sensor.acquireTemplate(0, new byte[2048]));
        // Already destroyed, so clearing the field keeps destroySensor from destroying it again.
        sensor = null;
    }

    /**
     * Collects callbacks from the capture thread into blocking queues so the test thread can wait
     * on them.
     */
    private static class RecordingListener implements FingerprintCaptureListener {
        final BlockingQueue<Object[]> captures = new LinkedBlockingQueue<Object[]>();
        final BlockingQueue<FingerprintSensorException> errors = new LinkedBlockingQueue<FingerprintSensorException>();

        @Override
        public void captureOK(int captureMode, byte[] imageBuffer, int[] imageAttributes, byte[] templateBuffer) {
            // Stores the four arguments in an array so that tests read them at indexes 0 to 3.
            captures.add(new Object[] {captureMode, imageBuffer, imageAttributes, templateBuffer});
        }

        @Override
        public void captureError(FingerprintSensorException ex) {
            errors.add(ex);
        }

        Object[] next() throws InterruptedException {
            // Waits up to 5 seconds, then fails the test with a message instead of blocking
            // forever.
            Object[] capture = captures.poll(5, TimeUnit.SECONDS);
            assertNotNull("no capture reached the listener", capture);
            return capture;
        }

        FingerprintSensorException nextError() throws InterruptedException {
            FingerprintSensorException ex = errors.poll(5, TimeUnit.SECONDS);
            assertNotNull("no error reached the listener", ex);
            return ex;
        }
    }
}
