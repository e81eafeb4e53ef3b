// Stand-in for the scanner vendor's native engine (com.scandit.recognition): the recognition modes
// a setting group takes. The ZXing decoder behind this stand-in has one mode; the value is kept.
package com.scandit.recognition;

public class j {
    public static final int c = 0;
    public static final int d = 1;
    public static final int e = 2;
    public static final int f = 3;
    public static final int g = 4;
    public static final int h = 5;
    public static final int i = 6;
    public static final int j = 7;
}
