/*
 * Keeps an image as a short array with one entry per 8-bit channel, stored bottom row first, plus
 * a Header with the rectangle, bits per pixel and format. A blank buffer comes from create;
 * getPixel and setPixel then read and write it, flipping y so that row 0 is the top. The static
 * loaders read a header, packed 16-bit pixels and an alpha bitmask into a Header and mask supplied
 * by the caller and return the pixel shorts. calculateAlphaBitMask builds a PixelBufferBitMask
 * from the alpha channel, and create16BitCopy packs the channels into RGB565 or RGBA4444 shorts.
 */
package com.belratix.dolphin.drive.images;

import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.JFile;
import com.belratix.dolphin.drive.geometry.Rect;

public class PixelBuffer {

    /**
     * Stored in header.format: 32 bpp gets PB_RGBA and every other depth gets PB_RGB.
     */
    public static final int PB_RGBA = 0x1908;
    public static final int PB_RGB = 0x1907;
    /**
     * Values of header.file_format; only S8i_16_BIT has a branch in the loader.
     */
    public static final int S8i_16_BIT = 1;
    public static final int S8i_32_BIT = 2;
    protected String filePath;
    protected PixelBufferBitMask mask = new PixelBufferBitMask();
    protected short data[] = null;
    protected boolean unloadable = false;
    protected boolean unloaded = false;
    public Header header = new Header();

    public short[] getPixelData() {
        return data;
    }

    public PixelBufferBitMask getMask() {
        return mask;
    }

    public String getFilePath() {
        return filePath;
    }

    // Only supported by RGBA bpps (24 , 32)
    public boolean create(int px, int py, int w, int h, int pbpp) {
        // Allocates w*h*(pbpp/8) channel entries and fills them with -1; e.g. 4x2 at 32 bpp gives
        // 32 entries. px and py only go into the rectangle, and pixel indexing ignores them.
        setPixelFormat(pbpp);

        header.rect.set(px, py, w, h);
        header.size = w * h * (pbpp / 8);
        data = new short[(int) header.size];
        for (int i = 0; i < header.size; ++i) {
            data[i] = (short) -1;
        }
        return true;
    }

    // Only supported by RGBA bpps
    public boolean create(int w, int h, int pbpp) {
        return create(0, 0, w, h, pbpp);
    }

