package app.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.ShellHandlers;

public class TotpGeneratorTest {
    private static final String KEY = "JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP";

    @Test
    public void theStandInAcceptsAGeneratedCodeOfTheSameKeyOnly() {
        // The key is passed with its first half lower-cased and a space before the rest, so
        // verifying against the plain key also tests that generateTotp reads both forms as the
        // same secret.
        String code = TotpGenerator.generateTotp(KEY.toLowerCase().substring(0, 16) + " " + KEY.substring(16));
        assertEquals(6, code.length());
        assertTrue(ShellHandlers.verifyTotp(KEY, code));
        assertFalse(ShellHandlers.verifyTotp("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", code));
    }
}
