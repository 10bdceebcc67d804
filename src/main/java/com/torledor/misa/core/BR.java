/*
 * Holds one public integer constant, _all, always zero.
 */
package com.torledor.misa.core;

public class BR {
    public static final int _all = 0;
}
