package com.lanladex.loader3.compilation.impl;

/**
 * Application code that loads the native library "probe" as its class is initialised.
 */
public class NativeUser {
    static {
        System.loadLibrary("probe");
    }
}
