/*
 * Logs ali in through the app, then logs ali in again straight through the API so the server's
 * token changes. It then opens the messages screen, whose signed call must fail, and checks that
 * the session was cleared and MainActivity opened again.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import api.ApiService;

/** A signed call whose token the server no longer accepts logs the user out. */
public class StaleSessionTest extends AppTestBase {
    @Test
    public void aTokenReplacedByALoginElsewhereClearsTheSessionAndReturnsToMain() throws Exception {
        MainActivity main = login("ali", "ali12345");
        String old = new SessionStore(main).getToken();
        // A second login issues a new token on the server, which leaves the app's stored token
        // stale.
        ApiClient.getClient().create(ApiService.class).login("ali", "ali12345").execute();
        // Row 0 of users is ali; its token no longer matches the stored one.
        assertFalse(old.equals(server.rows("users").get(0).get("token")));
        drawer(main, R.id.nav_mymsgs);
        Messages box = next(main, Messages.class);
        // Messages finishes itself when the server rejects the token.
        waitFor(box::isFinishing);
        assertEquals(box.getString(R.string.loginfault), ShadowToast.getTextOfLatestToast());
        assertFalse(new SessionStore(box).isLoggedIn());
        // The stored user id is emptied along with the login state.
        assertEquals("", new SessionStore(box).getUserId());
        next(box, MainActivity.class);
    }
}
