/*
 * Decrypts AES-CBC data whose key and IV both come from one PBKDF2-HMAC-SHA1 run with 1000
 * iterations. Decryption_byte uses a password and salt fixed in the code and works on raw bytes.
 * Decryption uses the password and salt last given to SK, decodes Base64 input and returns trimmed
 * text. SK must be called before Decryption. Key derivation or cipher failures are printed and end
 * in a null result.
 */
package com.dradeto.obdtool.common;

import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AES_Box {
    private static String AMSK1;
    private static byte[] AMSK2;
    private static String AMSK1_M5;
    private static byte[] AMSK2_M5;
    public final static int Mode_DefaultAMS=1;
    public final static int Mode_LinkECU=2;
    /**
     * Sets the password and salt for Decryption; calling Decryption before this throws
     * NullPointerException at the password conversion, which sits outside any try.
     */
    public static void SK(String k1,byte[] k2){
        AMSK1=k1;
        AMSK2=k2;
    }
    /**
     * Holds a second password and salt pair, kept apart from the one SK sets.
     */
    public static void MK(String k1,byte[] k2){
        AMSK1_M5=k1;
        AMSK2_M5=k2;
    }


    public static byte[] Decryption_byte(byte[] data){
        byte[] K = new byte[16];
        byte[] iv= new byte[16];
        byte[] salt = "SALT_PLACEHOLDER".getBytes();
        char[] password = "PASSWORD_PLACEHOLDER".toCharArray();
        SecretKey secret = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // Asking for 256 bits gives 32 bytes, just enough for the 16-byte key plus the 16-byte
            // IV.
            KeySpec spec = new PBEKeySpec(password, salt, 1000, 256);
            secret = factory.generateSecret(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (secret != null) {
            // First 16 derived bytes are the AES key, the next 16 the IV
            System.arraycopy(secret.getEncoded(), 0, K, 0, 16);
            System.arraycopy(secret.getEncoded(), 16, iv, 0, 16);
            SecretKeySpec spec = new SecretKeySpec(K, "AES");
            byte[] c = null;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, spec,new IvParameterSpec(iv));
                // A wrong key or bad padding throws here; the catch leaves c null, so the caller
                // gets null.
                c = cipher.doFinal(data);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }
        return null;
    }

    public static String Decryption(String input,String key,String IVstr) {
        String S=null;
        byte[] K = new byte[16];
        byte[] iv= new byte[16];
        char[] password = AMSK1.toCharArray();

        SecretKey secret = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec spec = new PBEKeySpec(password, AMSK2, 1000, 256);
            secret = factory.generateSecret(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (secret != null) {
            // First 16 derived bytes are the AES key, the next 16 the IV
            System.arraycopy(secret.getEncoded(), 0, K, 0, 16);
            System.arraycopy(secret.getEncoded(), 16, iv, 0, 16);
            SecretKeySpec spec = new SecretKeySpec(K, "AES");
            byte[] c = null;
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, spec,new IvParameterSpec(iv));
                // A decode or padding failure skips the string step below, so S stays null.
                c = cipher.doFinal(Base64.decode(input, Base64.DEFAULT));
                // The bytes are read with the platform default charset, and trim strips leading
                // and trailing characters at or below U+0020.
                S = new String(c).trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return S;
        }
        return null;
    }
}
