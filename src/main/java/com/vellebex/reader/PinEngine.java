/*
 * Turns a six-digit PIN into a 32-byte PBKDF2-HMAC-SHA256 hash with a random 16-byte salt, checks
 * a PIN against a stored hash, and computes the lockout wait after failures.
 */
package com.vellebex.reader;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PinEngine {
    static final int ITERATIONS=600_000;
    static boolean valid(String pin){return pin!=null&&pin.matches("[0-9]{6}");}
    static byte[] salt(){byte[]s=new byte[16];new SecureRandom().nextBytes(s);return s;}
    static byte[] derive(String pin,byte[]salt)throws Exception{
        if(!valid(pin)||salt.length!=16)throw new IllegalArgumentException("PIN tam 6 rakam olmalı.");
        char[]c=pin.toCharArray();
        PBEKeySpec spec=new PBEKeySpec(c,salt,ITERATIONS,256);
        try{return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();}
        finally{spec.clearPassword();Arrays.fill(c,'\0');}
    }
    static boolean verify(String pin,byte[] salt,byte[] expected)throws Exception{
        // A wrong-length hash fails before the slow derivation runs.
        return expected.length==32&&MessageDigest.isEqual(derive(pin,salt),expected);
    }
    // No wait for the first 5 failures, then 30 s doubling per failure, capped at 30 minutes.
    static long delay(int failures){
        // Failures 5, 6 and 10 wait 30 s, 60 s and 16 min; from 11 on the shift stays at 6, so 32
        // min is cut to 30.
        return failures<5?0:Math.min(30*60_000L,(1L<<Math.min(6,failures-5))*30_000L);
    }
    static long effectiveNow(long monotonic, long wall){return Math.max(monotonic,wall);}
}
