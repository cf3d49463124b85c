/*
 * Covers the profile screen's info, posts and replies tabs, and changing the avatar on one's own
 * profile, against the test server. Profiles are opened from a post's avatar or by intent extras,
 * then the info counters and the lists of both tabs are read. Other tests destroy the screen, or
 * remove the info fragment, while the server lock holds back answers, and pass if nothing fails
 * afterwards. The avatar tests feed a noisy picture through the picker and cropper result intents,
 * wait until the server stores it, then decode the served bytes to check its size.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import api.ApiClient;
import api.ApiService;
import app.fragments.UserPostsFragment;
import app.fragments.UserRepliesFragment;

/** A profile's info, posts and replies tabs; one's own avatar changed; the avatar shrinking rule. */
public class ProfileTest extends AppTestBase {
    @Test
    public void avatarOfAPostOpensItsAuthorsProfileWithInfoPostsAndReplies() {
        MainActivity main = start(MainActivity.class, new Intent());
        View list = fragment(main, app.fragments.UpdatedFragment.class).getView().findViewById(R.id.myrecycler);
        waitFor(() -> rows(list, R.id.title).size() == 6);
        ((RecyclerView) list).getChildAt(0).findViewById(R.id.img).performClick();
        UserPage page = next(main, UserPage.class);
        assertEquals("reza", text(page, R.id.username));
        UserInfoFragment info = fragment(page, UserInfoFragment.class);
        waitFor(() -> text(info, R.id.userinfousername).equals("reza"));
        // The info counters are compared in view order: qposts, aposts, points, upvotes,
        // downvoteds.
        assertEquals(Arrays.asList("2", "2", "7", "1", "1"), Arrays.asList(text(info, R.id.qposts), text(info, R.id.aposts),
                text(info, R.id.points), text(info, R.id.upvotes), text(info, R.id.downvoteds)));
        // On someone else's profile the message, avatar-change and subscription controls are all
        // hidden.
        for (int id : new int[] {R.id.btn_send_pv_message, R.id.btn_changeavatar, R.id.isvip}) {
            assertEquals(View.GONE, info.getView().findViewById(id).getVisibility());
        }
        TabLayout tabs = page.findViewById(R.id.tab_layoutprofile);
        // Tab 1 holds posts and tab 2 replies; each fragment's list is read only after its tab is
        // selected.
        tabs.getTabAt(1).select();
        View posts = fragment(page, UserPostsFragment.class).getView().findViewById(R.id.myrecycler);
        waitFor(() -> rows(posts, R.id.title).equals(Arrays.asList(
                "کدام مرورگر برای حفظ حریم خصوصی بهتر است؟", "چرا باتری گوشی من خیلی زود خالی می شود؟")));
        tabs.getTabAt(2).select();
        View replies = fragment(page, UserRepliesFragment.class).getView().findViewById(R.id.myrecycler);
        waitFor(() -> rows(replies, R.id.title).equals(Arrays.asList(
                "چگونه در اندروید یک لیست بازشونده بسازیم؟", "آیا نصب برنامه از منابع ناشناس امن است؟")));
    }

