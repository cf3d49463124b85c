/*
 * Runs one search for the text passed in the fragment arguments and lists the matching posts.
 * onViewCreated opens a blocking progress dialog, reads the text and calls search. The Retrofit
 * callback closes the dialog, then either fills the RecyclerView through showResults and shows a
 * success toast, or reports the error. Unlike the paged list fragments, it has no paging, no
 * scroll listener and no floating button handling. Its no-internet dialog only closes, without
 * retrying.
 */
package app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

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

public class SearchResultsFragment extends Fragment {
    /**
     * Set by showProgressDialog and cleared by dismissProgressDialog; the callbacks and onDestroy
     * read it.
     */
    private SweetAlertDialog progressDialog;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opened before the request is queued so the callback finds a dialog to close.
        showProgressDialog();
        // The fragment must be created with an arguments Bundle; without one getArguments()
        // returns null and this line throws. A missing stext key gives null text.
        String searchText = getArguments().getString("stext");
        getActivity().setTitle("نتایج جستجو");
        search(searchText);
        // Lets the activity's enter transition continue in case it was postponed while this screen
        // was set up.
        androidx.core.app.ActivityCompat.startPostponedEnterTransition(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_results,
                container, false);
    }

    /**
     * Sets a new adapter and layout manager, so the list shows only these results.
     */
    private void showResults(List<Post> posts) {
        RecyclerView recyclerView = getView().findViewById(R.id.myrecycler);
        PostAdapter adapter = new PostAdapter(getActivity(), posts);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }


    /**
     * Confirm only closes the warning. The search is not repeated, so the user has to search
     * again.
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
                            }
                        }).show();
    }

    /**
     * Nulling the field makes repeated calls harmless, for example from both a callback and onDestroy.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    private void search(String text) {
        ApiService api = ApiClient.getClient().create(ApiService.class);
        // The text is sent as given, with no trimming or empty check here.
        Call<List<Post>> call = api.search(text);
        call.enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call,
                          Response<List<Post>> response) {
                dismissProgressDialog();
                // The next keystroke may have replaced this fragment before its answer came.
                if (getView() == null) return;
                if (!response.isSuccessful()) {
                    // An HTTP error status leaves the list without results and only shows a short
                    // message.
                    Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                List<Post> posts = response.body();
                showResults(posts);
                // The toast appears only after a successful answer, never after a failure.
                Toast.makeText(getActivity(),
                        R.string.search_succeed,
                        Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                dismissProgressDialog();
                if (getView() == null) return;
                if (t instanceof IOException) {
                    // Only an IOException shows the warning. Other failures close the progress
                    // dialog without any message.
                    showNoInternetDialog();
                }
            }
        });
    }

    /**
     * Not cancellable, so it stays until a callback or onDestroy dismisses it.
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
        // Closes a dialog still open when the fragment is destroyed.
        dismissProgressDialog();
    }

}
