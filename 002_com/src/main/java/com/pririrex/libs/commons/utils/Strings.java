/*
 * Holds a shared empty-string constant, and the private constructor keeps the class from being
 * instantiated.
 */
package com.pririrex.libs.commons.utils;

/**
 * String constants.
 */
public final class Strings {

    public static final String EMPTY_STRING = "";

    private Strings() {
    }
}
