/*
 * Stand-in for a piece of the 1-Wire API, which no registry serves: only what InternalAdapter uses.
 */
package com.fenlavan.system;

/**
 * Array helpers.
 */
public class ArrayUtils {

    /**
     * Compares len bytes of two arrays, each from its own offset.
     *
     * @return true when all len bytes are equal
     */
    public static boolean arrayComp(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
        for (int i = 0; i < len; i++) {
            if (a[aOffset + i] != b[bOffset + i])
                return false;
        }
        return true;
    }
}
