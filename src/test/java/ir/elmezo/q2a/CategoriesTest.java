/*
 * Drives the app from the main screen's drawer into the category list and then into one category's
 * posts, checking each list against what the replacement server serves. Each RecyclerView is read
 * only after it gets an adapter, because the server's data arrives on other threads.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;

/** The categories from the drawer, then the posts of one category. */
public class CategoriesTest extends AppTestBase {
    @Test
    public void aCategoryRowOpensItsPosts() {
        MainActivity main = start(MainActivity.class, new Intent());
        drawer(main, R.id.nav_cats);
        Categories cats = next(main, Categories.class);
        RecyclerView list = cats.findViewById(R.id.recycler);
        // The adapter is set only once the server's reply is handled, so waiting on it keeps rows
        // from measuring an empty list.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("برنامه نویسی", "موبایل و تبلت", "امنیت", "عمومی"), rows(list, R.id.cat_title));
        assertEquals(Arrays.asList("2", "2", "2", "0"), rows(list, R.id.cat_qcount));
        // Index 1 is the second row, so the posts screen must carry that row's category title,
        // which the next assertion checks.
        list.getChildAt(1).performClick();
        CatPosts posts = next(cats, CatPosts.class);
        assertEquals("موبایل و تبلت", posts.getTitle().toString());
        RecyclerView postList = posts.findViewById(R.id.recycler);
        waitFor(() -> postList.getAdapter() != null);
        assertEquals(Arrays.asList("تفاوت حافظه رم و حافظه داخلی گوشی در چیست؟", "چرا باتری گوشی من خیلی زود خالی می شود؟"),
                rows(postList, R.id.title));
    }
}
