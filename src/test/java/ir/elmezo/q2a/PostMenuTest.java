/*
 * Checks the long-press menu on a post's content, and the post edit screen, against the test
 * server. The owner sees copy, edit, delete and share in that order, while a visitor or another
 * user sees only copy and share. A post whose details failed to load shows no menu. The owner's
 * path copies, shares through a chooser, edits title and tags, then deletes; the first delete hits
 * a server failure, the second succeeds. The edit checks reject a short title, tags and content
 * without saving anything.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The post menu (copy, share; owner: edit, delete), owner-only items, the post-edit checks. */
public class PostMenuTest extends AppTestBase {
    /**
     * Content of seeded post 4; it is compared trimmed, so whitespace around the copied or shared
     * text does not matter.
     */
    static final String Q4_TEXT = "وقتی گوشی می خرم به کدام بیشتر توجه کنم؟";
    static final String NEW_TITLE = "تفاوت رم و حافظه داخلی گوشی چیست؟";

    @Test
    public void ownerCopiesSharesEditsAndDeletesTheirPost() {
        PostContent post = openPost(login("ali", "ali12345"), ReplyTest.Q4);
        longPress(post.findViewById(R.id.postcontent));
        // The menu order is checked exactly, with the owner items sitting between copy and share.
        assertEquals(Arrays.asList("کپی", "ویرایش", "حذف", "اشتراک گذاری"), menuItems());
        pickMenuItem(post, R.string.copy);
        ClipboardManager clipboard = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Q4_TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
        longPress(post.findViewById(R.id.postcontent));
        pickMenuItem(post, R.string.Share_text);
        // Share goes out as a chooser whose wrapped intent carries the text, so the inner intent
        // is unwrapped to read it.
        Intent chooser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Q4_TEXT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).trim());

        longPress(post.findViewById(R.id.postcontent));
        pickMenuItem(post, R.string.Edit);
        Post_edit edit = next(post, Post_edit.class);
        // The edit screen fills its fields from the server, so typing starts only once the current
        // title is shown.
        waitFor(() -> text(edit, R.id.edit_post_title).equals(ReplyTest.Q4));
        type(edit, R.id.edit_post_title, NEW_TITLE);
        type(edit, R.id.edit_post_tags, "رم حافظه داخلی");
        click(edit, R.id.btn_edit_post);
        // Server rows are read only after the edit screen has finished.
        waitFor(edit::isFinishing);
        assertEquals(NEW_TITLE, post4().get("title"));
        assertEquals("رم حافظه داخلی", post4().get("tags"));
        // After saving, the post opens again and must show the new title once reloaded.
        PostContent reopened = next(edit, PostContent.class);
        waitFor(() -> text(reopened, R.id.titleincontent).equals(NEW_TITLE));

        // Settling first lets earlier requests finish before a failure is armed for the delete
        // endpoint.
        settle();
        server.failNext("/api/deletepost", 500);
        longPress(reopened.findViewById(R.id.postcontent));
        pickMenuItem(reopened, R.string.Delete);
        latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> reopened.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // A failed delete must close the confirmation dialog, so a second attempt can be made from
        // the menu.
        assertFalse(latestDialog().isShowing());
        longPress(reopened.findViewById(R.id.postcontent));
        pickMenuItem(reopened, R.string.Delete);
        latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Success is recognised by the follow-up dialog's text; only then is the row checked to be
        // gone from the server.
        waitFor(() -> latestDialog() instanceof SweetAlertDialog
                && "پست حذف شد".equals(((SweetAlertDialog) latestDialog()).getContentText()));
        assertEquals(null, post4());
        // Confirming the success dialog must return to the main screen.
        latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        next(reopened, MainActivity.class);
    }

    @Test
    public void onlyTheOwnerIsOfferedEditAndDelete() {
        List<String> readerItems = Arrays.asList("کپی", "اشتراک گذاری");
        PostContent asGuest = openPost(start(MainActivity.class, new Intent()), ReplyTest.Q4);
        longPress(asGuest.findViewById(R.id.postcontent));
        assertEquals(readerItems, menuItems());
        PostContent asOther = openPost(login("sara", "sara12345"), ReplyTest.Q4);
        longPress(asOther.findViewById(R.id.postcontent));
        assertEquals(readerItems, menuItems());
    }

    @Test
    public void longPressOnAPostWhoseDetailsFailedToLoadShowsNoMenu() {
        // The details request fails, so the screen has no post data, and a long press must open no
        // menu dialog.
        server.failNext("/api/post", 500);
        PostContent post = start(PostContent.class, new Intent().putExtra("id", 4));
        settle();
        longPress(post.findViewById(R.id.postcontent));
        assertFalse(latestDialog() instanceof androidx.appcompat.app.AlertDialog);
    }

    @Test
    public void postEditRefusesAShortTitleContentOrTags() {
        Post_edit edit = start(Post_edit.class, new Intent().putExtra("post_id", "4"));
        waitFor(() -> text(edit, R.id.edit_post_title).equals(ReplyTest.Q4));
        type(edit, R.id.edit_post_title, "حافظه گوشی؟"); // 11 characters
        click(edit, R.id.btn_edit_post);
        // An 11-character title is refused with the title error on the title field.
        assertEquals(edit.getString(R.string.error_newpost_title), error(edit, R.id.edit_post_title));
        type(edit, R.id.edit_post_title, ReplyTest.Q4); // the seeded tags "رم حافظه" are too short
        click(edit, R.id.btn_edit_post);
        // With a valid title, the seeded tags are refused next, with the error placed on the tags
        // field.
        assertEquals(edit.getString(R.string.error_newpost_tags), error(edit, R.id.edit_post_tags));
        type(edit, R.id.edit_post_tags, "رم حافظه داخلی");
        type(edit, R.id.edit_post_content, "متن کوتاهی."); // 11 characters
        click(edit, R.id.btn_edit_post);
        assertEquals(edit.getString(R.string.error_newpost_content), error(edit, R.id.edit_post_content));
        // After three refusals the screen is still open and the stored tags are unchanged, so
        // nothing was saved.
        settle();
        assertFalse(edit.isFinishing());
        assertEquals("رم حافظه", post4().get("tags"));
    }


    /**
     * Looks up post 4 among the server's rows, or returns null once it has been deleted.
     */
    private Map<String, Object> post4() {
        return server.rows("posts").stream().filter(r -> r.get("id").equals(4)).findFirst().orElse(null);
    }
}
