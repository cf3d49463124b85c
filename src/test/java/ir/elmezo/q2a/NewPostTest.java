/*
 * Tests the new post screen opened from the fab after login: categories loaded into its spinner,
 * sending a post and seeing it first on the home list and in the post screen, field checks,
 * picking and cropping an image that is uploaded and inserted into the text, shrinking of large
 * uploads, failed uploads in a reply and a reply edit, and dictation. Native graphics mode and the
 * RealMediaStore shadow let real bitmaps be written, read and cropped, so uploaded sizes can be
 * measured. attach drives the whole pick, crop and return flow through Robolectric's shadows, and
 * uploaded fetches the stored file back from the server.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** A new post from the fab, an image into it, dictation; its checks and the upload shrinking. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestBase.RealMediaStore.class)
public class NewPostTest extends AppTestBase {
    static final String TITLE = "بهترین روش یادگیری زبان برنامه نویسی جاوا";
    static final String CONTENT = "از کجا شروع کنم؟\nچه کتاب هایی خوب هستند؟\nکجا تمرین کنم؟";
    static final String TAGS = "جاوا، برنامه نویسی";

    private NewPostActivity openNewPost() {
        MainActivity main = login("ali", "ali12345");
        // Clears intents started during login so next finds the one the fab starts.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.fab);
        NewPostActivity post = next(main, NewPostActivity.class);
        Spinner spinner = post.findViewById(R.id.spinner);
        // The spinner gets its adapter only once the categories arrive from the server.
        waitFor(() -> spinner.getAdapter() != null);
        return post;
    }

    private static void fill(NewPostActivity post, String title, String content, String tags) {
        for (int id : new int[] {R.id.new_post_title, R.id.new_post_content, R.id.new_post_tags}) {
            // Each of the three fields gets its matching value before the send button is tapped.
            type(post, id, id == R.id.new_post_title ? title : id == R.id.new_post_content ? content : tags);
        }
        click(post, R.id.btn_new_post);
    }


    private static void attach(NewPostActivity post, Bitmap bitmap) throws Exception {
        attach(post, R.id.attachimage, bitmap);
    }

    /** Taps that attach button, picks a file holding the bitmap, crops it for real and hands the crop back. */
    private static void attach(Activity post, int button, Bitmap bitmap) throws Exception {
        click(post, button);
        // Confirming the dialog the attach button shows is what starts the file pick request.
        latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The bitmap is written as a full-quality PNG into the cache directory and its file URI is
        // returned as the pick result.
        File file = new File(post.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        IntentForResult cropRequest = shadowOf(post).getNextStartedActivityForResult();
        // The screen then asks the cropper for a result with request code 203; the crop activity
        // is built from that intent, cropped by its own button, and its result intent is handed
        // back.
        assertEquals(203, cropRequest.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        click(crop, CropImageActivity.CROP_BUTTON_ID);
        shadowOf(post).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    }

    private Bitmap uploaded(int index) throws Exception {
        Map<String, Object> row = server.rows("images").get(index);
        // The image is downloaded from the server's uploads path by the name in its row;
        // bytes.length / 1024 counts whole kilobytes, so 512000 bytes pass as 500 while 513024
        // give 501 and fail.
        try (InputStream in = new URL(server.baseUrl() + "uploads/" + row.get("name")).openStream()) {
            byte[] bytes = in.readAllBytes();
            assertTrue(bytes.length / 1024 <= 500);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    @Test
    public void fabOpensNewPostWhoseCategoriesComeFromTheServerAndThePostIsSent() {
        NewPostActivity post = openNewPost();
        Spinner spinner = post.findViewById(R.id.spinner);
        // Four entries, one per category the server holds, in the server's order.
        assertEquals(4, spinner.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(server.rows("categories").get(i).get("title"), spinner.getAdapter().getItem(i));
        }
        // Position 1 is the second category, and the stored post then carries catid 2.
        spinner.setSelection(1);
        // settle lets the selection's handling run before the form is sent.
        settle();
        fill(post, TITLE, CONTENT, TAGS);
        waitFor(() -> latestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) latestDialog()).getAlertType() == SweetAlertDialog.SUCCESS_TYPE);
        assertEquals("پرسش شما ثبت شد", ((SweetAlertDialog) latestDialog()).getContentText());
        Map<String, Object> held = server.rows("posts").stream().filter(p -> TITLE.equals(p.get("title"))).findFirst().get();
        // Line breaks are stored as br tags; trailing br tags on the stored copy are stripped
        // before comparing.
        String lines = CONTENT.replace("\n", "<br>");
        assertEquals(lines, ((String) held.get("content")).replaceAll("(<br>)+$", ""));
        assertEquals(TAGS, held.get("tags"));
        assertEquals(2, held.get("catid"));
        assertEquals(1, held.get("userid"));
        latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        MainActivity main = next(post, MainActivity.class);
        assertTrue(post.isFinishing());
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The home list grows from six to seven posts, with the new post first.
        waitFor(() -> home.getView() != null && rows(home.getView().findViewById(R.id.myrecycler), R.id.title).size() == 7);
        assertEquals(TITLE, rows(home.getView().findViewById(R.id.myrecycler), R.id.title).get(0));
        WebView shown = openPost(main, TITLE).findViewById(R.id.postcontent);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("<body>" + lines));
    }

    @Test
    public void eachFieldCheckHoldsThePostBack() {
        NewPostActivity post = openNewPost();
        fill(post, "عنوان کوتاه", CONTENT, TAGS);
        assertEquals(post.getString(R.string.error_newpost_title), error(post, R.id.new_post_title));
        // A 71-character title trips the too-long error, while the title constant passes both
        // length checks.
        char[] longTitle = new char[71];
        Arrays.fill(longTitle, 'ب');
        fill(post, new String(longTitle), CONTENT, TAGS);
        assertEquals(post.getString(R.string.error_newpost_title_big), error(post, R.id.new_post_title));
        fill(post, TITLE, "", TAGS);
        assertEquals(post.getString(R.string.error_newpost_content), error(post, R.id.new_post_content));
        // A single tag is refused; two tags, as in TAGS, pass.
        fill(post, TITLE, CONTENT, "جاوا");
        assertEquals(post.getString(R.string.error_newpost_tags), error(post, R.id.new_post_tags));
        settle();
        // Still six posts, so none of the refused forms was stored.
        assertEquals(6, server.rows("posts").size());
    }

    @Test
    public void pickedImageIsCroppedUploadedAndInsertedIntoTheText() throws Exception {
        NewPostActivity post = openNewPost();
        type(post, R.id.new_post_content, CONTENT);
        Bitmap picked = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xff3366cc);
        attach(post, picked);
        waitFor(() -> server.rows("images").size() == 1);
        String url = server.baseUrl() + "uploads/" + server.rows("images").get(0).get("name");
        EditText content = post.findViewById(R.id.new_post_content);
        // The content's HTML must gain an img tag pointing at the uploaded file, while the typed
        // text stays at the start.
        waitFor(() -> Html.toHtml(content.getText()).contains("<img src=\"" + url + "\">"));
        assertTrue(content.getText().toString().startsWith(CONTENT));
        // A 300-wide picture is under the 800 limit, so it keeps its width.
        assertEquals(300, uploaded(0).getWidth());
    }

    @Test
    public void uploadsAreShrunkToAtMost800WideAndUnder500Kb() throws Exception {
        NewPostActivity post = openNewPost();
        // 1600 by 1200 is halved to 800 by 600, keeping the 4:3 shape; the 700 by 500 picture
        // below is already narrower than 800 and is kept as is.
        attach(post, noise(1600, 1200));
        waitFor(() -> server.rows("images").size() == 1);
        Bitmap wide = uploaded(0);
        assertEquals(800, wide.getWidth());
        assertEquals(600, wide.getHeight());
        attach(post, noise(700, 500));
        waitFor(() -> server.rows("images").size() == 2);
        Bitmap narrow = uploaded(1);
        assertEquals(700, narrow.getWidth());
        assertEquals(500, narrow.getHeight());
    }

    @Test
    public void aFailedUploadIntoAReplyOrAReplyEditClearsTheSpinnerAndSaysSo() throws Exception {
        // sara opens that post and settle lets it finish loading before the upload is made to
        // fail.
        PostContent post = openPost(login("sara", "sara12345"), ReplyTest.Q4);
        settle();
        server.failNext("/api/upload", 500);
        attach(post, R.id.attachimageReply, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        // A failed upload must show the upload-problem toast and leave no dialog showing; the
        // reply edit screen below is held to the same rule, and no image row is stored.
        waitFor(() -> post.getString(R.string.problem_upload_img).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(latestDialog().isShowing());
        ShadowToast.reset();
        // The edit screen opens for reply 7 and is used only once its text holds that reply's
        // text.
        Reply_edit edit = start(Reply_edit.class, new Intent().putExtra("reply_id", "7"));
        waitFor(() -> text(edit, R.id.reply_content).trim().equals(ReplyMenuTest.R7_TEXT));
        server.failNext("/api/upload", 500);
        attach(edit, R.id.attachimage, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        waitFor(() -> edit.getString(R.string.problem_upload_img).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(latestDialog().isShowing());
        assertEquals(0, server.rows("images").size());
    }

    /** Random pixels, so even the 800 wide JPEG at full quality is over 500 KB. */
    private static Bitmap noise(int width, int height) {
        // A fixed seed gives the same pixels on every run; each pixel gets full alpha and a random
        // 24-bit colour.
        Random random = new Random(7);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static void speak(Activity screen, String said) {
        click(screen, R.id.speakButton);
        IntentForResult speech = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // The recognizer's results put the spoken text first, followed by one more candidate; only
        // the first appears in the checked text.
        ArrayList<String> results = new ArrayList<>(List.of(said, "جاوا"));
        shadowOf(screen).receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
    }

    @Test
    public void dictationIsAppendedToTheText() {
        NewPostActivity post = openNewPost();
        type(post, R.id.new_post_content, "سلام");
        speak(post, "جاوا را چطور یاد بگیرم");
        // In a new post the dictated text follows an empty line, so two line breaks separate it;
        // trim drops surrounding whitespace before comparing.
        assertEquals("سلام\n\nجاوا را چطور یاد بگیرم", text(post, R.id.new_post_content).trim());
        // a private message takes the plain-text path: the result goes on a new line
        NewMessage message = start(NewMessage.class, new Intent().putExtra("fromuserid", 2)
                .putExtra("username", "sara").putExtra("img", ""));
        type(message, R.id.new_message_content, "سلام");
        speak(message, "خوبی؟");
        assertEquals("سلام\nخوبی؟", text(message, R.id.new_message_content));
    }
}
