/*
 * Checks the main screen as it first starts: its drawer, toolbar and fab, the updated list filled
 * from the server, the screen name given to the application's tracker, the one-time welcome
 * dialog, a section switch made before the server answers, and that a recreate keeps the open
 * section and back stack. Lists are compared with the server's six posts once they appear.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.fragments.AllPostsFragment;
import app.fragments.TrackerApplication;
import app.fragments.UpdatedFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** The home screen with its drawer, toolbar, fab and the updated list; the welcome dialog. */
public class HomeTest extends AppTestBase {
    @Test
    public void startShowsDrawerToolbarFabAndTheUpdatedList() {
        MainActivity main = start(MainActivity.class, new Intent());
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertNotNull(main.findViewById(R.id.toolbar));
        assertNotNull(main.findViewById(R.id.fab));
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(home instanceof UpdatedFragment);
        // The fragment's list can be absent on the first passes, so the condition checks for it
        // before counting its rows.
        waitFor(() -> home.getView().findViewById(R.id.myrecycler) != null
                && rows(home.getView().findViewById(R.id.myrecycler), R.id.title).size() == 6);
        assertEquals("کدام مرورگر برای حفظ حریم خصوصی بهتر است؟",
                rows(home.getView().findViewById(R.id.myrecycler), R.id.title).get(0));
        assertEquals("MainActivity", ((TrackerApplication) main.getApplication()).getTracker().screen);
    }

    @Test
    public void theHomeListLeftBeforeItsAnswerComesDropsTheAnswer() {
        MainActivity main;
        // Starting and switching to all posts both happen while the server is held, so the home
        // list's request is still pending when its fragment is replaced; the all-posts list must
        // still fill with its six rows afterwards.
        synchronized (server) { // the server answers only once the test lets go of it
            main = start(MainActivity.class, new Intent());
            drawer(main, R.id.nav_all_posts);
        }
        Fragment all = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> rows(all.getView().findViewById(R.id.myrecycler), R.id.title).size() == 6);
    }

    @Test
    public void welcomeDialogShowsOnTheFirstStartOnly() {
        start(MainActivity.class, new Intent());
        assertEquals(1, welcomes());
        SweetAlertDialog welcome = (SweetAlertDialog) ShadowDialog.getShownDialogs().get(0);
        welcome.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // The looper clock is advanced by a second so any delayed dismiss of the dialog runs
        // before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(welcome.isShowing());
        // A second start in the same test adds no welcome, so the count across every dialog shown
        // so far stays at one.
        start(MainActivity.class, new Intent());
        assertEquals(1, welcomes());
    }

    @Test
    public void aRotationKeepsTheOpenSectionAndTheBackStack() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        waitFor(() -> rows(fragment(home.get(), UpdatedFragment.class).getView().findViewById(R.id.myrecycler), R.id.title).size() == 6);
        drawer(home.get(), R.id.nav_all_posts);
        waitFor(() -> rows(fragment(home.get(), AllPostsFragment.class).getView().findViewById(R.id.myrecycler), R.id.title).size() == 6);
        // recreate destroys and rebuilds the activity from saved state, so the same content
        // fragment and back stack count must come back.
        home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AllPostsFragment);
        assertEquals(2, home.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Counts every dialog shown so far that is a SweetAlertDialog with the welcome title, so other
     * dialogs do not change the count.
     */
    private static long welcomes() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SweetAlertDialog
                && "خوش آمدید".equals(((SweetAlertDialog) d).getTitleText())).count();
    }
}
