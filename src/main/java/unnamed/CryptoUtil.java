package unnamed;

import com.belroto.meb.GlobalVariables;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets the app keeps in its own database (a book's key, the session token) with
 * AES under a passphrase. The AES key is the first 16 bytes of the passphrase's SHA-256; the
 * output is hex of a random IV followed by the ciphertext.
 */
public final class CryptoUtil {
    private CryptoUtil() { }

    public static String encrypt(String key, String clear) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(clear.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return toHex(out);
    }

    /** Throws for text that is not this class's output, such as "null". */
    public static String decrypt(String key, String enc) throws Exception {
        byte[] in = fromHex(enc);
        if (in.length <= 16) {
            throw new IllegalArgumentException("not an encrypted value");
        }
        byte[] iv = new byte[16];
        System.arraycopy(in, 0, iv, 0, 16);
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, 16, in.length - 16), "UTF-8");
    }

    /** The session token under the device id; null when it cannot be encrypted. */
    public static String encrypt(String clear) {
        try {
            return encrypt(GlobalVariables.deviceId.toString(), clear);
        } catch (Exception e) {
            return null;
        }
    }

    /** The session token stored by encrypt(String); null when it cannot be decrypted. */
    public static String decrypt(String enc) {
        try {
            return decrypt(GlobalVariables.deviceId.toString(), enc);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new IvParameterSpec(iv));
        return c;
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
