/*
 * Loads posts ranked by reply count from a remote API and shows them twenty at a time, with Next
 * and Previous buttons to move between pages. onViewCreated sets up the buttons, opens a blocking
 * progress dialog and calls loadPage. The Retrofit callback closes the dialog and, on success,
 * passes the list to showPosts, which rebuilds the RecyclerView and adds a scroll listener. The
 * from/to window, the dialog and the button row are fields shared by these steps. Each load opens
 * the dialog before the request so the callback has a dialog to close. The button row stays hidden
 * until the user scrolls to the last item.
 */
package app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class MostRepliedFragment extends Fragment {
    /**
     * Kept as a field so the async callbacks and onDestroy can close the dialog opened by the
     * latest load. It is null when no dialog is open.
     */
    private SweetAlertDialog progressDialog;
    /**
     * from and to start at 1 and 20 and always move together by 20, so to minus from
     * stays 19: 1/20, 21/40, 41/60.
     */
    private int from = 1;
    private int to = 20;
    /**
     * Holds the Next and Previous buttons. It is hidden during each load and shown again by the
     * scroll listener once the last row is in view.
     */
    private RelativeLayout buttonsLayout;
    /**
     * Replaced by every showPosts call and read by the scroll listener to find the last visible
     * row.
     */
    private LinearLayoutManager layoutManager;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() returns the view just built by onCreateView, so these lookups rely on the
        // layout having these ids.
        Button btnNext = getView().findViewById(R.id.btnnext);
        Button btnPrevious = getView().findViewById(R.id.btnprevious);
        buttonsLayout = getView().findViewById(R.id.btns);
        // Hidden from the start, so the buttons cannot be used until the first page has been
        // scrolled to its end.
        buttonsLayout.setVisibility(View.GONE);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next always moves the window forward by 20, whatever the last page returned;
                // from 21/40 it requests 41/60.
                from = from + 20;
                to = to + 20;
                showProgressDialog();
                loadPage(from, to);
                // The row is hidden right after the request so it stays out of sight until the new
                // list is scrolled to its end again.
                buttonsLayout.setVisibility(View.GONE);
            }
        });
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From 1 is not above 20, so on the first page Previous only reloads 1/20. From
                // 21/40 it goes back to 1/20.
                if (from > 20) {
                    from = from - 20;
                    to = to - 20;
                }
                showProgressDialog();
                loadPage(from, to);
                buttonsLayout.setVisibility(View.GONE);
            }
        });
        // The first page, 1/20, is requested as soon as the view exists, with the dialog opened
        // first.
        showProgressDialog();
        loadPage(from, to);
        getActivity().setTitle(R.string.most_replies);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_most_replied,
                container, false);
    }

    /**
     * Creates a new adapter and layout manager for each page, so the list is replaced and starts
     * at the top rather than growing.
     */
    private void showPosts(List<Post> posts) {
        RecyclerView recyclerView = getView().findViewById(R.id.myrecycler);
        PostAdapter adapter = new PostAdapter(getActivity(), posts);
        layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        // showPosts runs after every load on the same RecyclerView. Clearing first leaves one
        // listener attached, not one per page.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Last visible position plus one below the item count means rows remain below.
                // With 20 items and row 14 last visible, 15 < 20 hides the buttons and shows the
                // fab. At row 19, 20 < 20 fails and the buttons appear. The test runs only when
                // the scroll state changes.
                if (layoutManager.findLastVisibleItemPosition() + 1 < recyclerView.getAdapter().getItemCount()) {
                    buttonsLayout.setVisibility(View.GONE);
                    fab.setVisibility(View.VISIBLE);
                } else {
                    buttonsLayout.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Retry relaunches the host activity with its own intent and finishes the current one, so the
     * whole screen is rebuilt instead of only this page reloading.
     */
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
                                // restart the activity to retry
                                startActivity(getActivity().getIntent());
                                getActivity().finish();
                            }
                        }).show();
    }

    /**
     * Clearing the field makes repeated calls harmless, for example from both a callback and onDestroy.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    private void loadPage(int from, int to) {
        // Builds the service on each call and queues the request, so the callbacks run later. from
        // and to are sent unchanged.
        ApiService api = ApiClient.getClient().create(ApiService.class);
        Call<List<Post>> call = api.getMostReplied(from, to);
        call.enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call,
                          Response<List<Post>> response) {
                // Closed before the view check so the dialog goes away even when the view no
                // longer exists.
                dismissProgressDialog();
                // The view can be destroyed before the answer arrives, and the steps below touch
                // it.
                if (getView() == null) return;
                if (!response.isSuccessful()) {
                    // An HTTP error status keeps the previous list on screen and only shows a
                    // short message.
                    Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                List<Post> posts = response.body();
                showPosts(posts);
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                dismissProgressDialog();
                if (getView() == null) return;
                // Only an IOException shows the retry dialog. Any other failure just closes the
                // progress dialog, with no message.
                if (t instanceof IOException) {
                    showNoInternetDialog();
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so it stays until a callback or onDestroy dismisses it. Each call
     * replaces the field with a new dialog.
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
        // Closes a dialog still open when the fragment is destroyed, so it does not stay on screen
        // afterwards.
        dismissProgressDialog();
    }

}
