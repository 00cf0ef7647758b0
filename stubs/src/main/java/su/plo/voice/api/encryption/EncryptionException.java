// Stand-in for Plasmo Voice's EncryptionException: an encryption or decryption failed.
package su.plo.voice.api.encryption;

public class EncryptionException extends Exception {
    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
