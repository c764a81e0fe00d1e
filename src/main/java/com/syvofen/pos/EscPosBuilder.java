/*
 * Accumulates ESC/POS printer commands and text bytes in memory and returns them as one array.
 * Every method appends to the same ByteArrayOutputStream in call order, so the printer receives
 * commands in the order they were called. Nothing is sent or cleared here. The layout helpers pad
 * text to totalColumns, and printImage appends a bitmap as a one-bit raster image.
 */
package com.syvofen.pos;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class EscPosBuilder {
    /**
     * Line width in characters, used by printLeftRight and printDivider; the no-argument
     * constructor gives 32.
     */
    private final int totalColumns;
    private final ByteArrayOutputStream bos;

    public EscPosBuilder(int totalColumns) {
        this.totalColumns = totalColumns;
        this.bos = new ByteArrayOutputStream();
    }

    public EscPosBuilder() {
        this(0, 1, null);
    }

    // Falls back to 32 columns when bit 0 of the mask is set
    public EscPosBuilder(int totalColumns, int mask, DefaultConstructorMarker marker) {
        // Mask 1 ignores totalColumns and gives 32; mask 0 keeps the value passed in.
        this((mask & 1) != 0 ? 32 : totalColumns);
    }

    public final void initPrinter() {
        bos.write(27);
        bos.write(64);
    }

    public final void setBold(boolean enable) {
        bos.write(27);
        bos.write(69);
        bos.write(enable ? 1 : 0);
    }

    public final void setTextSizeLarge() {
        bos.write(29);
        bos.write(33);
        bos.write(17);
    }

    public final void setTextSizeNormal() {
        bos.write(29);
        bos.write(33);
        bos.write(0);
    }

    public final void alignCenter() {
        bos.write(27);
        bos.write(97);
        bos.write(1);
    }

    public final void alignRight() {
        bos.write(27);
        bos.write(97);
        bos.write(2);
    }

    public final void alignLeft() {
        bos.write(27);
        bos.write(97);
        bos.write(0);
    }

    public final void printText(String text) {
        // Text is encoded as GBK before it is written, while the padding helpers count Java chars,
        // not these bytes.
        Charset charset = Charset.forName("GBK");
        byte[] bytes = text.getBytes(charset);
        bos.write(bytes, 0, bytes.length);
    }

    public final void printNewLine() {
        bos.write(10);
    }

    public final void printLeftRight(String left, String right) {
        int leftLen = left.length();
        int rightLen = right.length();
        // With 32 columns, Total (5 chars) and Rp 15.000 (9 chars) get 18 spaces for a full
        // 32-char line. When the two texts do not fit, a single space separates them and the line
        // runs past the width.
        int spaces = this.totalColumns - leftLen - rightLen;
        
        StringBuilder sb = new StringBuilder(left);
        if (spaces > 0) {
            for (int i = 0; i < spaces; i++) {
                sb.append(" ");
            }
        } else {
            sb.append(" "); 
        }
        sb.append(right);
        printText(sb.toString());
        printNewLine();
    }

    public final void printDivider() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.totalColumns; i++) {
            sb.append("-");
        }
        printText(sb.toString());
        printNewLine();
    }

    public final void feedPaper(int lines) {
        bos.write(27);
        bos.write(100);
        // ByteArrayOutputStream.write keeps only the low 8 bits of lines.
        bos.write(lines);
    }

    public final void printImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up: a 10-pixel-wide image needs 2 bytes per row, and the last 6 bits of each row
        // are padding.
        int bytesPerLine = (width + 7) / 8;

        // GS v 0 raster image header: mode, width in bytes, height in dots
        bos.write(29);
        bos.write(118);
        bos.write(48);
        bos.write(0);
        // Width in bytes and height in dots are sent low byte first, so a height of 300 becomes 44
        // then 1.
        bos.write(bytesPerLine & 255);
        bos.write((bytesPerLine >> 8) & 255);
        bos.write(height & 255);
        bos.write((height >> 8) & 255);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int threshold = 128;
        int currentByte = 0;
        int bitCount = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int alpha = (pixel >> 24) & 0xff;
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = pixel & 0xff;

                // Luma weighting of the color channels. A pixel prints black only if its alpha is
                // at least 50 and its gray value is below 128, so transparent areas stay blank.
                int gray = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
                
                if (alpha >= 50 && gray < threshold) {
                    currentByte |= (128 >> bitCount); // black dot
                }

                bitCount++;
                if (bitCount == 8) {
                    bos.write(currentByte);
                    currentByte = 0;
                    bitCount = 0;
                }
            }
            // Flushes a partial byte at each row end, so every row is exactly bytesPerLine bytes,
            // matching the header.
            if (bitCount > 0) {
                bos.write(currentByte);
                currentByte = 0;
                bitCount = 0;
            }
        }
    }

    public final byte[] build() {
        // Returns everything written so far; the buffer is not cleared, so later calls keep adding
        // to the same output.
        return bos.toByteArray();
    }
}
