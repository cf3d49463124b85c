/*
 * Types into the toolbar's SearchView on MainActivity and waits for SearchResultsFragment to fill
 * content_frame. It then checks the listed titles, the toast and the screen title. The second
 * method makes the search call fail and expects one error toast.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.fragments.SearchResultsFragment;

/** Search as you type in the toolbar, the results list and the toast. */
public class SearchTest extends AppTestBase {
    @Test
    public void typingListsTheMatchingPosts() {
        MainActivity main = start(MainActivity.class, new Intent());
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // Four growing prefixes are set without submitting, as if typed one letter at a time.
        for (String typed : new String[] {"گ", "گو", "گوش", "گوشی"}) {
            search.setQuery(typed, false);
        }
        // Waits for the results fragment whose "stext" argument is the final query and whose list
        // has an adapter, so results for the earlier prefixes do not end the wait.
        waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return f instanceof SearchResultsFragment && "گوشی".equals(f.getArguments().getString("stext"))
                    && ((RecyclerView) f.getView().findViewById(R.id.myrecycler)).getAdapter() != null;
        });
        Fragment results = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only these two posts match "گوشی", in this order.
        assertEquals(Arrays.asList("تفاوت حافظه رم و حافظه داخلی گوشی در چیست؟", "چرا باتری گوشی من خیلی زود خالی می شود؟"),
                rows(results.getView().findViewById(R.id.myrecycler), R.id.title));
        assertEquals(main.getString(R.string.search_succeed), ShadowToast.getTextOfLatestToast());
        // The activity title changes to the results heading.
        assertEquals("نتایج جستجو", main.getTitle().toString());
    }

    @Test
    public void anErrorStatusShowsAnErrorToastInPlaceOfTheSuccessOne() {
        MainActivity main = start(MainActivity.class, new Intent());
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        // The failure is armed after the search view is expanded and before the query is set, so
        // the query's request is the one that fails.
        server.failNext("/api/search", 500);
        ((SearchView) item.getActionView()).setQuery("گوشی", false);
        // Exactly one toast is awaited, so a success toast shown alongside the error one would
        // fail the count.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(main.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
    }
}
