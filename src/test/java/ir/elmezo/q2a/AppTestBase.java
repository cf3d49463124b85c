package ir.elmezo.q2a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.ForumServer;

/** Starts the forum replacement server for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ForumServer server;

    @Before
    public void startServer() throws Exception {
        server = ForumServer.start(0);
        System.setProperty("q2a.base_url", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds: the server's replies arrive on other threads. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending replies arrive when nothing on the screen is expected to change. */
    public static void settle() {
        long end = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        return start(type, intent);
    }

    /** The texts of one view id in each row the list shows. */
    protected static List<String> rows(View list, int id) {
        RecyclerView recycler = (RecyclerView) list;
        int width = recycler.getWidth() > 0 ? recycler.getWidth() : 1080;
        recycler.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, width, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            texts.add(((TextView) recycler.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** The error a form field shows, or null. */
    protected static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Lets MediaStore read a picked image for real: Robolectric's own shadow hands back a blank 100x100 bitmap. */
    @org.robolectric.annotation.Implements(android.provider.MediaStore.Images.Media.class)
    public static class RealMediaStore {
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Logs in through the login screen and returns the main screen it restarts. */
    protected MainActivity login(String username, String password) {
        LoginActivity login = start(LoginActivity.class, new Intent());
        type(login, R.id.et_username, username);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        waitFor(() -> new SessionStore(login).isLoggedIn());
        return start(MainActivity.class, new Intent());
    }

    // ---- the main screen's drawer ----

    /** Taps an item of the main screen's drawer menu. */
    protected static void drawer(MainActivity main, int id) {
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the post screen ----

    /** Taps the home row of the given title and returns the post screen, its details loaded. */
    protected static PostContent openPost(MainActivity main, String title) {
        View list = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.myrecycler);
        waitFor(() -> rows(list, R.id.title).contains(title));
        ((RecyclerView) list).getChildAt(rows(list, R.id.title).indexOf(title)).performClick();
        PostContent post = next(main, PostContent.class);
        waitFor(() -> text(post, R.id.titleincontent).equals(title));
        return post;
    }

    /** The replies the post screen lists, by the id each row holds. */
    protected static List<String> replyIds(PostContent post) {
        return rows(post.findViewById(R.id.replies_recycler), R.id.reply_id);
    }

    /** The row of the post screen's reply list that holds the given reply id. */
    protected static View replyRow(PostContent post, String id) {
        return ((RecyclerView) post.findViewById(R.id.replies_recycler)).getChildAt(replyIds(post).indexOf(id));
    }

    /** Pulls the post screen down, as a swipe would. */
    protected static void pullToRefresh(PostContent post) throws Exception {
        java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(post.findViewById(R.id.mySwipe))).onRefresh();
    }

    /** Long-presses a view; Robolectric's WebView does not pass performLongClick on to its listener. */
    protected static void longPress(View view) {
        shadowOf(view).getOnLongClickListener().onLongClick(view);
    }

    /** The items of the menu dialog last shown. */
    protected static List<String> menuItems() {
        android.widget.ListView items = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) texts.add(items.getAdapter().getItem(i).toString());
        return texts;
    }

    /** Taps the menu item of that text in the menu dialog last shown. */
    protected static void pickMenuItem(Activity activity, int textId) {
        android.widget.ListView items = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView();
        items.performItemClick(null, menuItems().indexOf(activity.getString(textId)), 0);
    }

    // ---- profile and message screens ----

    /** Waits until the screen shows a fragment of that type, its view made, and returns it. */
    protected static <T extends androidx.fragment.app.Fragment> T fragment(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        waitFor(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return type.cast(a.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** The text of one view of a fragment. */
    protected static String text(androidx.fragment.app.Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
