/*
 * isValid ignores its argument and returns false, even for devcode itself.
 */
package com.kernal.passport.sdk.utils;

/**
 * Stand-in for the ID-scanner engine's developer code (the engine can't be had). There is no key
 * here: devcode is empty and the engine's licence check refuses every code.
 */
public class Devcode {
    public static final String devcode = "";

    /** The engine's licence check: without the engine and its key no code is valid. */
    public static boolean isValid(String code) {
        return false;
    }
}
