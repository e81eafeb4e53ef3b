// Stand-in for the scanner vendor's native engine (com.scandit.recognition): the description of
// one frame's image. Every layout starts with the luminance plane, which is all the decoder reads.
package com.scandit.recognition;

public class f_2 {
    /** Layouts: b NV21 (camera preview), c NV12 (YuvFrame), d a raw buffer. */
    public static final int b = 1;
    public static final int c = 2;
    public static final int d = 3;

    private int layout;
    private int width;
    private int height;
    // bytes per luminance row; 0 means the width
    private int rowBytes;
    private int offset;
    private int chromaRowBytes;
    private int chromaOffset;
    private int size;

    public void i(int layout) {
        this.layout = layout;
    }

    public void m(int width) {
        this.width = width;
    }

    public void h(int height) {
        this.height = height;
    }

    public void g(int rowBytes) {
        this.rowBytes = rowBytes;
    }

    public void f(int offset) {
        this.offset = offset;
    }

    public void k(int chromaRowBytes) {
        this.chromaRowBytes = chromaRowBytes;
    }

    public void l(int chromaOffset) {
        this.chromaOffset = chromaOffset;
    }

    public void j(int size) {
        this.size = size;
    }

    public int d() {
        return height;
    }

    public int e() {
        return width;
    }

    int rowBytes() {
        return rowBytes > 0 ? rowBytes : width;
    }

    int offset() {
        return offset;
    }
}
