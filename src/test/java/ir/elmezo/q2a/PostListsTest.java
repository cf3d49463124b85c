/*
 * Exercises the four paged post lists opened from the drawer against the test server. A helper
 * seeds 22 extra questions so each list holds 28 posts, split into a first range of 20 and a
 * second of 8. Tests read titles and sort-key columns from the recycler rows, tap next and
 * previous, and check that ranges do not overlap and keys never rise. Other tests inject a failing
 * status or a malformed body per endpoint and expect the generic error toast. One holds the server
 * lock while switching lists to show that answers for a list already left are dropped.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import api.ApiClient;
import api.ApiService;
import models.LoginResponse;

/** The paged post lists of the drawer (all, most viewed, most voted, most replied), next and previous. */
public class PostListsTest extends AppTestBase {
    /**
     * Drawer ids of the four lists, in the same order as the endpoint paths in the error test,
     * which indexes both with one counter.
     */
    private static final int[] LISTS = {R.id.nav_all_posts, R.id.nav_most_viewed, R.id.nav_most_voted, R.id.nav_most_replies};

    @Test
    public void eachListKeepsItsOrderAndNextShowsTheRest() throws IOException {
        MainActivity main = startWith28Posts();
        for (int list : LISTS) {
            View screen = open(main, list);
            List<String> titles = rows(screen.findViewById(R.id.myrecycler), R.id.title);
            List<Long> keys = keys(screen, list);
            assertEquals(20, titles.size());
            titles.addAll(tap(screen, R.id.btnnext));
            keys.addAll(keys(screen, list));
            // Distinct titles across both ranges reach 20 + 8 = 28 only if next added no duplicate
            // of the first range.
            assertEquals(28, new HashSet<>(titles).size());
            // Keys are also compared across the range boundary, so the second range must continue
            // the descending order of the first; equal keys are allowed.
            for (int i = 1; i < keys.size(); i++) {
                assertTrue("order of list " + list + " at " + i, keys.get(i - 1) >= keys.get(i));
            }
        }
    }

    @Test
    public void previousStaysAtTheFirstRangeNextMovesOnPreviousReturns() throws IOException {
        MainActivity main = startWith28Posts();
        for (int list : LISTS) {
            View screen = open(main, list);
            List<String> first = rows(screen.findViewById(R.id.myrecycler), R.id.title);
            // Previous on the first range must reload that same range rather than move below it.
            assertEquals(first, tap(screen, R.id.btnprevious));
            List<String> second = tap(screen, R.id.btnnext);
            assertEquals(8, second.size());
            assertTrue(second.stream().noneMatch(first::contains));
            assertEquals(first, tap(screen, R.id.btnprevious));
        }
    }

    @Test
    public void anErrorStatusOrABodyOfTheWrongShapeShowsAnErrorToast() {
        MainActivity main = start(MainActivity.class, new Intent());
        String[] paths = {"/api/posts", "/api/mostviewed", "/api/mostliked", "/api/mostreplied"};
        for (int i = 0; i <= LISTS.length; i++) { // the last round: all posts again, a body of the wrong shape
            // Resetting each round makes a count of one mean this round's toast, not a leftover
            // from the last.
            ShadowToast.reset();
            // Rounds 0 to 3 arm status 500; round 4 arms a 200, so there the body rather than the
            // status must trigger the toast.
            server.failNext(paths[i % LISTS.length], i < LISTS.length ? 500 : 200);
            drawer(main, LISTS[i % LISTS.length]);
            waitFor(() -> ShadowToast.shownToastCount() == 1);
            assertEquals(main.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aListLeftBeforeItsAnswerComesDropsTheAnswer() {
        MainActivity main = start(MainActivity.class, new Intent());
        synchronized (server) { // the server answers only once the test lets go of it
            for (int list : LISTS) {
                drawer(main, list);
            }
            // The last switch goes to the updated list, whose six posts must be what remains once
            // the held answers for the four earlier lists arrive.
            drawer(main, R.id.nav_updated);
        }
        View home = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        waitFor(() -> rows(home.findViewById(R.id.myrecycler), R.id.title).size() == 6);
    }

    /** Ali adds 22 questions through the server's API, so every list holds 28: ranges of 20 and 8. */
    private MainActivity startWith28Posts() throws IOException {
        // Posts are created through the API client before the activity starts, so the first load
        // already sees all 28.
        ApiService api = ApiClient.getClient().create(ApiService.class);
        LoginResponse ali = api.login("ali", "ali12345").execute().body();
        for (int i = 1; i <= 22; i++) {
            // Each title carries its number, so all 22 are distinct, which the distinct-title
            // count relies on.
            api.createPost(1, ali.getToken(), 4, "پرسش " + i, "متن پرسش " + i, "").execute();
        }
        return start(MainActivity.class, new Intent());
    }

    private static View open(MainActivity main, int list) {
        drawer(main, list);
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // The adapter is set only when the first range arrives, so a non-null adapter marks the
        // list as loaded.
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.myrecycler)).getAdapter() != null);
        return screen;
    }

    /** Taps a paging button and returns the titles of the range that replaces the list. */
    private static List<String> tap(View screen, int button) {
        RecyclerView recycler = screen.findViewById(R.id.myrecycler);
        // Each range installs a new adapter, so comparing identity with the old one detects
        // arrival even when the titles are unchanged, as with previous on the first range.
        Object before = recycler.getAdapter();
        screen.findViewById(button).performClick();
        waitFor(() -> recycler.getAdapter() != before);
        return rows(recycler, R.id.title);
    }

    /** What each list is ordered by: the date, the views, the votes (up minus down), the replies. */
    private static List<Long> keys(View screen, int list) {
        View recycler = screen.findViewById(R.id.myrecycler);
        // The column read depends on the list; replaceAll then strips every non-digit, so a count
        // shown as 1,234 becomes 1234.
        List<String> main = rows(recycler, list == R.id.nav_all_posts ? R.id.userdate : list == R.id.nav_most_viewed
                ? R.id.views : list == R.id.nav_most_voted ? R.id.like : R.id.replies);
        List<String> down = rows(recycler, R.id.dislike);
        List<Long> keys = new ArrayList<>();
        for (int i = 0; i < main.size(); i++) {
            keys.add(Long.parseLong(main.get(i).replaceAll("\\D", ""))
                    - (list == R.id.nav_most_voted ? Long.parseLong(down.get(i)) : 0));
        }
        return keys;
    }
}
