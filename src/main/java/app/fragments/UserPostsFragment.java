package app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import app.adapters.PostAdapter;
import ir.elmezo.q2a.R;
import models.Post;
import api.ApiClient;
import api.ApiService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.util.List;

/**
 * Shows one user's posts 20 at a time, with next and previous buttons that appear only once the
 * list is scrolled to its end.
 */
public class UserPostsFragment extends Fragment {

    private LinearLayoutManager layoutManager;
    private RelativeLayout buttonsLayout;
    /**
     * from and to always move together by 20, so the window stays 20 wide: 1–20, then 21–40
     * after one "next".
     */
    private int from = 1; // Start of the requested range
    private int to = 20; // End of the requested range

    // Declare a SweetAlertDialog object
    private SweetAlertDialog progressDialog;

    private void showNetworkErrorDialog() {
        // Only IOException failures reach this dialog. Retry starts getActivity()'s intent again and
        // finishes getActivity() instead of repeating the request.
        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.no_internet_text0))
                .setContentText(getString(R.string.no_internet_text1))
                .setConfirmText("تلاش مجدد")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Restart the activity to retry
                        sDialog.dismissWithAnimation();
                        startActivity(getActivity().getIntent());
                        getActivity().finish();
                    }
                })
                .show();
    }

    private void loadPosts(int userid, int from, int to) {
        // Create the ApiService interface
        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        // Call the getUserPosts method in the ApiService interface
        Call<List<Post>> call = apiService.getUserPosts(userid, from, to);

        // Enqueue the API call
        call.enqueue(new Callback<List<Post>>() {
            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                // Other failure types only dismiss the progress dialog, and the list stays as it
                // was.
                dismissProgressDialog(); // Dismiss the progress dialog
                if (getView() == null) return;
                // Handle API request failure
                if (t instanceof IOException) {
                    showNetworkErrorDialog();
                }
            }

            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                // When response.isSuccessful() is false, only the dialog is dismissed and the current list
                // stays on screen.
                dismissProgressDialog(); // Dismiss the progress dialog
                if (getView() == null) return;
                // Handle API request success
                if (response.isSuccessful()) {
                    List<Post> posts = response.body();
                    showPosts(posts);
                }
            }
        });
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field makes later calls no-ops, so both callbacks and onDestroy() can call this
            // safely.
            progressDialog = null; // Clear the reference
        }
    }

    private void showPosts(List<Post> posts) {
        // A new adapter and layout manager are built on every load, so each response replaces the
        // list instead of adding to it.
        RecyclerView recyclerView = getView().findViewById(R.id.myrecycler);

        PostAdapter adapter = new PostAdapter(getActivity(), posts);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // With fewer than 20 items no listener is attached, and the buttons stay hidden as set in
        // onViewCreated.
        if (recyclerView.getAdapter().getItemCount() >= 20) {

            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // The buttons stay hidden while findLastVisibleItemPosition() + 1 is below the item count, and show
                    // otherwise.
                    if (layoutManager.findLastVisibleItemPosition() + 1 < recyclerView.getAdapter().getItemCount()) {
                        // End of the list not reached
                        buttonsLayout.setVisibility(View.GONE);
                    } else {
                        // End of the list reached
                        buttonsLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void showProgressDialog() {
        progressDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        // Not cancelable, so it stays up until a callback or onDestroy() dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_posts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btnnext = getView().findViewById(R.id.btnnext);
        Button btnprevious = getView().findViewById(R.id.btnprevious);
        buttonsLayout = getView().findViewById(R.id.btns);
        // Hidden until a list of at least 20 items is scrolled to its end.
        buttonsLayout.setVisibility(View.GONE);
        final int userid = getArguments().getInt("userid");

        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From 1..20 this moves to 21..40.
                from += 20;
                to += 20;
                showProgressDialog(); // Show the progress dialog
                loadPosts(userid, from, to);
                // Hidden again, so the buttons come back only after the new list is scrolled to
                // its end.
                buttonsLayout.setVisibility(View.GONE);
            }
        });

        btnprevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // from never drops below 1: from 21..40 it goes back to 1..20, and from 1..20 the
                // same range is fetched again.
                if (from > 20) {
                    from -= 20;
                    to -= 20;
                }
                showProgressDialog(); // Show the progress dialog
                loadPosts(userid, from, to);
                buttonsLayout.setVisibility(View.GONE);
            }
        });

        // Show the progress dialog
        showProgressDialog();

        // Load user posts
        loadPosts(userid, from, to);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismiss the progress dialog if there is one
        dismissProgressDialog();
    }
}
