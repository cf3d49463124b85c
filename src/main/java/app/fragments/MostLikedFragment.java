/*
 * Lists the most-liked posts one page at a time by a from and to window, with no user arguments or
 * token. onViewCreated wires the paging buttons, starts the first load and sets the activity
 * title. loadMostLiked opens a blocking progress dialog and sends the window; either callback
 * closes it. A successful result is passed to showList. showList rebuilds the list and installs a
 * scroll listener that switches between the paging buttons and the activity's floating button. Any
 * failed response only shows a toast, and a network IOException offers a restart of the host
 * activity.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

/**
 * Most-liked posts, fetched a page at a time by from and to. Paging buttons swap with the
 * floating button at the end of the list.
 */
public class MostLikedFragment extends Fragment {

    /**
     * The one open progress dialog, or null once dismissProgressDialog has closed it.
     */
    private SweetAlertDialog progressDialog;
    /**
     * Reassigned on each showList call and read by the scroll listener, so the end-of-list check
     * uses the current page's manager.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Holds the next and previous buttons; hidden at start and on each new request, and shown only
     * when the scroll listener sees the last post.
     */
    private RelativeLayout navButtonsLayout;
    /**
     * 1-based start of the window; the paging buttons keep it 19 below to.
     */
    private int from = 1;
    private int to = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the view to container itself.
        return inflater.inflate(R.layout.fragment_most_liked, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() is the view passed in, since onCreateView has returned it.
        Button btnNext = getView().findViewById(R.id.btnnext);
        Button btnPrevious = getView().findViewById(R.id.btnprevious);
        navButtonsLayout = getView().findViewById(R.id.btns);
        navButtonsLayout.setVisibility(View.GONE);

        btnNext.setOnClickListener(v -> {
            // One page is 20 posts: from 1 with to 20 becomes 21 and 40, and the next step 41
            // and 60. These values go straight into the request.
            from += 20;
            to += 20;
            // The non-cancelable dialog blocks more button taps until the request's callback
            // dismisses it.
            showProgressDialog();
            loadMostLiked(from, to);
            // Hiding the buttons prevents another paging tap for the page now being replaced.
            navButtonsLayout.setVisibility(View.GONE);
        });

        btnPrevious.setOnClickListener(v -> {
            // from is kept at 1 or above: from 21 it returns to 1 and 20. At 1 the first page is
            // simply requested again.
            if (from > 20) {
                from -= 20;
                to -= 20;
            }
            showProgressDialog();
            loadMostLiked(from, to);
            navButtonsLayout.setVisibility(View.GONE);
        });

        // The first request asks for posts 1 to 20.
        showProgressDialog();
        loadMostLiked(from, to);

        // The title is set on the host activity, which other screens also retitle.
        getActivity().setTitle(R.string.most_voted);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a still-open progress dialog whenever onDestroy() runs.
        dismissProgressDialog();
    }

    /**
     * Creates a new dialog on every call and stores it in the field for dismissProgressDialog.
     */
    public void showProgressDialog() {
        progressDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        progressDialog.show();
    }

    /**
     * The parameters shadow the fields of the same names; callers pass the fields, so the request
     * matches the current window.
     */
    private void loadMostLiked(int from, int to) {
        // A service proxy is created from the shared client for each load.
        ApiService api = ApiClient.getClient().create(ApiService.class);
        api.getMostLiked(from, to).enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                // Dismissing before the view check closes the dialog even if the view has been
                // destroyed.
                dismissProgressDialog();
                // A null view means the fragment's view was torn down during the request; nothing
                // below may then touch views or the context.
                if (getView() == null) return;
                // Every unsuccessful code gets the same toast, and the previous list stays on
                // screen.
                if (!response.isSuccessful()) {
                    Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                List<Post> posts = response.body();
                showList(posts);
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                dismissProgressDialog();
                if (getView() == null) return;
                // Only an IOException opens the retry dialog; other failures end silently once the
                // dialog is closed.
                if (t instanceof IOException) showNoInternetDialog();
            }
        });
    }

    private void showList(List<Post> list) {
        RecyclerView myrecycler = getView().findViewById(R.id.myrecycler);
        // Each page gets a new adapter and layout manager instead of updating the old ones.
        PostAdapter adapter = new PostAdapter(getActivity(), list);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        myrecycler.setAdapter(adapter);
        myrecycler.setLayoutManager(layoutManager);
        myrecycler.setItemAnimator(new DefaultItemAnimator());

        // The floating button is looked up in the activity layout, not in this fragment's view.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        // This listener is added whatever the post count; clearing first keeps exactly one
        // listener after repeated loads.
        myrecycler.clearOnScrollListeners();
        // At the end of the list the paging buttons replace the floating button
        myrecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With 20 posts, findLastVisibleItemPosition() at 19 or more shows the paging buttons and hides the
                // floating button. Lower values reverse both.
                if (layoutManager.findLastVisibleItemPosition() + 1 < recyclerView.getAdapter().getItemCount()) {
                    navButtonsLayout.setVisibility(View.GONE);
                    fab.setVisibility(View.VISIBLE);
                } else {
                    navButtonsLayout.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.GONE);
                }
            }
        });
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reached only from onFailure when the error is an IOException.
     */
    private void showNoInternetDialog() {
        SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(getString(R.string.no_internet_text0));
        dialog.setContentText(getString(R.string.no_internet_text1));
        dialog.setConfirmText("تلاش مجدد");
        dialog.setConfirmClickListener(sweetAlertDialog -> {
            sweetAlertDialog.dismissWithAnimation();
            // Retry restarts the intent from getActivity() and finishes, so loading starts over from from 1
            // and to 20.
            startActivity(getActivity().getIntent());
            getActivity().finish();
        });
        // Title and text come from string resources, and confirming dismisses the dialog and
        // restarts the host activity.
        dialog.show();
    }
}
