package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.fragments.TrackerApplication;
import app.fragments.UpdatedFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** Job 1: the home screen with its drawer, toolbar, fab and the updated list; the welcome dialog. */
public class HomeTest extends AppTestBase {
    @Test
    public void startShowsDrawerToolbarFabAndTheUpdatedList() {
        MainActivity main = start(MainActivity.class, new Intent());
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertNotNull(main.findViewById(R.id.toolbar));
        assertNotNull(main.findViewById(R.id.fab));
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(home instanceof UpdatedFragment);
        waitFor(() -> home.getView().findViewById(R.id.myrecycler) != null
                && rows(home.getView().findViewById(R.id.myrecycler), R.id.title).size() == 6);
        assertEquals("کدام مرورگر برای حفظ حریم خصوصی بهتر است؟",
                rows(home.getView().findViewById(R.id.myrecycler), R.id.title).get(0));
        assertEquals("MainActivity", ((TrackerApplication) main.getApplication()).getTracker().screen);
    }

    @Test
    public void theHomeListLeftBeforeItsAnswerComesDropsTheAnswer() {
        MainActivity main;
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
        start(MainActivity.class, new Intent());
        assertEquals(1, welcomes());
    }

    private static long welcomes() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SweetAlertDialog
                && "خوش آمدید".equals(((SweetAlertDialog) d).getTitleText())).count();
    }
}
