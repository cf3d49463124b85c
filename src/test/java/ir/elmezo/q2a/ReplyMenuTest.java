/*
 * Drives the reply context menu on a post screen while logged in as sara, and reads the inherited
 * server's replies table to confirm that each action took effect. The first method goes through
 * copy, share, edit and delete on reply 7 in order, following each screen the app opens next. The
 * other methods check the menu offered on someone else's reply, the 20-character minimum in
 * Reply_edit, and how Reply_edit reacts to a server error.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/** The reply menu (copy, share; owner: edit, delete), owner-only items, the reply-edit check. */
public class ReplyMenuTest extends AppTestBase {
    /**
     * Reply 7's stored text, compared after trimming or after stripping its <p> tags.
     */
    static final String R7_TEXT = "از Spinner استفاده کنید و داده ها را با یک ArrayAdapter به آن بدهید.";
    /**
     * Has two line breaks, so the stored form can be checked for <br>.
     */
    static final String NEW_TEXT = "برای لیست بازشونده\nاز Spinner و ArrayAdapter\nکمک بگیرید.";

    @Test
    public void ownerCopiesSharesEditsAndDeletesTheirReply() {
        server.setVip("2", true); // only so that sara is shown the replies
        PostContent post = openPost(login("sara", "sara12345"), PostReadTest.Q1);
        waitFor(() -> replyIds(post).contains("7"));
        longPress(replyRow(post, "7").findViewById(R.id.replycontent));
        // The owner's menu, in display order: copy, edit, delete, share.
        assertEquals(Arrays.asList("کپی", "ویرایش", "حذف", "اشتراک گذاری"), menuItems());
        pickMenuItem(post, R.string.copy);
        ClipboardManager clipboard = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text is trimmed first, so only whitespace around the reply may differ.
        assertEquals(R7_TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
        // Picking an item closes the context menu, so it is opened again before each action.
        longPress(replyRow(post, "7").findViewById(R.id.replycontent));
        pickMenuItem(post, R.string.Share_text);
        Intent chooser = shadowOf(post).getNextStartedActivity();
        // Sharing starts a chooser; the plain-text intent inside its EXTRA_INTENT carries the
        // reply text.
        assertEquals(R7_TEXT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).trim());

        longPress(replyRow(post, "7").findViewById(R.id.replycontent));
        pickMenuItem(post, R.string.Edit);
        Reply_edit edit = next(post, Reply_edit.class);
        // Reply_edit loads the current text from the server; typing starts only once that text is
        // in the field.
        waitFor(() -> text(edit, R.id.reply_content).trim().equals(R7_TEXT));
        type(edit, R.id.reply_content, NEW_TEXT);
        click(edit, R.id.btn_edit_post);
        waitFor(edit::isFinishing);
        // Each newline is stored as <br>, and any run of <br> at the end is dropped before
        // comparing, so NEW_TEXT's two breaks give exactly two <br>.
        assertEquals(NEW_TEXT.replace("\n", "<br>"), reply(7).get("content").toString().replaceAll("(<br>)+$", ""));
        // A saved edit finishes Reply_edit and opens a fresh PostContent on the same post.
        PostContent reopened = next(edit, PostContent.class);
        waitFor(() -> text(reopened, R.id.titleincontent).equals(PostReadTest.Q1) && replyIds(reopened).contains("7"));

        longPress(replyRow(reopened, "7").findViewById(R.id.replycontent));
        pickMenuItem(reopened, R.string.Delete);
        // Delete asks for confirmation in a SweetAlert dialog, and nothing is removed until its
        // confirm button is pressed.
        latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(reopened::isFinishing);
        assertEquals(null, reply(7));
        PostContent after = next(reopened, PostContent.class);
        // After deletion the post screen reopens, listing only reply 8.
        waitFor(() -> replyIds(after).equals(Arrays.asList("8")));
    }

    @Test
    public void onlyTheOwnerIsOfferedEditAndDeleteOfAReply() {
        server.setVip("2", true);
        PostContent post = openPost(login("sara", "sara12345"), PostReadTest.Q1);
        waitFor(() -> replyIds(post).contains("8"));
        longPress(replyRow(post, "8").findViewById(R.id.replycontent));
        // Reply 8 belongs to someone else, so only copy and share are offered.
        assertEquals(Arrays.asList("کپی", "اشتراک گذاری"), menuItems());
    }

    @Test
    public void replyEditRefusesUnder20Characters() {
        Reply_edit edit = start(Reply_edit.class, new Intent().putExtra("reply_id", "7"));
        waitFor(() -> text(edit, R.id.reply_content).trim().equals(R7_TEXT));
        type(edit, R.id.reply_content, "رم با خاموشی پاک شد"); // 19 characters
        click(edit, R.id.btn_edit_post);
        assertEquals(edit.getString(R.string.error_newpost_content),
                String.valueOf(((EditText) edit.findViewById(R.id.reply_content)).getError()));
        // Pending work is allowed to finish, so the checks below would see any request the refused
        // edit had sent.
        settle();
        assertFalse(edit.isFinishing());
        assertEquals(R7_TEXT, reply(7).get("content").toString().replaceAll("</?p>", ""));
    }

    @Test
    public void aReplyEditTheServerFailsOnClearsTheSpinnerAndSaysSo() {
        login("sara", "sara12345");
        Reply_edit edit = start(Reply_edit.class, new Intent().putExtra("reply_id", "7"));
        waitFor(() -> text(edit, R.id.reply_content).trim().equals(R7_TEXT));
        // Makes the next call to this path answer with status 500.
        server.failNext("/api/editreply", 500);
        type(edit, R.id.reply_content, NEW_TEXT);
        click(edit, R.id.btn_edit_post);
        waitFor(() -> edit.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog is closed, the screen stays open and the stored reply keeps its old
        // text.
        assertFalse(latestDialog().isShowing());
        assertFalse(edit.isFinishing());
        assertEquals(R7_TEXT, reply(7).get("content").toString().replaceAll("</?p>", ""));
    }

    /**
     * Matches the id with a boxed int, so only rows whose id is an Integer can match; returns null
     * when none does.
     */
    private Map<String, Object> reply(int id) {
        return server.rows("replies").stream().filter(r -> r.get("id").equals(id)).findFirst().orElse(null);
    }
}
