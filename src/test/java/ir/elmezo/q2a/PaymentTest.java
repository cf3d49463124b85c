/*
 * Drives the subscription purchase screen under Robolectric. A visitor without a session is sent
 * to the login screen. A logged-in user reaches the screen from the profile's subscription line,
 * and the pay button is refused until the terms checkbox is ticked. Once ticked, the pay button
 * loads a URL into the WebView built from the user's id, name and spinner position, and the screen
 * hands back to the main activity after five idle seconds. The user's stored vip flag is checked
 * to remain false.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The subscription purchase screen; the user stays unpaid. */
public class PaymentTest extends AppTestBase {
    @Test
    public void aGuestIsSentToLogin() {
        // An empty intent with no prior login means no session, so the screen must finish itself
        // and open login rather than show the form.
        Payment pay = start(Payment.class, new Intent());
        next(pay, LoginActivity.class);
        assertTrue(pay.isFinishing());
        assertEquals("لطفا وارد حساب خود شوید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProfileOpensThePaymentPageOnlyWithTheTermsTicked() {
        MainActivity main = login("sara", "sara12345");
        drawer(main, R.id.nav_myprofile);
        UserPage page = next(main, UserPage.class);
        UserInfoFragment info = fragment(page, UserInfoFragment.class);
        // The subscription line is filled in asynchronously from the profile request, so the click
        // waits until it shows the unpaid text.
        waitFor(() -> text(info, R.id.isvip).startsWith("شما اشتراک ویژه ندارید"));
        info.getView().findViewById(R.id.isvip).performClick();
        Payment pay = next(page, Payment.class);
        assertEquals("sara", text(pay, R.id.username_vip));
        WebView web = pay.findViewById(R.id.activity_main_webview);
        click(pay, R.id.paymentbtn);
        assertEquals("لطفا قوانین را خوانده و تیک بزنید", ShadowToast.getTextOfLatestToast());
        // A null last URL proves the refused tap loaded nothing into the WebView.
        assertNull(shadowOf(web).getLastLoadedUrl());
        ((Spinner) pay.findViewById(R.id.select_vip)).setSelection(2);
        ((CheckBox) pay.findViewById(R.id.checkBox)).performClick();
        // Spinner position 2 appears as amount=2 in the loaded URL, and uid=2 is the id of the
        // logged-in user.
        click(pay, R.id.paymentbtn);
        assertEquals("https://forum.example/qa-include/qa-vipapp.php?uid=2&uname=sara&amount=2", shadowOf(web).getLastLoadedUrl());
        // Advancing the main looper five seconds runs work posted with a delay, after which the
        // main activity must have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        next(pay, MainActivity.class);
        assertTrue(pay.isFinishing());
        // Row index 1 holds the logged-in user, whose vip flag must still be false after the page
        // was merely loaded.
        assertEquals(false, server.rows("users").get(1).get("vip"));
    }
}
