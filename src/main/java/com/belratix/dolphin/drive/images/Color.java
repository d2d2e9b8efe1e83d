/*
 * Holds an RGBA color as four short channels, normally 0 to 255, and packs it into an Android ARGB
 * int; PixelBuffer passes pixels in and out as instances of this class.
 */
package com.belratix.dolphin.drive.images;

public class Color {

    public short r;
    public short g;
    public short b;
    public short a;

    public Color(int r_, int g_, int b_) {
        set(r_, g_, b_, 0xff);
    }

    public Color(int r_, int g_, int b_, int a_) {
        set(r_, g_, b_, a_);
    }

    /**
     * Leaves alpha as it was; only the four-argument set and the constructors write a.
     */
    public void set(int r_, int g_, int b_) {
        r = (short) r_;
        b = (short) b_;
        g = (short) g_;
    }

    public void set(int r_, int g_, int b_, int a_) {
        r = (short) r_;
        b = (short) b_;
        g = (short) g_;
        a = (short) a_;
    }

    public int toARGB() {
        return android.graphics.Color.argb(a, r, g, b);
    }

    /**
     * Makes the color white without touching alpha, so a transparent color stays transparent.
     */
    public void reset() {
        set(0xff, 0xff, 0xff);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Color)) {
            return false;
        }
        Color other = (Color) o;
        return (other.r == r && other.g == g && other.b == b && other.a == a);
    }
}
