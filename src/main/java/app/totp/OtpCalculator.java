package app.totp;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OTP Calculator
 */
public class OtpCalculator {
    /**
     * Indexed by digit count, so only 0 to 8 digits are accepted and 9 or more throws.
     */
    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    private static String computeOtp(String key, String counter, String digits, String alg) {
        int codeDigits = Integer.decode(digits);
        byte[] hmac;

        StringBuilder counterStr = new StringBuilder(counter);
        // The counter is left-padded to 16 hex digits, which is 8 bytes. For example, "360AA2B"
        // becomes "000000000360AA2B".
        while (counterStr.length() < 16) {
            counterStr.insert(0, "0");
        }

        hmac = hmacDigest(alg, decodeKey(key), decodeKey(counterStr.toString()));

        // dynamic truncation: the low nibble of the last byte selects the offset
        int offset = hmac[hmac.length - 1] & 0xf;

        // The top bit is masked so the value is non-negative. The offset is at most 15, so offset
        // + 3 stays inside the 32-byte SHA-256 digest.
        int binary = (hmac[offset] & 0x7f) << 24 | (hmac[offset + 1] & 0xff) << 16
                | (hmac[offset + 2] & 0xff) << 8 | (hmac[offset + 3] & 0xff);

        // Keeps the low decimal digits. Zero-padding below restores the fixed length, so 42 at 6
        // digits gives "000042".
        String result = Integer.toString(binary % DIGITS_POWER[codeDigits]);

        while (result.length() < codeDigits) {
            result = "0" + result;
        }

        return result;
    }


    /**
     * This method generates an OTP value for the given
     * set of parameters.
     *
     * @param key     hex-encoded key
     * @param counter counter value
     * @param digits  number of digits in generate totp
     * @return result totp string
     */
    public static String generateHotp(String key, String counter, String digits) {
        return computeOtp(key, counter, digits, "HmacSHA256");
    }

    private static byte[] decodeKey(String s) {
        // The "10" prefix keeps leading zero bytes through BigInteger, and it is dropped below.
        // For example, "00FF" becomes 0x1000FF, then {0x10, 0x00, 0xFF}, then {0x00, 0xFF}.
        BigInteger p = new BigInteger("10" + s, 16);
        byte[] n = p.toByteArray();
        byte[] ret = new byte[n.length - 1];
        System.arraycopy(n, 1, ret, 0, ret.length);
        return ret;
    }

    private static byte[] hmacDigest(String algorithm, byte[] key, byte[] value) {
        try {
            Mac hmac = Mac.getInstance(algorithm);

            hmac.init(new SecretKeySpec(key, "RAW"));
            return hmac.doFinal(value);
        } catch (GeneralSecurityException gse) {
            // Checked crypto exceptions are rethrown unchecked, so callers see no throws clause.
            throw new UndeclaredThrowableException(gse);
        }
    }
}
