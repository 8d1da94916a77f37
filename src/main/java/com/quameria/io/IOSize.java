/*
 * Holds size constants; MB is 1024 × 1024 = 1,048,576 bytes.
 */
package com.quameria.io;

/**
 * 容量单位
 */
public final class IOSize {

    /**
     * 1 MB 的字节数
     */
    public static final long MB = 1024L * 1024L;

    private IOSize() {
    }
}
