/*
 * Shows posts one page at a time. onViewCreated wires the next and previous buttons and loads the
 * first range, and each load shows a blocking progress dialog and then fetches posts from..to
 * through the API service. A successful reply builds a fresh list in the recycler view. The from
 * and to fields are the shared page state, and both buttons move them before each request. A
 * scroll listener swaps between the paging buttons and the activity's floating action button
 * depending on whether the last item is visible, and the progress dialog is dismissed by whichever
 * of the callbacks or onDestroy comes first.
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

import app.adapters.PostAdapter;

import models.Post;

import api.ApiClient;
import api.ApiService;

import ir.elmezo.q2a.R;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AllPostsFragment extends Fragment {


    /**
     * Set in showPosts and read by the scroll listener to find the last visible position.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Holds the next and previous buttons, which stay hidden while loading and until the end of
     * the list is reached.
     */
    private RelativeLayout buttonsLayout;
    // Posts are requested in ranges that move by 20 on each page change
    private int from = 1;
    /**
     * to moves together with from, so the two always differ by 19: 1 and 20, then 21 and 40,
     * then 41 and 60.
     */
    private int to = 20;


    /**
     * The progress dialog currently shown, or null once it has been dismissed.
     */
    private SweetAlertDialog loadingDialog;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending callback also dismisses the dialog, and the null check in dismissLoadingDialog
        // makes whichever call comes second do nothing.
        dismissLoadingDialog();
    }

    private void showRetryDialog() {
        // Shown only for I/O failures in loadPosts.
        SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
        pDialog.setTitleText(getString(R.string.no_internet_text0))
                .setContentText(getString(R.string.no_internet_text1))
                .setConfirmText("تلاش مجدد")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        // Retry starts getActivity()'s own intent again and finishes getActivity(), rather than
                        // reissuing the request.
                        startActivity(getActivity().getIntent());
                        getActivity().finish();
                    }
                })
                .show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field makes later calls no-ops, so the callbacks and onDestroy can each
            // call this.
            loadingDialog = null;
        }
    }

    private void loadPosts(int from, int to) {
        // A new service is created from the shared client on every load. enqueue runs the request
        // off the main thread, and Retrofit delivers the callbacks back on it.
        Call<List<Post>> call = ApiClient.getClient()
                .create(ApiService.class).
                        getPosts(from, to);
        call.enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {

                dismissLoadingDialog();
                // The dialog is closed first, and after that nothing touches views once the
                // fragment's view is gone.
                if (getView() == null) return;
                if (!response.isSuccessful()) {
                    Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only a successful answer gets here, so body() goes straight to
                // the adapter.
                List<Post> posts = response.body();
                showPosts(posts);
            }


            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                dismissLoadingDialog();
                if (getView() == null) return;
                // Only I/O failures offer a retry. Any other error shows an error toast.
                if (t instanceof IOException) {
                    showRetryDialog();
                } else {
                    Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showPosts(List<Post> posts) {
        // Each successful load creates a new adapter and layout manager, so the list is replaced
        // with the new page rather than appended to.
        RecyclerView recyclerView = getView().findViewById(R.id.myrecycler);
        PostAdapter adapter = new PostAdapter(getActivity(), posts);

        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        // Removes the listener added by an earlier page so that only one listener reacts to each
        // scroll.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When findLastVisibleItemPosition() + 1 reaches the item count, the paging buttons show and
                // the fab hides. Otherwise it is the reverse.
                if ((layoutManager.findLastVisibleItemPosition() + 1) < recyclerView.getAdapter().getItemCount()) {
                    buttonsLayout.setVisibility(View.GONE);
                    fab.setVisibility(View.VISIBLE);
                } else {
                    buttonsLayout.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.GONE);
                }
            }
        });
    }

    public void showLoadingDialog() {
        // Not cancelable, so it stays until dismissLoadingDialog runs from a callback or from onDestroy.
        loadingDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText("لطفا صبر کنید");
        loadingDialog.setCancelable(false);
        loadingDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadingDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        loadingDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_posts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Button next = getView().findViewById(R.id.btnnext);
        final Button previous = getView().findViewById(R.id.btnprevious);
        buttonsLayout = getView().findViewById(R.id.btns);
        buttonsLayout.setVisibility(View.GONE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: from 1 and to 20 become 21 and 40 before the request. There is no upper
                // bound, so a page past the end still requests its range.
                from += 20;
                to += 20;
                showLoadingDialog();
                loadPosts(from, to);
                // The buttons stay hidden until the new list is scrolled to its end again.
                buttonsLayout.setVisibility(View.GONE);
            }

        });
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Previous never goes below the first range. At from 1 it reloads 1 to 20.
                if (from > 20) {
                    from -= 20;
                    to -= 20;
                }
                showLoadingDialog();
                loadPosts(from, to);
                buttonsLayout.setVisibility(View.GONE);

            }

        });

        // The first load uses the initial range 1 to 20, or whatever from and to still hold if
        // this same instance's view is created again.
        showLoadingDialog();
        loadPosts(from, to);
        getActivity().setTitle(R.string.all_posts);
    }
}
