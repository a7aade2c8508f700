/*
 * Static holders for the bitmap size limit; both stay 0 until they are set.
 */
package com.nordadex.murotaljuz30;

/**
 * The largest bitmap a hardware-accelerated canvas draws, once MaxTextureSizeLinearLayout read it.
 */
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureLimits() {
    }
}
