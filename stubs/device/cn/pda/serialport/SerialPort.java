package cn.pda.serialport;

import com.quanetia.android.biometric.stubs.Wire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the PDA maker's native serial-port library, which can't be had here: only the
 * members that the SDK calls. A port opened with its number carries its bytes over the Wire named
 * "/dev/ttyS" and that number; a read that finds nothing waits a little and returns 0, as a port
 * opened non-blocking does. The power and GPIO calls record which rails are on and each GPIO's
 * level, for every instance alike, as the hardware would.
 */
public class SerialPort {
    private static final int READ_WAIT = 10;

    private static final Set<String> poweredRails = new HashSet<String>();
    private static final Map<Integer, Boolean> gpioLevels = new HashMap<Integer, Boolean>();
    private static final Map<Integer, Integer> baudrates = new HashMap<Integer, Integer>();

    private Wire wire = null;
    private volatile boolean closed = false;

    /**
     * Opens no port: only for the power and GPIO calls.
     */
    public SerialPort() {
        closed = true;
    }

    public SerialPort(int port, int baudrate, int flags) {
        wire = Wire.of("/dev/ttyS" + port);
        synchronized (baudrates) {
            baudrates.put(port, baudrate);
        }
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                checkOpen();
                return Math.max(wire.receive(buffer, offset, length, READ_WAIT), 0);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                checkOpen();
                wire.send(Arrays.copyOfRange(buffer, offset, offset + length), length);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    public void close(int port) {
        closed = true;
    }

    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Serial port closed");
        }
    }

    public void setGPIOhigh(int gpio) {
        setGPIO(gpio, true);
    }

    public void setGPIOlow(int gpio) {
        setGPIO(gpio, false);
    }

    public void power3v3on() {
        power("3.3V", true);
    }

    public void power3v3off() {
        power("3.3V", false);
    }

    public void power_5Von() {
        power("5V", true);
    }

    public void power_5Voff() {
        power("5V", false);
    }

    public void scaner_poweron() {
        power("scan", true);
    }

    public void scaner_poweroff() {
        power("scan", false);
    }

    public void psam_poweron() {
        power("psam", true);
    }

    public void psam_poweroff() {
        power("psam", false);
    }

    public void rfid_poweron() {
        power("rfid", true);
    }

    public void rfid_poweroff() {
        power("rfid", false);
    }

    /**
     * True while the rail ("3.3V", "5V", "scan", "psam" or "rfid") is on.
     */
    public static boolean isPowered(String rail) {
        synchronized (poweredRails) {
            return poweredRails.contains(rail);
        }
    }

    /**
     * The level last set on the GPIO: true for high, false for low, null when never set.
     */
    public static Boolean getGPIOLevel(int gpio) {
        synchronized (gpioLevels) {
            return gpioLevels.get(gpio);
        }
    }

    /**
     * The baud rate that the port was last opened with, or null.
     */
    public static Integer getBaudrate(int port) {
        synchronized (baudrates) {
            return baudrates.get(port);
        }
    }

    private static void power(String rail, boolean on) {
        synchronized (poweredRails) {
            if (on) {
                poweredRails.add(rail);
            } else {
                poweredRails.remove(rail);
            }
        }
    }

    private static void setGPIO(int gpio, boolean high) {
        synchronized (gpioLevels) {
            gpioLevels.put(gpio, high);
        }
    }
}
