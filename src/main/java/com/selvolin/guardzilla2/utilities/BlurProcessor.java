package com.selvolin.guardzilla2.utilities;

import android.graphics.Bitmap;
import android.renderscript.RenderScript;

/**
 * Blurs a bitmap with repeated box blurs (three passes come close to a Gaussian). The work is done
 * in plain Java on the pixel array, so the RenderScript context is taken but not needed.
 */
public class BlurProcessor {

    public BlurProcessor(RenderScript renderScript) {
    }

    /**
     * Returns a blurred copy of the image; each pass averages every pixel with the pixels up to
     * radius away, first along the rows and then along the columns.
     */
    public Bitmap blur(Bitmap image, float radius, int passes) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Rounding alone would give 0 for a radius under 0.5, so r is at least 1; e.g. radius 2.4
        // gives r = 2 and a 5-pixel window.
        int r = Math.max(1, Math.round(radius));

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int pass = 0; pass < passes; pass++) {
            // The row pass reads pixels into buffer and the column pass writes back into pixels,
            // so each pass ends with its result in pixels. For columns, length and lines swap,
            // pixels are width apart and columns start 1 apart.
            boxBlur(pixels, buffer, width, height, r, 1, width);
            boxBlur(buffer, pixels, height, width, r, width, 1);
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * One box blur along lines of the image. Each of the lines count lines holds length pixels
     * that are step apart, and the lines start lineStep apart. Pixels past the ends repeat the end
     * pixel.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int r, int step, int lineStep) {
        // e.g. r = 2 averages 5 pixels.
        int window = 2 * r + 1;

        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, red = 0, green = 0, blue = 0;

            // The starting sum is the window centred on pixel 0, with the missing left side filled
            // by the first pixel.
            for (int i = -r; i <= r; i++) {
                int p = in[start + clamp(i, length) * step];
                // >>> keeps alpha unsigned; >> would make any alpha above 127 negative.
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                green += (p >> 8) & 0xFF;
                blue += p & 0xFF;
            }

            for (int i = 0; i < length; i++) {
                // Integer division truncates, e.g. a red sum of 1274 over 5 pixels gives 254.
                out[start + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);

                // The window slides one pixel: i - r leaves and i + r + 1 enters, with clamping
                // repeating the end pixels.
                int leaving = in[start + clamp(i - r, length) * step];
                int entering = in[start + clamp(i + r + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                red += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                green += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                blue += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return (i < 0) ? 0 : (i >= length) ? length - 1 : i;
    }
}
