/*
 * Sends replies from sara on the post titled Q4 and checks both the input rule and the stored
 * result. The first method is refused below 20 characters, then posts a three-line reply, checks
 * the new server row, and reopens the post to see the reply rendered with its breaks. The second
 * method makes the server fail and checks that nothing is stored.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Replying to a post: a reply under 20 characters is refused; a valid one is held by the server and listed, its lines kept. */
public class ReplyTest extends AppTestBase {
    /**
     * Title of the post being answered; it starts with no listed reply.
     */
    static final String Q4 = "تفاوت حافظه رم و حافظه داخلی گوشی در چیست؟";

    @Test
    public void replyIsCheckedSentAndListed() {
        PostContent post = openPost(login("sara", "sara12345"), Q4);
        type(post, R.id.new_reply_content, "رم با خاموشی پاک شد"); // 19 characters
        click(post, R.id.btn_new_reply);
        // The 19-character reply is refused in the field itself, with error_reply_required.
        assertEquals(post.getString(R.string.error_reply_required),
                ((EditText) post.findViewById(R.id.new_reply_content)).getError().toString());
        settle();
        // Six rows means the refused reply never reached the server.
        assertEquals(6, server.rows("replies").size());

        String typed = "رم با\nخاموشی\nپاک شود"; // 20 characters on three lines
        type(post, R.id.new_reply_content, typed);
        click(post, R.id.btn_new_reply);
        waitFor(() -> latestDialog() instanceof SweetAlertDialog && latestDialog().isShowing());
        assertEquals("پاسخ شما ثبت شد", ((SweetAlertDialog) latestDialog()).getContentText());
        // Index 6 is the seventh row, the one this reply added.
        Map<String, Object> reply = server.rows("replies").get(6);
        // It is attached to post 4, under sara's user id 2.
        assertEquals(4, reply.get("parent"));
        assertEquals(2, reply.get("userid"));
        String lines = typed.replace("\n", "<br>");
        // Only the start is compared, so anything stored after the <br>-joined lines is ignored.
        assertTrue(reply.get("content").toString().startsWith(lines));

        // Confirming the success dialog leaves the post screen and returns to MainActivity.
        latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        MainActivity main = next(post, MainActivity.class);
        server.setVip("2", true);
        PostContent again = openPost(main, Q4);
        // The new reply is the only one listed for Q4.
        waitFor(() -> replyIds(again).equals(java.util.Arrays.asList(String.valueOf(reply.get("id")))));
        assertEquals("sara", rows(again.findViewById(R.id.replies_recycler), R.id.username).get(0));
        WebView shown = replyRow(again, String.valueOf(reply.get("id"))).findViewById(R.id.replycontent);
        // The reply's WebView is loaded with HTML whose body begins with the <br> form of the
        // typed lines.
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("<body>" + lines));
    }

    @Test
    public void aReplyTheServerFailsOnClearsTheSpinnerAndSaysSo() {
        PostContent post = openPost(login("sara", "sara12345"), Q4);
        settle();
        // The next reply call answers 500, so the app must show unknown_error and close its
        // progress dialog.
        server.failNext("/api/reply", 500);
        type(post, R.id.new_reply_content, "رم با\nخاموشی\nپاک شود");
        click(post, R.id.btn_new_reply);
        waitFor(() -> post.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(latestDialog().isShowing());
        assertEquals(6, server.rows("replies").size());
    }
}
