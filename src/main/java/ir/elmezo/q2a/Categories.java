/*
 * Fetches all categories in one call with no range and shows them through CategoryAdapter. Until
 * the answer comes, and after an error status, the list stays empty; only a network failure brings
 * up a warning dialog.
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
import app.adapters.CategoryAdapter;
import cn.pedant.SweetAlert.SweetAlertDialog;
import models.Category;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import utils.LocaleHelper;

/**
 * Lists the forum's categories; a row opens CatPosts.
 */
public class Categories extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);
        // A fixed title text, set directly rather than from a string resource.
        setTitle("دسته بندی ها");
        final RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The request is enqueued during onCreate, so it is sent again each time the activity is
        // created.
        ApiClient.getClient().create(ApiService.class).getCategories().enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                // An error status or empty body leaves the recycler without an adapter and shows
                // nothing.
                if (response.isSuccessful() && response.body() != null) {
                    recycler.setAdapter(new CategoryAdapter(Categories.this, response.body()));
                }
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                // Only I/O failures show the dialog; any other failure passes silently.
                if (t instanceof IOException) {
                    new SweetAlertDialog(Categories.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getString(R.string.no_internet_text0))
                            .setContentText(getString(R.string.no_internet_text1))
                            .setConfirmText("باشه")
                            .show();
                }
            }
        });
    }
}
