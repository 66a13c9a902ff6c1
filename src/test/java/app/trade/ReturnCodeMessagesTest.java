/*
 * Covers how resolveMessage picks a reply's text. A non-empty server text wins. Otherwise a known
 * code shows its text with the code in brackets. Prefixed types such as changePwd and forceLogout
 * show their own text without the code. A code with no text falls back to "Request failed (code)".
 */
package app.trade;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How a trading reply's return code becomes the text the pages show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReturnCodeMessagesTest {

    /**
     * The test application's resources, so the English strings are the ones expected.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void serverTextWinsOverTheCodesText() {
        assertEquals("Not enough cash", ReturnCodeMessages.resolveMessage("newOrder", "20001", res, "Not enough cash"));
    }

    @Test
    public void knownCodeShowsItsTextWithTheCode() {
        assertEquals("The session has expired. Please log in again. (-3)", ReturnCodeMessages.resolveMessage("newOrder", "-3", res, ""));
        // With no server text, an unknown code still yields the generic text plus the code.
        assertEquals("Request failed (12345)", ReturnCodeMessages.getNoTradeMessage("12345", res, null));
    }

    @Test
    public void prefixedTypesShowTheirOwnTextWithoutTheCode() {
        assertEquals("The old password is incorrect.", ReturnCodeMessages.resolveMessage("changePwd", "1", res, ""));
        assertEquals("Your session has ended. Please log in again.", ReturnCodeMessages.resolveMessage("forceLogout", "3", res, null));
        // Code 99 has no changePwd text, so the generic fallback with the code is used.
        assertEquals("Request failed (99)", ReturnCodeMessages.resolveMessage("changePwd", "99", res, ""));
    }

    @Test
    public void stockTransferCodeShowsItsOwnText() {
        assertEquals("A stock transfer is needed for this order.", ui.trade.RtnMessages.getMessage("RTN00221", res));
    }
}
