/*
 * Shows one list of recently updated posts, with pull-to-refresh. onViewCreated hides the
 * end-of-list message, opens a blocking progress dialog and calls loadItems. The Retrofit callback
 * closes the dialog and passes a successful list to showItems. showItems rebuilds the RecyclerView
 * and adds a scroll listener that switches the floating button and the end message on and off.
 * Pull-to-refresh and the no-internet retry both repeat the same showProgressDialog then loadItems
 * pair. There is no paging: every load makes the same request with no arguments.
 */
package app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.List;

import app.adapters.PostAdapter;
import api.ApiClient;
import api.ApiService;
import ir.elmezo.q2a.R;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import models.Post;

public class UpdatedFragment extends Fragment {
    private SweetAlertDialog progressDialog;
    /**
     * Kept as a field so the refresh listener can stop its own spinner.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Message shown only while the last row is visible.
     */
    private LinearLayout endMessageLayout;
    private LinearLayoutManager layoutManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        endMessageLayout = getView().findViewById(R.id.endmsg);
        // Hidden at first; the scroll listener shows it once the end of the list is reached.
        endMessageLayout.setVisibility(View.GONE);
        showProgressDialog();
        loadItems();
        // The callback never uses this layout, so looking it up after the request is queued does
        // not affect the load.
        refreshLayout = getView().findViewById(R.id.mySwipe);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showProgressDialog();
                loadItems();
                // The spinner stops at once, before the answer arrives, because the modal progress
                // dialog shows the wait instead.
                refreshLayout.setRefreshing(false);
            }
        });
        getActivity().setTitle(R.string.mainpage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_updated,
                container, false);
    }

    /**
     * Each load replaces the adapter and layout manager, so the list restarts at the top. Old
     * scroll listeners are cleared first, leaving only one attached.
     */
    private void showItems(List<Post> posts) {
        RecyclerView recyclerView = getView().findViewById(R.id.myrecycler);
        PostAdapter adapter = new PostAdapter(getActivity(), posts);
        layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // First visible position plus visible row count shows how far down the list is.
                // With row 10 first and 6 rows on screen, 16 > 15 hides the fab. At the top, 0 + 6
                // keeps it visible.
                if ((layoutManager.findFirstVisibleItemPosition() + layoutManager.getChildCount()) >
                        15) {
                    fab.setVisibility(View.GONE);
                } else fab.setVisibility(View.VISIBLE);
                // Same end test as the paged lists: with 30 items the message appears when row 29
                // is last visible, because 30 < 30 fails.
                if (layoutManager.findLastVisibleItemPosition() + 1 < recyclerView.getAdapter().getItemCount()) {
                    endMessageLayout.setVisibility(View.GONE);
                } else endMessageLayout.setVisibility(View.VISIBLE);
            }
        });
    }


    private void showNoInternetDialog() {
        new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.no_internet_text0))
                .setContentText(getString(R.string.no_internet_text1))
                .setConfirmText("تلاش مجدد")
                .setConfirmClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                // Retry reloads in place. The progress dialog is opened again
                                // first so the callback has one to close.
                                showProgressDialog();
                                loadItems();
                            }
                        }).show();
    }

    /**
     * Nulling the field makes a second call do nothing, for example after both a callback and onDestroy.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    private void loadItems() {
        ApiService api = ApiClient.getClient().create(ApiService.class);
        Call<List<Post>> call = api.getUpdated();
        call.enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call,
                          Response<List<Post>> response) {
                dismissProgressDialog();
                if (getView() == null) return;
                // On an HTTP error status nothing is shown. The dialog closes and any earlier list
                // stays.
                if (response.isSuccessful()) {
                    List<Post> posts = response.body();
                    showItems(posts);
                }
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                dismissProgressDialog();
                if (getView() == null) return;
                // Only an IOException offers a retry. Other failures just close the dialog.
                if (t instanceof IOException) {
                    showNoInternetDialog();
                }
            }
        });
    }

    /**
     * Not cancellable, so it stays until a callback or onDestroy dismisses it. Each call replaces the
     * field.
     */
    public void showProgressDialog() {
        progressDialog = new SweetAlertDialog(getContext(),
                SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        progressDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a dialog left open when the fragment is destroyed.
        dismissProgressDialog();
    }

}
