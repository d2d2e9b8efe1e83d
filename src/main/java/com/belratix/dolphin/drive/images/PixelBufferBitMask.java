/*
 * Stores one on/off bit per pixel, eight to a byte, with the first pixel of each byte in its
 * highest bit; PixelBuffer fills it from alpha or reads it from a file. create has to run before
 * setPixel or getPixel do anything, because both return early while mask is null; set makes a deep
 * copy of another mask.
 */
package com.belratix.dolphin.drive.images;

import java.util.Arrays;

public class PixelBufferBitMask {

    public int height;
    public int width;
    byte mask[] = null;
    int size;

    public void set(PixelBufferBitMask other) {
        if (other != null) {
            this.width = other.width;
            this.height = other.height;
            this.size = other.size;
            this.mask = new byte[size];
            System.arraycopy(other.mask, 0, this.mask, 0, size);
        }
    }

    public synchronized void create(int w, int h) {
        width = w;
        height = h;
        // Each row gets w/8 + 1 bytes and h is at least 1; e.g. 10x3 gives 2 bytes per row and
        // size 6, and 16x1 gives 3 bytes.
        int byteWidth = (w / 8) + 1;
        if (h < 1) {
            h = 1;
        }
        if (byteWidth < 1) {
            byteWidth = 1;
        }
        size = ((byteWidth * 8) / 8) * h;

        mask = new byte[size];
        Arrays.fill(mask, (byte) 0);
    }

    public void reset() {
        width = 0;
        height = 0;
        size = 0;
        mask = null;
    }

    /**
     * Clears bit posBit, counted from the top of the byte, then ORs in val, which must be 0 or 1;
     * e.g. pos 10 touches byte 1 at bit 0x20.
     */
    private static void setBit(byte data[], int pos, int val) {
        final int posByte = pos / 8;
        final int posBit = pos % 8;
        byte oldByte = data[posByte];
        oldByte = (byte) ((((0xFF7F >> (posBit)) & oldByte) & 0x00FF));
        byte newByte = (byte) ((val << (8 - (posBit + 1))) | oldByte);
        data[posByte] = newByte;
    }

    public void setPixel(int x, int y, boolean on) {
        // Sanity check
        if (mask == null || x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int v = 0;
        if (on) {
            v = 1;
        }
        // The bit index is width*y + x, counted from the start of the array.
        setBit(mask, (width * y + x), v);
    }

    public boolean getPixel(int x, int y) {
        boolean result = false; // off
        // Sanity check
        if (mask == null || x < 0 || y < 0 || x >= width || y >= height) {
            return result;
        }

        // row level scalling
        int i = (height - 1) - y;
        int byte_pos = (x / 8) + ((width / 8) * i);

        // pixel within the row level
        int bit_pos = x % 8;

        if (((mask[byte_pos] >> (8 - (bit_pos + 1)) & 1)) != 0) {
            result = true;
        }

        return result;
    }
}
