// Stand-in for Plasmo Voice's default encryption: AES/CBC/PKCS5Padding with a random key and a random IV before each message.
package su.plo.voice.standin;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.encryption.EncryptionException;

final class AesEncryption implements Encryption {
    private static final int IV_LENGTH = 16;

    private final SecureRandom random = new SecureRandom();
    private final SecretKeySpec key;

    AesEncryption() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        key = new SecretKeySpec(bytes, "AES");
    }

    @Override
    public byte[] encrypt(byte[] data) throws EncryptionException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] message = new byte[IV_LENGTH + body.length];
            System.arraycopy(iv, 0, message, 0, IV_LENGTH);
            System.arraycopy(body, 0, message, IV_LENGTH, body.length);
            return message;
        } catch (GeneralSecurityException | RuntimeException exception) {
            throw new EncryptionException("Cannot encrypt: " + exception, exception);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws EncryptionException {
        try {
            if (data.length < IV_LENGTH) {
                throw new IllegalArgumentException("message of " + data.length + " bytes is shorter than the IV");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | RuntimeException exception) {
            throw new EncryptionException("Cannot decrypt: " + exception, exception);
        }
    }
}
