package com.google.android.vending.licensing;

/**
 * Stand-in for the obfuscator of the Play licensing library (not served), with which a policy
 * keeps its stored answers unreadable. The stand-in policy stores no answer, so nothing is
 * obfuscated.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
