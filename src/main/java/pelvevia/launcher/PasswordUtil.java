/*
 * Checks a password against a stored salt and hash, both given as hex text, by deriving a 256-bit
 * PBKDF2-HMAC-SHA1 key with 120000 iterations and comparing it to the expected bytes.
 */
package pelvevia.launcher;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class PasswordUtil {

    private static final int ITERATIONS = 120000;
    private static final int KEY_BITS = 256;

    private PasswordUtil() {
    }

    public static boolean verify(char[] password, String saltHex, String hashHex) throws GeneralSecurityException {
        byte[] salt = fromHex(saltHex);
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
        byte[] candidate;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            candidate = factory.generateSecret(spec).getEncoded();
        } finally {
            // The spec's copy of the password is wiped even if key derivation throws.
            spec.clearPassword();
        }

        byte[] expected = fromHex(hashHex);
        if (candidate.length != expected.length) {
            return false;
        }
        // Differences are OR-accumulated over every byte instead of returning at the first
        // mismatch, so the loop time does not depend on where bytes differ.
        int diff = 0;
        for (int i = 0; i < candidate.length; i++) {
            diff |= candidate[i] ^ expected[i];
        }
        return diff == 0;
    }

    private static byte[] fromHex(String hex) {
        // Odd length or a non-hex digit throws instead of returning false; "0aFF" decodes to 0x0A,
        // 0xFF.
        if (hex == null || (hex.length() & 1) != 0) {
            throw new IllegalArgumentException("Некорректная hex-строка");
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Некорректная hex-строка");
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
