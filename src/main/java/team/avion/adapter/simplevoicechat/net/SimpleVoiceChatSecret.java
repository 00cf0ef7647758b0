package team.avion.adapter.simplevoicechat.net;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 16-byte secret a Simple Voice Chat client gets for its UDP session. It keys the AES/CBC
 * encryption of every UDP body; a random 16-byte IV goes before each ciphertext.
 */
public final class SimpleVoiceChatSecret {
    private static final int SIZE = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] value;

    private SimpleVoiceChatSecret(byte[] value) {
        this.value = value;
    }

    public static SimpleVoiceChatSecret random() {
        byte[] bytes = new byte[SIZE];
        RANDOM.nextBytes(bytes);
        return new SimpleVoiceChatSecret(bytes);
    }

    public static SimpleVoiceChatSecret of(byte[] bytes) {
        if (bytes.length != SIZE) {
            throw new IllegalArgumentException("A Simple Voice Chat secret has 16 bytes, not " + bytes.length);
        }
        return new SimpleVoiceChatSecret(bytes.clone());
    }

    public byte[] value() {
        return value.clone();
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[SIZE];
        RANDOM.nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
        byte[] result = Arrays.copyOf(iv, SIZE + encrypted.length);
        System.arraycopy(encrypted, 0, result, SIZE, encrypted.length);
        return result;
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        if (data.length < SIZE) {
            throw new GeneralSecurityException("Encrypted Simple Voice Chat payload is shorter than its IV");
        }
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, SIZE)).doFinal(data, SIZE, data.length - SIZE);
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(value, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SimpleVoiceChatSecret secret && Arrays.equals(value, secret.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
