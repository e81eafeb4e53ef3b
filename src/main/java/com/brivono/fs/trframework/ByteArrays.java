package com.brivono.fs.trframework;

class ByteArrays {

    /**
     * Returns true if the array is null or has a length of 0.
     *
     * @param data The byte array.
     *
     * @return True if the array is null or has a length of 0.
     */
    public static boolean isEmptyBytes(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * Copies a range of bytes from a byte array.
     *
     * @param src The source array.
     * @param srcbeginning The beginning index to copy.
     * @param count The number of bytes to copy.
     *
     * @return A byte array copy.
     */
    public static byte[] copyRange(byte[] src, int srcbeginning, int count) {
        // An invalid range or null source returns null rather than an empty array. A count of 0
        // returns an empty array.
        if (src != null && srcbeginning >=0 && count >= 0 && srcbeginning + count <= src.length) {
            byte[] dst = new byte[count];
            System.arraycopy(src, srcbeginning, dst, 0, count);
            return dst;
        }
        return null;
    }

    /**
     * Copies a whole byte array.
     *
     * @param src The source array.
     *
     * @return A byte array copy, or null if the source is null.
     */
    public static byte[] copyOf(byte[] src) {
        // A null source returns null, and an empty source returns an empty copy.
        return src != null ? copyRange(src, 0, src.length) : null;
    }

    /**
     * Returns true if the array has content.
     *
     * @param data The byte array.
     *
     * @return True if the array has content.
     */
    public static boolean isNotEmptyBytes(byte[] data) {
        return data != null && data.length > 0;
    }
}
