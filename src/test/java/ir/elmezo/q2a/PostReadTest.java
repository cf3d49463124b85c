/*
 * Opens seeded question one as a visitor, as an unpaid user and as a paid user, and checks what
 * the post screen shows. Visitors and unpaid users get a banner in place of replies, and the
 * unpaid banner leads to the payment screen. After the server marks the user paid, a pull to
 * refresh loads the two replies and hides the banner. The last test destroys the screen before its
 * details arrive and lets pending work run.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.util.Arrays;

/** Read a post (details, replies for paid users only, pull to refresh). */
public class PostReadTest extends AppTestBase {
    static final String Q1 = "چگونه در اندروید یک لیست بازشونده بسازیم؟";

    @Test
    public void guestSeesDetailsAndTheLoginBannerInsteadOfReplies() {
        PostContent post = openPost(start(MainActivity.class, new Intent()), Q1);
        assertEquals("ali", text(post, R.id.username));
        assertEquals("2", text(post, R.id.replies));
        // The banner becomes visible only after the post's answer arrives, so its text is read
        // after waiting.
        waitFor(() -> post.findViewById(R.id.is_vip).getVisibility() == View.VISIBLE);
        assertEquals(post.getString(R.string.please_login_replies), text(post, R.id.is_vip));
        assertTrue(replyIds(post).isEmpty());
    }

    @Test
    public void unpaidUserSeesTheSubscriptionBannerUntilTheServerMarksThemPaid() throws Exception {
        PostContent post = openPost(login("sara", "sara12345"), Q1);
        waitFor(() -> post.findViewById(R.id.is_vip).getVisibility() == View.VISIBLE);
        assertEquals("برای مشاهده پاسخ ها باید اشتراک تهیه کنید", text(post, R.id.is_vip));
        assertTrue(replyIds(post).isEmpty());
        click(post, R.id.is_vip);
        assertEquals(Payment.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
        // Starting the payment screen alone leaves the user's vip flag false.
        assertEquals(false, server.rows("users").get(1).get("vip"));

        // User 2 is marked paid on the server directly, and the screen picks this up only after a
        // refresh.
        server.setVip("2", true);
        pullToRefresh(post);
        // Replies 7 and 8 must appear in that order, and their authors are checked next.
        waitFor(() -> replyIds(post).equals(Arrays.asList("7", "8")));
        assertEquals(View.GONE, post.findViewById(R.id.is_vip).getVisibility());
        assertEquals(Arrays.asList("sara", "reza"), rows(post.findViewById(R.id.replies_recycler), R.id.username));
    }

    @Test
    public void leavingBeforeTheDetailsArriveIsSafe() {
        // The activity is created and destroyed without resuming; settle then lets the late answer
        // arrive, and any exception it raises fails the test.
        org.robolectric.Robolectric.buildActivity(PostContent.class, new Intent().putExtra("id", 4)).create().destroy();
        settle();
    }
}
