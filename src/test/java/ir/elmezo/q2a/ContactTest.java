/*
 * Exercises the contact form reached through the options menu: a valid submission, each field
 * check, a server error status, an answer arriving after the screen is destroyed, and the two
 * channel buttons. openContact and send are the shared steps, and send clears earlier field errors
 * before typing so each check sees only the error its own input raises. Server state is read back
 * through the server's rows to prove whether feedback was stored.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.fragments.ContactUsFragment;

/** The contact form, its field checks, the feedback the server then holds, and the channel buttons. */
public class ContactTest extends AppTestBase {
    private static MainActivity openContact() {
        MainActivity main = start(MainActivity.class, new Intent());
        assertTrue(MenuPagesTest.open(main, R.id.contact_us) instanceof ContactUsFragment);
        return main;
    }

    private static void send(MainActivity main, String name, String email, String content) {
        // Errors are cleared first; without this a stale error from an earlier send in the same
        // test would satisfy the next assertion.
        for (int id : new int[] {R.id.new_feedback_name, R.id.new_feedback_email, R.id.new_feedback_content}) {
            ((EditText) main.findViewById(id)).setError(null);
        }
        type(main, R.id.new_feedback_name, name);
        type(main, R.id.new_feedback_email, email);
        type(main, R.id.new_feedback_content, content);
        click(main, R.id.btn_new_feedback);
    }


    @Test
    public void feedbackIsSentAndTheServerHoldsIt() {
        MainActivity main = openContact();
        send(main, "مریم", "maryam@example.com", "برنامه خوبی است، سپاس از شما");
        // On success the screen finishes and restarts MainActivity, so finishing marks the moment
        // the reply has been handled.
        waitFor(main::isFinishing);
        // Each test starts its own server, so the first feedback row is the one just sent.
        Map<String, Object> row = server.rows("feedback").get(0);
        assertEquals("مریم", row.get("name"));
        assertEquals("maryam@example.com", row.get("email"));
        assertEquals("برنامه خوبی است، سپاس از شما", row.get("content"));
        assertEquals("پیام شما دریافت شد. سپاس از شما", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void eachFieldCheckHoldsTheFormBack() {
        MainActivity main = openContact();
        String email = "maryam@example.com", content = "برنامه خوبی است، سپاس از شما";
        send(main, "", email, content);
        assertEquals(main.getString(R.string.error_feedback_name_required), error(main, R.id.new_feedback_name));
        // A two-character name still gets the name error, so more than a non-empty name is
        // required.
        send(main, "مر", email, content);
        assertEquals(main.getString(R.string.error_feedback_name_required), error(main, R.id.new_feedback_name));
        // An address ending right after its dot gets the required error, while one with no at sign
        // gets the not-correct error, so the two email messages come from different checks.
        send(main, "مریم", "a@b.", content);
        assertEquals(main.getString(R.string.error_feedback_email_required), error(main, R.id.new_feedback_email));
        send(main, "مریم", "maryam.example.com", content);
        assertEquals(main.getString(R.string.error_email_not_correct), error(main, R.id.new_feedback_email));
        send(main, "مریم", email, "خوب است");
        assertEquals(main.getString(R.string.error_feedback_required), error(main, R.id.new_feedback_content));
        // settle gives any request a failed check might still have sent time to reach the server
        // before the table is checked empty.
        settle();
        assertTrue(server.rows("feedback").isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void anErrorStatusKeepsTheFormWithAToastAndAnAnswerAfterTheScreenIsGoneIsDropped() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = screen.get();
        MenuPagesTest.open(main, R.id.contact_us);
        // The next feedback request answers with status 500, which the app turns into the
        // unknown-error toast while the form stays open.
        server.failNext("/api/feedback", 500);
        send(main, "مریم", "maryam@example.com", "برنامه خوبی است، سپاس از شما");
        waitFor(() -> main.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.isFinishing());
        // The click and the destroy both happen while the lock is held, so the answer lands on a
        // screen that is already gone; settle then lets it arrive, and the test passes only if
        // nothing throws.
        synchronized (server) { // the server answers only once the test lets go of it
            click(main, R.id.btn_new_feedback);
            screen.pause().stop().destroy();
        }
        settle();
    }

    @Test
    public void eachChannelButtonOpensItsOwnAddressWhenTapped() {
        MainActivity main = openContact();
        assertEquals("https://forum.example/eitaa", tap(main, R.id.eitaa).getDataString());
        assertEquals("https://forum.example/telegram", tap(main, R.id.telegram).getDataString());
    }

    /** Taps the middle of a button, where its text stands, and returns the view intent that started. */
    private static Intent tap(MainActivity main, int id) {
        TextView button = main.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // Raw down and up events go through the button's own onTouchEvent instead of performClick,
        // so its touch handling at that point is what starts the view intent.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            button.onTouchEvent(MotionEvent.obtain(now, now, action, button.getWidth() / 2f, button.getHeight() / 2f, 0));
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened;
    }
}
