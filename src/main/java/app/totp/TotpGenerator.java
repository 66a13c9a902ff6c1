/*
 * Produces a six-digit time-based one-time code from a Base32 secret. The secret is decoded and
 * hex-encoded, and the current 30-second time step becomes the counter. Both are passed to
 * OtpCalculator.generateHotp.
 */
package app.totp;

import app.quote4.AppLogger;
import com.telvezo.tfa.totp.Base32String;

/**
 * Totp Generator
 */
public class TotpGenerator {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Encodes each byte as two uppercase hex characters, high nibble first. For example, byte 0x3F
     * becomes "3F". The & 0xFF keeps negative bytes from sign-extending.
     */
    private static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * @param key key for generate totp
     * @return totp
     */
    public static String generateTotp(String key) {
        String totpResult = "";
        try {
            // Spaces are stripped and letters uppercased before Base32 decoding, so a key typed in
            // spaced lowercase groups decodes the same.
            String dec = key.replace(" ", "").toUpperCase();
            String hexKey = toHex(Base32String.decode(dec));
            long mod = (System.currentTimeMillis() / 1000) % 30;
            long time = System.currentTimeMillis() / 1000 - mod;
            String timeBase = Long.toString(time);
            // The counter is whole seconds divided by 30, as uppercase hex. At 90 seconds it is 3,
            // giving "3"; at 300 seconds it is 10, giving "A".
            String password = Long.toHexString(System.currentTimeMillis() / 1000 / 30).toUpperCase();
            totpResult = OtpCalculator.generateHotp(hexKey, password, "6");
        } catch (Exception e) {
            // Any exception is logged, and the initial value of totpResult is returned.
            AppLogger.log("TFAUtils", "Fail to generate TOTP with the given key" + e);
        }
        return totpResult;
    }


}
