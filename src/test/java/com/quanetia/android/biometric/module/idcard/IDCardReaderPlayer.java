package com.quanetia.android.biometric.module.idcard;

import com.quanetia.android.biometric.stubs.Wire;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the ID card reader on the far end of a Wire: it answers each command frame with the reply
 * frame that was set for its command and parameter, and with nothing where none was set.
 */
public class IDCardReaderPlayer implements Wire.Device {
    /**
     * Byte size of each text slot, all in UTF-16LE. They add up to 256, the text length that card
     * writes. There are ten slots, so a shorter fields array leaves the rest as spaces.
     */
    private static final int[] FIELD_SIZES = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36};

    public final List<byte[]> commands = new CopyOnWriteArrayList<byte[]>();
    private final Map<Integer, byte[]> replies = new ConcurrentHashMap<Integer, byte[]>();

    public void answer(int cmd, int para, byte[] reply) {
        // Key is cmd in the high byte and para in the low byte, e.g. (0x30, 0x01) gives 0x3001, so
        // para must stay within 0 to 255. A second answer for the same pair replaces the first.
        replies.put((cmd << 8) | para, reply);
    }

    public void answer(int cmd, int para, int sw3, byte[] data) {
        answer(cmd, para, frame(sw3, data));
    }

    @Override
    public List<byte[]> receive(byte[] transfer) {
        commands.add(transfer);
        // Bytes 7 and 8 of a command frame are cmd and para, after the five header bytes and two
        // length bytes. They are masked so they match the unsigned key.
        byte[] reply = replies.get(((transfer[7] & 0xFF) << 8) | (transfer[8] & 0xFF));
        return reply == null ? Collections.<byte[]>emptyList() : Collections.singletonList(reply);
    }

    /**
     * A reply frame: AA AA AA 96 69, the length, SW1 SW2 SW3 (00 00 sw3), data and the checksum.
     */
    public static byte[] frame(int sw3, byte[] data) {
        // len covers SW1 to SW3, the data and the checksum. Empty data gives len 4 and an 11-byte
        // frame.
        int len = 3 + data.length + 1;
        byte[] frame = new byte[7 + len];
        byte[] head = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, (byte) (len >> 8), (byte) len, 0, 0, (byte) sw3};
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(data, 0, frame, head.length, data.length);
        // The checksum starts at 0 from the new array and XORs every byte from the length (index
        // 5) through the last data byte.
        for (int i = 5; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        return frame;
    }

    /**
     * The data of a card: the lengths, then the text fields (name, sex, nation, birth date,
     * address, ID number, issuing authority, valid from, valid to) in UTF-16LE padded with spaces,
     * the photo and, where it isn't null, the fingerprint data.
     */
    public static byte[] card(String[] fields, byte[] photo, byte[] fingerprint) {
        // Each length is two bytes, big-endian: text and photo, plus fingerprint only when there
        // is one.
        int head = fingerprint == null ? 4 : 6;
        int fingerprintLen = fingerprint == null ? 0 : fingerprint.length;
        byte[] data = new byte[head + 256 + photo.length + fingerprintLen];
        int[] lengths = {256, photo.length, fingerprintLen};
        for (int i = 0; i < head / 2; i++) {
            data[i * 2] = (byte) (lengths[i] >> 8);
            data[i * 2 + 1] = (byte) lengths[i];
        }
        int position = head;
        for (int i = 0; i < FIELD_SIZES.length; i++) {
            StringBuilder field = new StringBuilder(i < fields.length ? fields[i] : "");
            // A UTF-16LE char takes two bytes, so a slot of n bytes holds n/2 chars. The 30-byte
            // name slot holds 15.
            while (field.length() < FIELD_SIZES[i] / 2) {
                field.append(' ');
            }
            byte[] text = field.toString().getBytes(Charset.forName("UTF-16LE"));
            System.arraycopy(text, 0, data, position, text.length);
            // Advances by the slot size, not the text length, so every field starts at a fixed
            // offset.
            position += FIELD_SIZES[i];
        }
        System.arraycopy(photo, 0, data, position, photo.length);
        if (fingerprint != null) {
            System.arraycopy(fingerprint, 0, data, position + photo.length, fingerprintLen);
        }
        return data;
    }
}
