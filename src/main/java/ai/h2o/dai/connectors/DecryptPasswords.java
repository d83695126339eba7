/*
 * Turns a Base64 string into a plaintext password with AES in CBC mode. The first 16 decoded bytes
 * are the initialization vector and the rest is the ciphertext, and a fixed key string is used.
 * Any failure is rethrown as an IOException.
 */
package ai.h2o.dai.connectors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

public class DecryptPasswords{

    private Logger logger;

    public DecryptPasswords(Logger logger) {
        this.logger = logger;
    }

    public String decrypt(String encryptedPassword) throws IOException {
        try {
            String key = "PLACEHOLDER_KEY_";

            byte[] cipherBytes = Base64.getDecoder().decode(encryptedPassword);
            byte[] initVectorBytes;
            byte[] passwordBytes;

            // Input that decodes to exactly 16 bytes is only an initialization vector with no
            // ciphertext, so it stands for an empty password.
            if (cipherBytes.length == 16) {
                logger.debug("No password was provided, e.g. empty string");
                return "";
            } else {
                // If fewer than 16 bytes were decoded, the second copy throws an
                // IllegalArgumentException, which the catch below turns into an IOException.
                initVectorBytes = Arrays.copyOfRange(cipherBytes, 0, 16);
                passwordBytes = Arrays.copyOfRange(cipherBytes, 16, cipherBytes.length);
            }

            IvParameterSpec initVector = new IvParameterSpec(initVectorBytes);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, initVector);

            byte[] decryptedPasswordBytes = cipher.doFinal(passwordBytes);
            return new String(decryptedPasswordBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Only the exception's text is kept; the cause is not attached to the new exception.
            throw new IOException(e.toString());
        }
    }
}