    /**
     * Sizes the mask to the image and sets a bit wherever alpha is above 0x40; it returns false
     * only when header is null. At 24 bpp getPixel leaves alpha at 0, so every bit ends up off.
     */
    public boolean calculateAlphaBitMask() {
        boolean result = false;  // Assume failure
        if (header != null) {
            if (mask == null) {
                mask = new PixelBufferBitMask();
            }
            mask.create((int) header.rect.width, (int) header.rect.height);
            for (int i = 0; i < (int) header.rect.width; i++) {
                for (int ii = 0; ii < (int) header.rect.height; ii++) {
                    Color c = getPixel(i, ii);
                    if (c.a > 0x40) { // clip anything under 1/4 transparancy
                        mask.setPixel(i, ii, true);
                    } else {
                        mask.setPixel(i, ii, false);
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Puts the top 5 bits of red in bits 11-15, the top 6 of green in bits 5-10 and the top 5 of
     * blue in bits 0-4; e.g. (255,255,255) gives 0xFFFF.
     */
    private short rgb565(short r, short g, short b) {
        return (short) (((r & 0xF8) << 8) | ((g & 0xFC) << 3) | (((b) >> 3)));
    }

    /**
     * Keeps the high nibble of each channel, packed red, green, blue, alpha from the top nibble
     * down; e.g. (255,128,0,255) gives 0xF80F.
     */
    private short rgb4444(short r, short g, short b, short a) {
        int rb = 0;
        int gb = 0;
        int bb = 0;
        int ab = 0;
        rb = r >> 4;
        gb = g >> 4;
        bb = b >> 4;
        ab = a >> 4;
        return (short) ((bb << 4) + ab + (gb << 8) + (rb << 12));
    }

    // Converts 24-bit data to RGB565 and other data to RGBA4444
    public short[] create16BitCopy() {
        // Returns one short per pixel. At 24 bpp it reads three entries per pixel and at any other
        // depth four, so data must have been laid out at 24 or 32 bpp.
        if (header != null) {
            int w = (int) header.rect.width;
            int h = (int) header.rect.height;
            int buffer_size = w * h;
            int i = 0;
            short[] pix = new short[buffer_size];
            for (i = 0; i < buffer_size; i++) {
                pix[i] = 0;
            }
            if (header.bpp == 24) { //RGB565
                for (i = 0; i < buffer_size; ++i) {
                    int n = i * 3;
                    pix[i] = rgb565(data[n], data[n + 1], data[n + 2]);
                }
            } else { // RGBA4444
                for (i = 0; i < buffer_size; i++) {
                    int n = i * 4;
                    pix[i] = rgb4444(data[n], data[n + 1], data[n + 2], data[n + 3]);
                }
            }
            return pix;
        }
        return null;
    }

    /**
     * header.bpp also sets the per-pixel stride that setPixel and getPixel use.
     */
    public void setPixelFormat(int pbpp) {
        header.bpp = pbpp;
        switch ((int) header.bpp) {
            case 32:
                header.format = PB_RGBA;
                break;
            case 24: // No break, fall through to default
            default:
                header.format = PB_RGB;
                break;
        }
    }

    public void setPixel(int x, int y, Color c) {
        if (data == null) { // no data
            return;
        }
        // Index of the pixel's first channel, with rows stored bottom first; e.g. in a 4x3 buffer
        // at 32 bpp, (x=1, y=0) gives ((3-1-0)*4+1)*32/8 = 36.
        int place = 0;
        //Account for the OpenGL Vertical bit flip (assuming y starts at 0 on top and increases downwards)
        place = (((((int) header.rect.height - 1) - y) * (int) header.rect.width) + x) * (int) header.bpp / 8;
        // Only the start index is checked against size; at 24 bpp the color's alpha is dropped.
        if (place < header.size) {
            data[place] = c.r;
            data[place + 1] = c.g;
            data[place + 2] = c.b;
            if (header.bpp == 32) {
                data[place + 3] = c.a;
            }
        }
    }

    public Color getPixel(int x, int y) {
        // Out-of-range coordinates, missing data or an index past size all return transparent
        // black; at 24 bpp alpha stays 0.
        Color c = new Color(0, 0, 0, 0);
        if (x < 0 || y < 0 || x >= header.rect.width || y >= header.rect.height || data == null) {
            return c;
        }

        int place = 0;

//		Account for the OpenGL Vertical bit flip (assuming y starts at 0 on top and increases downwards)
        place = (((((int) header.rect.height - 1) - y) * (int) header.rect.width) + x) * (int) header.bpp / 8;
        if (place >= header.size) {
            c.set(0, 0, 0, 0);
            return c;
        }

        c.r = data[place];
        c.g = data[place + 1];
        c.b = data[place + 2];
        if (header.bpp == 32) {
            c.a = data[place + 3];
        }

        return c;
    }

    //This loads a compiled texture from assets. Since these textures have a length, the pixels will be 
    //filled after the call.
    public static short[] readS8i16FromResource(String path, PixelBufferBitMask mask, PixelBuffer.Header header) {
        // Returns null when the resource can't be opened through the game activity; otherwise
        // header and mask are filled as side effects.
        short pdata[] = null;

        JFile file = new JFile();

        if (file.openFromResource(path, CallCenter.getGameActivity())) {
            pdata = readS8i16FromFileStream(file, mask, header);
        }
        return pdata;
    }

    /**
     * Same as readS8i16FromResource, but opens a file path.
     */
    public static short[] readS8i16FromFile(String path, PixelBufferBitMask mask, PixelBuffer.Header header) {
        short pdata[] = null;

        JFile file = new JFile();

        if (file.openFromFile(path)) {
            pdata = readS8i16FromFileStream(file, mask, header);
        }
        return pdata;
    }

    /**
     * Reads in a fixed order: the header, then one short per pixel (only for S8i_16_BIT), then the
     * mask's size, width, height and bytes. For any other file_format the result is null, but the
     * mask is still read from the bytes that follow the header.
     */
    private static short[] readS8i16FromFileStream(JFile file, PixelBufferBitMask mask, PixelBuffer.Header header) {
        short pdata[] = null;

        if (file != null) {
            header.readFromJFile(file);
            switch (header.file_format) { //Only the 16bit format is supported
                case S8i_16_BIT:
                    // Each pixel is one short, so the packed 16-bit data needs w*h entries.
                    long s_size = (int) header.rect.width * (int) header.rect.height;
                    pdata = new short[(int) s_size];
                    if (pdata != null) {
                        // read in the pixel data
                        file.readShorts(pdata);
                        // byte swapping because the data files are big endian
                        for (int i = 0; i < pdata.length; i++) {
                            // Swaps the two bytes of each short; e.g. 0x00F8 becomes 0xF800.
                            pdata[i] = Short.reverseBytes(pdata[i]);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Holding the mask's monitor makes other threads' calls to its synchronized create
            // wait until every byte is read; the nested create call re-enters the same lock.
            synchronized (mask) {
                // read in the bitmask
                mask.size = file.readInt();
                mask.width = file.readInt();
                mask.height = file.readInt();
                // create replaces the size just read with one computed from width and height, and
                // the loop reads that many bytes.
                mask.create(mask.width, mask.height);
                for (int i = 0; i < mask.size; i++) {
                    mask.mask[i] = file.readByte();
                }
            }
            file.close();
        }
        return pdata;
    }

    /**
     * The fields are package-private; rect holds position and size as floats, which are cast to
     * int wherever they index pixels.
     */
    static public class Header {
        /// File stuff

        int file_format;
        // in BYTES
        long size;
        long format;
        // in BITS
        long bpp;
        Rect rect;

        public Header() {
            rect = new Rect();
        }

        /**
         * Keeps its own rect object and copies the other one's values into it; a null argument
         * changes nothing.
         */
        public void set(Header other) {
            if (other != null) {
                this.file_format = other.file_format;
                this.size = other.size;
                this.format = other.format;
                this.bpp = other.bpp;
                this.rect.set(other.rect);
            }
        }

        // Populate everything except for the data pointer
        void readFromJFile(JFile file) {
            // Reads a format byte and an int format, does seven single-byte reads that are
            // discarded, then reads an int bpp and four rect floats; size is not read and keeps
            // its old value.
            file_format = file.readByte();
            format = file.readInt();
            file.readByte();
            file.readByte();
            file.readByte();
            file.readByte();
            file.readByte();
            file.readByte();
            file.readByte();
            bpp = file.readInt();
            rect.x = file.readFloat();
            rect.y = file.readFloat();
            rect.width = file.readFloat();
            rect.height = file.readFloat();
        }

        /**
         * Zeros every field but keeps the same rect object.
         */
        void reset() {
            file_format = 0;
            size = 0;
            format = 0;
            bpp = 0;
            rect.x = 0;
            rect.y = 0;
            rect.width = 0;
            rect.height = 0;
        }
    }
}
