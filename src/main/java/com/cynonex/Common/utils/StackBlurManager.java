/*
 * Blurs a bitmap in software with a stack blur. The constructor copies the source pixels once.
 * Each process call clones that copy, runs a horizontal pass into separate red, green and blue
 * arrays, then runs a vertical pass that writes packed pixels back, and returns a new bitmap.
 * returnBlurredImage and saveIntoFile both read currentPixels, so they show the result of the
 * latest process call and need process to have run first.
 */
package com.cynonex.Common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.FileOutputStream;

public class StackBlurManager {

    private int _width = -1;
    private int _height = -1;
    private Bitmap _image;
    /**
     * Untouched source pixels in row-major order (index = y * width + x); every process call
     * starts from this copy, so repeated calls never compound the blur.
     */
    private int[] originalPixels;
    /**
     * Result of the latest process call; it holds the blurred colours with the source alpha kept
     * or forced opaque, and stays null until process runs.
     */
    private int[] currentPixels;

    /**
     * Becomes true once any source pixel has alpha other than 255 and is never reset, so it stays
     * true for later calls on the same instance.
     */
    private boolean alpha = false;

    native private void functionToBlur(Bitmap bitmapOut, Bitmap bitmapIn,
                                       int radius);

    /**
     * Reads every pixel of the image once; the bitmap itself is kept only for its size and as the
     * base of the returned bitmap.
     */
    public StackBlurManager(
            Bitmap image) {
        _image = image;
        _width = _image.getWidth();
        _height = _image.getHeight();

        originalPixels = new int[_width * _height];
        _image.getPixels(originalPixels, 0, _width, 0, 0, _width, _height);
    }

    public Bitmap getImage() {
        return _image;
    }

