/*
 * Covers the menu-driven pages: the drawer's share item, the support page with its rate, share and
 * donate actions, and the rules, help and about pages opened from the options menu. open clicks a
 * menu item, drains the main looper so the fragment transaction commits, and returns what now sits
 * in the content frame; ContactTest reuses it. Intents the screen starts are read back from
 * Robolectric's shadow in the order they were started.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import app.fragments.AboutFragment;
import app.fragments.HelpFragment;
import app.fragments.RulesFragment;
import app.fragments.SupportFragment;

/** Share the app, the support page; rules, help and about from the options menu. */
public class MenuPagesTest extends AppTestBase {
    /**
     * The store page address that share texts end with and that the rate button opens.
     */
    static final String STORE = "https://cafebazaar.ir/app/ir.elmezo.q2a/?l=fa";

    static Fragment open(MainActivity main, int menuId) {
        shadowOf(main).clickMenuItem(menuId);
        // Fragment transactions are posted to the main looper, so without idling findFragmentById
        // would still return the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void assertShareChooser(MainActivity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, so the checks unwrap it first.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
    }

    @Test
    public void drawerShareAndTheSupportPageButtonsStartTheirIntents() {
        MainActivity main = start(MainActivity.class, new Intent());
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        assertShareChooser(main);

        assertTrue(open(main, R.id.hemayat) instanceof SupportFragment);
        assertEquals(main.getString(R.string.hemayat_us), main.getTitle().toString());
        // The support page hides the fab.
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        click(main, R.id.bazaar_rate);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());
        click(main, R.id.i_share_it);
        assertShareChooser(main);
        TextView money = main.findViewById(R.id.money_btn);
        // The donate text carries exactly one link span; calling its onClick acts as the tap, and
        // the view intent it starts must carry that span's URL.
        URLSpan[] links = ((Spanned) money.getText()).getSpans(0, money.length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(money);
        Intent donate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, donate.getAction());
        assertEquals(links[0].getURL(), donate.getDataString());
    }

    @Test
    public void rulesHelpAndAboutOpenFromTheOptionsMenu() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Each options item must both put its fragment in the content frame and set the screen
        // title to that page's string.
        assertTrue(open(main, R.id.action_rules) instanceof RulesFragment);
        assertEquals(main.getString(R.string.rules), main.getTitle().toString());
        assertTrue(open(main, R.id.help) instanceof HelpFragment);
        assertEquals(main.getString(R.string.help_title), main.getTitle().toString());
        assertTrue(open(main, R.id.about_us) instanceof AboutFragment);
        assertEquals(main.getString(R.string.about_title), main.getTitle().toString());
        assertEquals("نسخه برنامه : 1.0", text(main, R.id.app_ver));
    }
}
