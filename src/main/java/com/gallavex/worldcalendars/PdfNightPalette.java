/*
 * Maps one ARGB colour to its night-mode counterpart, and PdfNightPages applies it to every pixel.
 * Greys, near-black or near-white tints and warm paper tones are inverted onto a ramp from dark
 * brown to near white. Mid-tone coloured ink becomes a light warm tone, and any other colour is
 * returned unchanged; alpha is always kept.
 */
package com.gallavex.worldcalendars;

final class PdfNightPalette {
    static final int PAPER = 0xff3b2a22;
    static final int INK = 0xfffbfbf8;
    static final int TITLE = 0xffffe3bc;

    private PdfNightPalette() {
    }

    static int transform(int color) {
        int alpha = color >>> 24;
        // Fully transparent pixels are returned as they are.
        if (alpha == 0) {
            return color;
        }
        int red = (color >>> 16) & 0xff;
        int green = (color >>> 8) & 0xff;
        int blue = color & 0xff;
        int maximum = Math.max(red, Math.max(green, blue));
        int minimum = Math.min(red, Math.min(green, blue));
        int saturation = maximum - minimum;
        // Integer luma: the weights 77, 150 and 29 sum to 256, and 128 rounds the result, so pure
        // white gives 255.
        int luminance = (red * 77 + green * 150 + blue * 29 + 128) >> 8;
        boolean grey = saturation <= 24;
        boolean nearlyGrey = saturation <= 40
                && (luminance <= 72 || luminance >= 212);
        boolean warmPaper = luminance >= 205 && red >= green && green >= blue
                && red - green <= 35 && green - blue <= 39 && saturation <= 67;
        // Mid-tone reddish or bluish ink is lifted to a light warm tone
        boolean colouredInk = luminance <= 155 && luminance >= 19
                && saturation >= 18 && saturation <= 135
                && ((red >= green + 12 && red >= blue - 8 && (red >= blue || blue - green >= 8))
                || (blue >= red && red >= green && blue - green <= 82 && luminance <= 118));
        int outRed;
        int outGreen;
        int outBlue;
        // Coloured ink is tested first, so it wins over the grey and paper cases. Luminance 19
        // gives about 253,234,199, and luminance 155 gives 241,207,167.
        if (colouredInk) {
            outRed = 232 + ((255 - luminance) * 23) / 255;
            outGreen = 188 + ((255 - luminance) * 50) / 255;
            outBlue = 144 + ((255 - luminance) * 60) / 255;
        } else if (grey || nearlyGrey || warmPaper) {
            // The inversion turns white (luminance 255) into 59,42,34, which is PAPER, and black
            // (0) into 251,251,248, which is INK.
            outRed = 59 + ((255 - luminance) * 192) / 255;
            outGreen = 42 + ((255 - luminance) * 209) / 255;
            outBlue = 34 + ((255 - luminance) * 214) / 255;
        } else {
            return color;
        }
        return (alpha << 24) | (outRed << 16) | (outGreen << 8) | outBlue;
    }
}
