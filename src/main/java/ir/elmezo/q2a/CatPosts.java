/*
 * Shows one category's posts. It reads the category id and title from the launching intent,
 * fetches the first range with getCatPosts and hands the list to PostAdapter when the answer
 * arrives. Until then, and after an error answer, the list stays empty; only a network failure
 * brings up a warning dialog.
 */
package ir.elmezo.q2a;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

import api.ApiClient;
import api.ApiService;
import app.adapters.PostAdapter;
import cn.pedant.SweetAlert.SweetAlertDialog;
import models.Post;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import utils.LocaleHelper;

/**
 * Lists the posts of the category given under "catid", titled with "cattitle".
 */
public class CatPosts extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_posts);
        setTitle(getIntent().getStringExtra("cattitle"));
        // A missing extra gives catid 0, which is still sent to the server.
        int catid = getIntent().getIntExtra("catid", 0);
        final RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The first range, 1 to 20, as the paged lists start with.
        ApiClient.getClient().create(ApiService.class).getCatPosts(catid, 1, 20).enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                // An HTTP error status also lands here, with isSuccessful false, and leaves the
                // list without an adapter.
                if (response.isSuccessful() && response.body() != null) {
                    // Retrofit runs this callback on the main thread, so setting the adapter here
                    // is allowed.
                    recycler.setAdapter(new PostAdapter(CatPosts.this, response.body()));
                }
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                // Network failures arrive as IOException; other throwables, such as a body Gson
                // cannot read, end here with no message.
                if (t instanceof IOException) {
                    new SweetAlertDialog(CatPosts.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.no_internet_text0))
                            .setContentText(getString(R.string.no_internet_text1))
                            .setConfirmText("باشه")
                            .show();
                }
            }
        });
    }
}