    /**
     * Radius is raised to at least 1. Each output channel is a weighted average over 2*radius+1
     * neighbours with triangular weights, so radius 1 weights the neighbours 1, 2, 1.
     */
    public Bitmap process(int radius) {

        if (radius < 1) {
            radius = 1;
        }

        // Start from a fresh copy of the source pixels
        currentPixels = originalPixels.clone();

        int w = _width;
        int h = _height;
        int[] pix = currentPixels;
        // Variable declarations
        int wm = w - 1;
        int hm = h - 1;
        int wh = w * h;
        // divsum ends as (radius+1) squared, the total of the triangular weights: radius 2 gives
        // div 5, (5+1)>>1 = 3, and divsum 9 = 1+2+3+2+1.
        int div = radius + radius + 1;
        int divsum = (div + 1) >> 1;
        divsum *= divsum;
        // dv maps any weighted sum (at most 255 * divsum) straight to its average, so the loops
        // divide by table lookup; its size grows with the square of the radius.
        int temp = 256 * divsum;
        int[] dv = new int[temp];
        int i;
        int p;
        int x;
        int y;
        int yp;
        int yi = 0;
        int yw = 0;
        // Ring buffer of the RGB values in the current window; sp marks the centre, and the slot
        // radius places behind it (modulo div) holds the oldest sample, which is replaced next.
        int[][] stack = new int[div][3];
        int[] sir;
        int r_sum;
        int g_sum;
        int b_sum;
        // Holds the clamped position of the sample entering the window; it is filled on the first
        // row (or column) and reused for all the others.
        int[] vmin = new int[Math.max(w, h)];
        int[] r = new int[wh];
        int[] g = new int[wh];
        int[] b = new int[wh];
        for (i = 0; i < temp; i++) {
            dv[i] = i / divsum;
        }
        int r_in_sum = 0, g_in_sum = 0, b_in_sum = 0, r_out_sum = 0, g_out_sum = 0, b_out_sum = 0;

        for (y = 0; y < h; y++) {
            r_sum = g_sum = b_sum = 0;

            r_in_sum = g_in_sum = b_in_sum = r_out_sum = g_out_sum = b_out_sum = 0;

            // Primes the window for one row; positions left of 0 or past the last column repeat
            // the edge pixel, so i = -2 reads column 0.
            for (i = -radius; i <= radius; i++) {
                p = pix[yi + Math.min(wm, Math.max(i, 0))];
                sir = stack[i + radius];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                int rbs = radius + 1 - Math.abs(i);
                r_sum += sir[0] * rbs;
                g_sum += sir[1] * rbs;
                b_sum += sir[2] * rbs;
                // The out sums cover the centre and left half of the window, the in sums the right
                // half; each slide moves the new centre from in to out.
                if (i > 0) {
                    r_in_sum += sir[0];
                    g_in_sum += sir[1];
                    b_in_sum += sir[2];
                } else {
                    r_out_sum += sir[0];
                    g_out_sum += sir[1];
                    b_out_sum += sir[2];
                }
            }
            int sp = radius;

            for (x = 0; x < _width; x++) {
                // Tests the source pixel, not the blurred one; a single non-opaque pixel makes the
                // vertical pass keep alpha.
                int currentAlpha = Color.alpha(originalPixels[_width * y + x]);
                if (!alpha) {
                    alpha = currentAlpha != 255;
                }

                // Stores this pixel's horizontal average, then slides the window: it subtracts the
                // left half, replaces the oldest slot with the pixel radius+1 ahead (clamped to
                // the last column), adds the new right half, and moves the new centre into the out
                // sums.
                r[yi] = dv[r_sum];
                g[yi] = dv[g_sum];
                b[yi] = dv[b_sum];
                r_sum -= r_out_sum;
                g_sum -= g_out_sum;
                b_sum -= b_out_sum;
                sir = stack[(sp - radius + div) % div];
                r_out_sum -= sir[0];
                g_out_sum -= sir[1];
                b_out_sum -= sir[2];
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                p = pix[yw + vmin[x]];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                r_in_sum += sir[0];
                g_in_sum += sir[1];
                b_in_sum += sir[2];
                r_sum += r_in_sum;
                g_sum += g_in_sum;
                b_sum += b_in_sum;

                sp = (sp + 1) % div;
                sir = stack[sp % div];
                r_out_sum += sir[0];
                g_out_sum += sir[1];
                b_out_sum += sir[2];
                r_in_sum -= sir[0];
                g_in_sum -= sir[1];
                b_in_sum -= sir[2];
                yi++;
            }
            yw += w;
        }
        // Vertical pass over the horizontal results; it reads r, g and b and writes packed pixels
        // into currentPixels.
        for (x = 0; x < w; x++) {
            r_sum = g_sum = b_sum = 0;
            r_in_sum = g_in_sum = b_in_sum = r_out_sum = g_out_sum = b_out_sum = 0;
            // yp starts radius rows above the top, and max(0, yp) repeats row 0; yp stops
            // advancing once i reaches the last row index, which repeats the bottom row for short
            // images.
            yp = -radius * w;
            for (i = -radius; i <= radius; i++) {
                yi = Math.max(0, yp) + x;
                sir = stack[i + radius];
                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];
                int rbs = radius + 1 - Math.abs(i);
                r_sum += r[yi] * rbs;
                g_sum += g[yi] * rbs;
                b_sum += b[yi] * rbs;
                if (i > 0) {
                    r_in_sum += sir[0];
                    g_in_sum += sir[1];
                    b_in_sum += sir[2];
                } else {
                    r_out_sum += sir[0];
                    g_out_sum += sir[1];
                    b_out_sum += sir[2];
                }
                if (i < hm) {
                    yp += w;
                }
            }
            yi = x;
            int sp = radius;
            for (y = 0; y < _height; y++) {
                // With transparency present, the alpha byte of pix is kept, and it is still the
                // source alpha because the horizontal pass wrote only to r, g and b; otherwise
                // each pixel is made fully opaque.
                if (alpha) {
                    pix[yi] = (pix[yi] & 0xff000000)
                            | (dv[r_sum] << 16) | (dv[g_sum] << 8) | dv[b_sum];
                } else
                    pix[yi] = 0xff000000 | (dv[r_sum] << 16)
                            | (dv[g_sum] << 8) | dv[b_sum];

                r_sum -= r_out_sum;
                g_sum -= g_out_sum;
                b_sum -= b_out_sum;
                sir = stack[(sp - radius + div) % div];
                r_out_sum -= sir[0];
                g_out_sum -= sir[1];
                b_out_sum -= sir[2];
                if (x == 0) {
                    // Stores a row offset already multiplied by w, whereas the horizontal pass
                    // stores a column index.
                    vmin[y] = Math.min(y + radius + 1, hm) * w;
                }
                p = x + vmin[y];
                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];
                r_in_sum += sir[0];
                g_in_sum += sir[1];
                b_in_sum += sir[2];
                r_sum += r_in_sum;
                g_sum += g_in_sum;
                b_sum += b_in_sum;
                sp = sp + 1;
                sp = sp % div;
                sir = stack[sp];
                r_out_sum += sir[0];
                g_out_sum += sir[1];
                b_out_sum += sir[2];
                r_in_sum -= sir[0];
                g_in_sum -= sir[1];
                b_in_sum -= sir[2];
                yi += w;
            }
        }
        return returnBlurredImage();
    }

    /**
     * The canvas draw is covered afterwards, since setPixels replaces every pixel with
     * currentPixels.
     */
    public Bitmap returnBlurredImage() {
        Bitmap returnBitmap = Bitmap.createBitmap(_image.getWidth(), _image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnBitmap);
        canvas.drawBitmap(_image, 0, 0, new Paint());
        returnBitmap.setPixels(currentPixels, 0, _width, 0, 0, _width, _height);

        return (returnBitmap);
    }

    /**
     * Writes the same composed bitmap as PNG, which is lossless, so the quality value 90 has no
     * effect. Any failure, such as an unwritable path, is printed and swallowed, and the caller
     * gets no signal.
     */
    public void saveIntoFile(String path) {
        Bitmap returnBitmap = Bitmap.createBitmap(_image.getWidth(), _image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnBitmap);
        canvas.drawBitmap(_image, 0, 0, new Paint());
        returnBitmap.setPixels(currentPixels, 0, _width, 0, 0, _width, _height);

        try (FileOutputStream out = new FileOutputStream(path)) {
            returnBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
