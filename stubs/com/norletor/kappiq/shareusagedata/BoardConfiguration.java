// Stand-in for the maker's library class com.norletor.kappiq.shareusagedata.BoardConfiguration: the
// hashed build number is the SHA-256 hex of Build.DISPLAY.
package com.norletor.kappiq.shareusagedata;

import android.content.Context;
import android.os.Build;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BoardConfiguration {
    public static String getHashedBuildNumber(Context context) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Build.DISPLAY.getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }
}
