/*
 * Wraps javax.crypto AES around a key built from one string literal. encrypt returns cipher bytes
 * for a string, and decryptBytes turns such bytes back into a string. decrypt instead treats the
 * UTF-8 bytes of its string argument as the ciphertext. On failure, decrypt returns "ERROR", while
 * encrypt and decryptBytes return null because they swallow the exception.
 */
package app.cardlist.data;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher{

    /**
     * Any failure, including a wrong key length or bad padding, is caught and turned into the
     * "ERROR" string.
     */
    public String decrypt(String msg){
        // AES-128 needs a 128-bit (16 byte) key.
        String tempString = "";
        try {
            byte[] mmp = msg.getBytes(StandardCharsets.UTF_8);
            byte[] keyByte = ("YOUR_16_BYTE_KEY").getBytes(StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyByte,  "AES");

            // "AES" alone leaves mode and padding to the provider default. All three methods ask
            // for the same transformation, so encrypt output can be read back by decryptBytes.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            tempString =  new String(cipher.doFinal(mmp), StandardCharsets.UTF_8);
        } catch(Exception e) {
            e.printStackTrace();
            tempString =  "ERROR";
        }
        return tempString;
    }

    /**
     * Returns null if any crypto step throws, because the catch block discards the exception.
     */
    public byte[] encrypt(String msg){
        // AES-128 needs a 128-bit (16 byte) key.

        byte[] mmp = msg.getBytes(StandardCharsets.UTF_8);
        byte[] keyByte = ("YOUR_16_BYTE_KEY").getBytes(StandardCharsets.UTF_8);
        byte[] result = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyByte,  "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            result =  cipher.doFinal(mmp);

        } catch(Exception e) { }
        return result;
    }

    /**
     * Returns null when decryption fails, for example when the input length is not a whole number
     * of cipher blocks.
     */
    public String decryptBytes(byte[] msg){
        // AES-128 needs a 128-bit (16 byte) key.
        byte[] keyByte = ("YOUR_16_BYTE_KEY").getBytes(StandardCharsets.UTF_8);
        String temp = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyByte,  "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            temp =  new String(cipher.doFinal(msg), StandardCharsets.UTF_8);
        } catch(Exception e) { }
        return temp;
    }
}
