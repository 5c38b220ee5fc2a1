package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.nio.charset.Charset;

/**
 * A card as the reader gives it: two-byte big-endian lengths of the text, the photo and, with the
 * fingerprint action, the fingerprint data, then each of these in that order. The 256 bytes of
 * text are UTF-16LE in fixed fields, each padded with spaces; the photo and the fingerprint data
 * are kept as read.
 */
public class IDCardInfo {
    /**
     * Two bytes for each character, so a 2-byte field such as sex holds one character.
     */
    private static final Charset TEXT_CHARSET = Charset.forName("UTF-16LE");

    /**
     * Byte sizes of the text fields: name, sex, nation, birth date, address, ID number, issuing
     * authority, valid from and valid to; 36 reserved bytes end the text.
     */
    private static final int[] FIELD_SIZES = {30, 2, 4, 16, 70, 36, 30, 16, 16};

    private String name;
    private String sex;
    private String nation;
    private String birthDate;
    private String address;
    private String idNumber;
    private String issuingAuthority;
    private String validFrom;
    private String validTo;
    private byte[] photo;
    private byte[] fingerprint;

    /**
     * Reads the data of read action 0: text and photo.
     */
    public boolean unPacket(byte[] data, int length) {
        return unPacket(data, length, false);
    }

    /**
     * Reads the data of read action 1: text, photo and fingerprint data.
     */
    public boolean unPacketExt(byte[] data, int length) {
        return unPacket(data, length, true);
    }

    /**
     * Returns false, leaving the fields as they were, when length can't hold the lengths it gives.
     */
    private boolean unPacket(byte[] data, int length, boolean withFingerprint) {
        // The header has two or three two-byte lengths: 4 bytes without fingerprint data, 6 bytes
        // with it.
        int position = withFingerprint ? 6 : 4;
        // Checked against length and not data.length; data must hold at least length bytes.
        if (length < position) {
            LogHelper.e("IDCardInfo unPacket(), data length is less than head size");
            return false;
        }
        int textLen = readLength(data, 0);
        int photoLen = readLength(data, 2);
        int fingerprintLen = withFingerprint ? readLength(data, 4) : 0;
        // With text 256 and photo 1024, length must be at least 4 + 256 + 1024 = 1284.
        if (position + textLen + photoLen + fingerprintLen > length) {
            LogHelper.e("IDCardInfo unPacket(), invalid data length " + length);
            return false;
        }
        String[] fields = new String[FIELD_SIZES.length];
        int textEnd = position + textLen;
        for (int i = 0; i < FIELD_SIZES.length; i++) {
            // A short text clips the fields: with textLen 40, name gets 30 bytes, sex 2, nation 4,
            // birth date 4, and the rest get 0 bytes, which makes empty strings.
            int size = Math.max(0, Math.min(FIELD_SIZES[i], textEnd - position));
            // trim drops the space padding of the fixed field.
            fields[i] = new String(data, position, size, TEXT_CHARSET).trim();
            // The position moves by the full field size even when a field was clipped, so each
            // field is read at its fixed place.
            position += FIELD_SIZES[i];
        }
        name = fields[0];
        sex = fields[1];
        nation = fields[2];
        birthDate = fields[3];
        address = fields[4];
        idNumber = fields[5];
        issuingAuthority = fields[6];
        validFrom = fields[7];
        validTo = fields[8];
        // Goes to textEnd and not the end of the last field, so the 36 reserved bytes are skipped.
        position = textEnd;
        photo = new byte[photoLen];
        System.arraycopy(data, position, photo, 0, photoLen);
        position += photoLen;
        // With action 0 this is an empty array, never null, after a successful read.
        fingerprint = new byte[fingerprintLen];
        System.arraycopy(data, position, fingerprint, 0, fingerprintLen);
        return true;
    }

    private static int readLength(byte[] data, int offset) {
        // The two bytes are big-endian: 01 00 reads as 256.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getAddress() {
        return address;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }
}
