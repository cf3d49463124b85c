/*
 * Checks SessionStore's login rule by saving sessions that are complete or have one fault each and
 * reading isLoggedIn after every save. The only passing case has a non-empty user id, a non-empty
 * handle and a token of exactly 34 characters.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log-in and log-out rule: a stored session counts only with a user id, a handle and a 34-character token. */
@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    @Test
    public void onlyAFullSessionWithA34CharacterTokenCounts() {
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        // 26 letters plus 8 digits make 34 characters.
        String token = "abcdefghijklmnopqrstuvwxyz01234567";
        assertFalse(session.isLoggedIn());
        session.saveUser("1", "ali", token, "");
        assertTrue(session.isLoggedIn());
        // 33 characters are refused, and so are 35 two lines down.
        session.saveUser("1", "ali", token.substring(1), "");
        assertFalse(session.isLoggedIn());
        session.saveUser("1", "ali", token + "8", "");
        assertFalse(session.isLoggedIn());
        // A blank user id, and then a blank handle, each make the session count as logged out.
        session.saveUser("", "ali", token, "");
        assertFalse(session.isLoggedIn());
        session.saveUser("1", "", token, "");
        assertFalse(session.isLoggedIn());
    }
}
