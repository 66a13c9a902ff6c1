/*
 * Checks generateHotp against RFC 6238 SHA-256 vectors, passing the time step in hex and the digit
 * count as text.
 */
package app.totp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OtpCalculatorTest {
    // RFC 6238's SHA-256 seed "12345678901234567890123456789012", hex-encoded
    private static final String KEY = "3132333435363738393031323334353637383930313233343536373839303132";

    @Test
    public void givesTheRfc6238CodesForKnownTimeSteps() {
        assertEquals("46119246", OtpCalculator.generateHotp(KEY, "1", "8"));          // T = 59 s
        // 1111111109 / 30 = 37037036, which is 23523EC in hex.
        assertEquals("68084774", OtpCalculator.generateHotp(KEY, "23523EC", "8"));    // T = 1111111109 s
    }
}