    @Test
    public void aRepliesPageOfTheWrongShapeShowsAnErrorToastAndAPostsPageAfterTheScreenIsGoneIsDropped() {
        ActivityController<UserPage> screen = Robolectric.buildActivity(UserPage.class,
                new Intent().putExtra("userid", 3).putExtra("username", "reza")).setup();
        UserPage page = screen.get();
        waitFor(() -> text(fragment(page, UserInfoFragment.class), R.id.userinfousername).equals("reza"));
        ((TabLayout) page.findViewById(R.id.tab_layoutprofile)).getTabAt(2).select();
        View replies = fragment(page, UserRepliesFragment.class).getView();
        waitFor(() -> rows(replies.findViewById(R.id.myrecycler), R.id.title).size() == 2);
        // A 200 failure gives the next replies page a body of the wrong shape, which must show the
        // error toast.
        server.failNext("/api/userreplies", 200);
        replies.findViewById(R.id.btnnext).performClick();
        waitFor(() -> page.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        View posts = fragment(page, UserPostsFragment.class).getView();
        waitFor(() -> rows(posts.findViewById(R.id.myrecycler), R.id.title).size() == 2);
        synchronized (server) { // the server answers only once the test lets go of it
            posts.findViewById(R.id.btnnext).performClick();
            // The screen is destroyed while the posts page answer is held; settle then delivers
            // it, and any exception fails the test.
            screen.pause().stop().destroy();
        }
        settle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = RealMediaStore.class)
    public void ownProfileChangesTheAvatarShowsTheSubscriptionAndOpensTheAvatarFullScreen() throws Exception {
        MainActivity main = login("sara", "sara12345");
        drawer(main, R.id.nav_myprofile);
        UserPage page = next(main, UserPage.class);
        UserInfoFragment info = fragment(page, UserInfoFragment.class);
        // The unpaid text appears once the profile loads, and the message button is hidden on
        // one's own profile too.
        waitFor(() -> text(info, R.id.isvip).equals("شما اشتراک ویژه ندارید.برای خرید اشتراک کلیک کنید"));
        assertEquals(View.GONE, info.getView().findViewById(R.id.btn_send_pv_message).getVisibility());
        // The user is marked paid before the upload, so the info shown after the change must carry
        // the paid text.
        server.setVip("2", true);
        Map<String, Object> sara = changeAvatar(page, info, 1600, 1200);
        waitFor(() -> "تصویر پروفایل تغییر کرد".equals(ShadowToast.getTextOfLatestToast())); // the server holds it before the app hears back
        waitFor(() -> text(info, R.id.isvip).startsWith("شما اشتراک ویژه دارید"));
        byte[] stored = stored(sara);
        Bitmap avatar = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // A 1600 x 1200 pick is stored as 512 x 512, and its size in whole kilobytes, by integer
        // division, must not exceed 500.
        assertEquals(512, avatar.getWidth());
        assertEquals(512, avatar.getHeight());
        assertTrue(stored.length / 1024 <= 500);
        // The uploads path joined with the stored file name is the URL the session keeps and the
        // full-screen view receives.
        String url = server.baseUrl() + "uploads/" + sara.get("img");
        assertEquals(url, new SessionStore(page).getImg());
        info.getView().findViewById(R.id.userinfoimg).performClick();
        assertEquals(url, next(page, FullScreen.class).getIntent().getStringExtra("image_url"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = RealMediaStore.class)
    public void anAvatarNarrowerThan512KeepsItsSizeUnder500KB() throws Exception {
        login("sara", "sara12345");
        Intent own = new Intent().putExtra("userid", 2).putExtra("username", "sara");
        UserPage page = start(UserPage.class, own);
        UserInfoFragment info = fragment(page, UserInfoFragment.class);
        waitFor(() -> text(info, R.id.userinfousername).equals("sara"));
        // A 480 x 480 pick is narrower than 512, so it is stored at its own size rather than
        // scaled.
        byte[] stored = stored(changeAvatar(page, info, 480, 480));
        Bitmap avatar = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(480, avatar.getWidth());
        assertEquals(480, avatar.getHeight());
        assertTrue(stored.length / 1024 <= 500);
    }

    @Test
    public void eachProfileOpensItsOwnAvatarAfterAnotherProfileLoaded() throws Exception {
        login("sara", "sara12345");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0};
        // sara gets an avatar, reza has none
        ApiClient.getClient().create(ApiService.class).uploadImage(MultipartBody.Part.createFormData("imgu", "a.png",
                RequestBody.create(null, png)), RequestBody.create(null, "2"),
                RequestBody.create(null, (String) server.rows("users").get(1).get("token"))).execute();
        // The first profile loads with an avatar before a second profile without one; tapping the
        // first's image must still open its own avatar URL.
        UserPage first = start(UserPage.class, new Intent().putExtra("userid", 2).putExtra("username", "sara"));
        UserInfoFragment info = fragment(first, UserInfoFragment.class);
        waitFor(() -> text(info, R.id.userinfousername).equals("sara"));
        UserPage second = start(UserPage.class, new Intent().putExtra("userid", 3).putExtra("username", "reza"));
        UserInfoFragment other = fragment(second, UserInfoFragment.class);
        waitFor(() -> text(other, R.id.userinfousername).equals("reza"));
        info.getView().findViewById(R.id.userinfoimg).performClick();
        assertEquals(server.baseUrl() + "uploads/" + server.rows("users").get(1).get("img"),
                next(first, FullScreen.class).getIntent().getStringExtra("image_url"));
    }

    @Test
    public void aProfileAnswerAfterTheProfileIsGoneIsIgnored() {
        synchronized (server) { // the server answers only once the profile is gone
            UserPage page = start(UserPage.class, new Intent().putExtra("userid", 3).putExtra("username", "reza"));
            // commitNow removes the info fragment synchronously while its request is still held.
            page.getSupportFragmentManager().beginTransaction().remove(fragment(page, UserInfoFragment.class)).commitNow();
        }
        // Settle lets the held answer arrive for the removed fragment, and any exception fails the
        // test.
        settle();
    }

    /** Picks a noisy w x h picture, crops it and waits until the server holds it as sara's avatar. */
    private Map<String, Object> changeAvatar(UserPage page, UserInfoFragment info, int w, int h) throws Exception {
        // The change button asks for confirmation first, and confirming launches the picker for a
        // result.
        info.getView().findViewById(R.id.btn_changeavatar).performClick();
        latestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        int[] pixels = new int[w * h];
        // Random opaque pixels compress poorly, so the 500 KB limit is tested on a large input;
        // seed 1 makes every run use the same picture.
        Random random = new Random(1);
        // 0xFF000000 sets full alpha, and the random value fills the 24 colour bits.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        File file = new File(page.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the file URI as the picker's result makes the page start the cropper next.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        IntentForResult cropIntent = shadowOf(page).getNextStartedActivityForResult();
        // The cropper runs as its own activity built from the captured intent, and its crop button
        // produces the result intent fed back to the page.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent.intent).setup().get();
        crop.findViewById(CropImageActivity.CROP_BUTTON_ID).performClick();
        shadowOf(page).receiveResult(cropIntent.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // The user's img column stays empty until the upload is stored, so a non-empty value marks
        // completion.
        waitFor(() -> !server.rows("users").get(1).get("img").equals(""));
        return server.rows("users").get(1);
    }

    /** The bytes the server serves for that user's avatar. */
    private byte[] stored(Map<String, Object> user) throws Exception {
        // Fetches the file over HTTP from the uploads path, the same bytes a client downloading
        // the avatar would get.
        try (InputStream in = new URL(server.baseUrl() + "uploads/" + user.get("img")).openStream()) {
            return in.readAllBytes();
        }
    }
}
