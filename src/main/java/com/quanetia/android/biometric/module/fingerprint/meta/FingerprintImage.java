/*
 * Holds the header of a fingerprint image record. unpacket fills it from the first 28 bytes of a
 * buffer, read as seven consecutive 32-bit little-endian integers, and the getters then read it
 * back. In the buffer the order is width, height, compressed, encrypted, binary, imageLength,
 * templateLength, which is not the order the fields are declared in. isDataValid checks afterwards
 * that the size fields came out positive.
 */
package com.quanetia.android.biometric.module.fingerprint.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class FingerprintImage {


    /* Compression algorithm version. */
    private int compressed;

    /* Encryption algorithm field. */
    private int encrypted;

    /**
     * Like every field here, this stays 0 until unpacket gets a buffer of at least 28 bytes. A
     * null or shorter buffer leaves the previous values unchanged.
     */
    private int binary;

    private int templateLength;

    private int width;

    private int height;

    private int imageLength;


    public int getCompressed() {
        return compressed;
    }

    public int getEncrypted() {
        return encrypted;
    }


    public int getBinary() {
        return binary;
    }

    public int getTemplateLength() {
        return templateLength;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getImageLength() {
        return imageLength;
    }

    /**
     * Only width, height and imageLength are checked. A size whose top byte has its high bit set
     * decodes as negative, so it fails here as well. The fields compressed, encrypted, binary and
     * templateLength are never checked.
     */
    public boolean isDataValid() {
        boolean isValid = true;
        if (this.width <= 0 || this.height <= 0 || this.imageLength <= 0) {
            isValid = false;
        }
        return isValid;
    }

    public void unpacket(byte[] inBuffer) {
        // 28 bytes is exactly seven 4-byte fields, and anything past offset 27 is ignored. A bad
        // buffer only logs an error and does not throw, so callers must rely on isDataValid.
        if (inBuffer != null && inBuffer.length >= 28) {
            int position = 0;

            // Java sign-extends a negative byte when it widens it, so each shifted byte is masked
            // to keep only its own eight bits. For example, bytes 0x40, 0x01, 0x00, 0x00 give 0x40
            // + 0x100 = 320.
            width = (0x000000FF & inBuffer[position]);
            position++;
            width += (0x0000FF00 & (inBuffer[position] << 8));
            position++;
            width += (0x00FF0000 & (inBuffer[position] << 16));
            position++;
            // The fourth byte lands in the sign bit, so any value of 0x80000000 or more is stored
            // as a negative int.
            width += (0xFF000000 & (inBuffer[position] << 24));
            position++;
            LogHelper.d("Fingerprint image unpacket, width=" + width);

            height = (0x000000FF & inBuffer[position]);
            position++;
            height += (0x0000FF00 & (inBuffer[position] << 8));
            position++;
            height += (0x00FF0000 & (inBuffer[position] << 16));
            position++;
            height += (0xFF000000 & (inBuffer[position] << 24));
            position++;
            LogHelper.d("Fingerprint image unpacket, height=" + height);

            compressed = (0x000000FF & inBuffer[position]);
            position++;
            compressed += (0x0000FF00 & (inBuffer[position] << 8));
            position++;
            compressed += (0x00FF0000 & (inBuffer[position] << 16));
            position++;
            compressed += (0xFF000000 & (inBuffer[position] << 24));
            position++;

            encrypted = (0x000000FF & inBuffer[position]);
            position++;
            encrypted += (0x0000FF00 & (inBuffer[position] << 8));
            position++;
            encrypted += (0x00FF0000 & (inBuffer[position] << 16));
            position++;
            encrypted += (0xFF000000 & (inBuffer[position] << 24));
            position++;

            binary = (0x000000FF & inBuffer[position]);
            position++;
            binary += (0x0000FF00 & (inBuffer[position] << 8));
            position++;
            binary += (0x00FF0000 & (inBuffer[position] << 16));
            position++;
            binary += (0xFF000000 & (inBuffer[position] << 24));
            position++;

            imageLength = (0x000000FF & inBuffer[position]);
            position++;
            imageLength += (0x0000FF00 & (inBuffer[position] << 8));
            position++;
            imageLength += (0x00FF0000 & (inBuffer[position] << 16));
            position++;
            imageLength += (0xFF000000 & (inBuffer[position] << 24));
            position++;
            LogHelper.d("Fingerprint image unpacket, imageLength=" + imageLength);

            templateLength = (0x000000FF & inBuffer[position]);
            position++;
            templateLength += (0x0000FF00 & (inBuffer[position] << 8));
            position++;
            templateLength += (0x00FF0000 & (inBuffer[position] << 16));
            position++;
            templateLength += (0xFF000000 & (inBuffer[position] << 24));
            position++;
        } else {
            LogHelper.e("Fingerprint image unpacket, invalid buffer");
        }
    }
}
