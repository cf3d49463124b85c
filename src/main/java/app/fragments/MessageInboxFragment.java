/*
 * Shows the signed-in user's received messages one page at a time, using the user id and token
 * from the fragment arguments. onViewCreated sets up next and previous buttons that move the
 * shared from and to window by 20, then asks loadMessages for that window. Each request opens a
 * progress dialog first, and both callbacks close it. A successful body goes to showMessages,
 * which rebuilds the list and, for pages of 20 or more, shows the paging buttons once the last
 * item is in view. A 400 response clears the stored session, and a network IOException offers a
 * retry.
 */
package app.fragments;

import android.content.Intent;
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

import app.adapters.MessageAdapter;

import models.MessageItem;

import api.ApiClient;
import api.ApiService;

import ir.elmezo.q2a.MainActivity;
import ir.elmezo.q2a.R;
import ir.elmezo.q2a.SessionStore;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageInboxFragment extends Fragment {

    /**
     * The single dialog opened by showProgressDialog; it is set back to null on dismissal so later
     * dismiss calls do nothing.
     */
    private SweetAlertDialog progressDialog;
    /**
     * Replaced on every showMessages call, and the scroll listener reads this field, so its check
     * always uses the current page's manager.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Container of the next and previous buttons; it is hidden at start and on every new request,
     * and only the scroll listener shows it.
     */
    private RelativeLayout navButtonsLayout;
    /**
     * 1-based start of the requested window, sent with to on every getInbox call; the paging steps
     * keep the two exactly 19 apart.
     */
    private int from = 1;
    private int to = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_message_inbox, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view just passed in, since onCreateView has already produced it.
        Button btnNext = getView().findViewById(R.id.msg_btnnext);
        Button btnPrevious = getView().findViewById(R.id.msg_btnprevious);
        navButtonsLayout = getView().findViewById(R.id.msg_btns);
        navButtonsLayout.setVisibility(View.GONE);

        // Both userid and token must be in the arguments set by whoever creates this fragment;
        // they are captured as finals for the click lambdas.
        Bundle args = getArguments();
        final int userId = args.getInt("userid");
        final String token = args.getString("token");

        btnNext.setOnClickListener(v -> {
            // Both values move by a page of 20: from 1 with to 20 becomes 21 and 40, then 41
            // and 60.
            from += 20;
            to += 20;
            // The non-cancelable dialog goes up before the request and stays until a callback
            // dismisses it, which blocks further taps while loading.
            showProgressDialog();
            loadMessages(userId, token);
            // Hiding the buttons keeps them from being pressed again for the page that is being
            // replaced.
            navButtonsLayout.setVisibility(View.GONE);
        });

        btnPrevious.setOnClickListener(v -> {
            // The guard keeps from at 1 or above: from 21 it returns to 1 and 20. At 1
            // nothing changes, but the list is still reloaded.
            if (from > 20) {
                from -= 20;
                to -= 20;
            }
            showProgressDialog();
            loadMessages(userId, token);
            navButtonsLayout.setVisibility(View.GONE);
        });

        // The first load uses the initial window of 1 to 20.
        showProgressDialog();
        loadMessages(userId, token);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any progress dialog still open is closed whenever onDestroy() runs.
        dismissProgressDialog();
    }

    /**
     * Each call builds a new dialog and overwrites the field, and because it can't be cancelled
     * only dismissProgressDialog closes it.
     */
    public void showProgressDialog() {
        progressDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        progressDialog.show();
    }

    private void loadMessages(int userId, String token) {
        // A new service proxy is created from the shared client for each request.
        ApiService api = ApiClient.getClient().create(ApiService.class);
        // from and to are read from the fields when this runs, so the values the click handlers
        // just changed are the ones sent.
        api.getInbox(userId, token, from, to).enqueue(new Callback<List<MessageItem>>() {
            @Override
            public void onResponse(Call<List<MessageItem>> call, Response<List<MessageItem>> response) {
                // The dialog is dismissed before the view check so that it still closes when the
                // fragment's view is gone.
                dismissProgressDialog();
                // A null view means the view was destroyed while the request was in flight;
                // returning avoids touching views or the context after that.
                if (getView() == null) return;
                if (response.isSuccessful()) {
                    List<MessageItem> messages = response.body();
                    // The body goes straight to showMessages, which builds a new adapter from it.
                    showMessages(messages);
                } else if (response.code() == 400) {
                    // Login rejected: clear the stored user and restart the main screen
                    Toast.makeText(getContext(), getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    new SessionStore(getContext()).saveUser("", "", "", "");
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Starting MainActivity with CLEAR_TOP and then finishing this activity leaves
                    // the main screen as the visible one.
                    getActivity().finish();
                } else {
                    // Any other unsuccessful code, such as 500, only shows a toast and leaves the
                    // displayed list untouched.
                    Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<MessageItem>> call, Throwable t) {
                dismissProgressDialog();
                if (getView() == null) return;
                // Only an IOException leads to the retry dialog; any other throwable ends with
                // just the progress dialog closed.
                if (t instanceof IOException) showNoInternetDialog();
            }
        });
    }

    private void showMessages(List<MessageItem> list) {
        // Every load sets a fresh adapter and layout manager on the same RecyclerView instead of
        // updating the existing ones.
        RecyclerView myrecycler = getView().findViewById(R.id.msg_myrecycler);
        MessageAdapter adapter = new MessageAdapter(getActivity(), list);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        myrecycler.setAdapter(adapter);
        myrecycler.setLayoutManager(layoutManager);
        myrecycler.setItemAnimator(new DefaultItemAnimator());

        // Below 20 items this block neither clears nor adds a listener. When it does run, clearing
        // first leaves exactly one listener after several pages.
        if (myrecycler.getAdapter().getItemCount() >= 20) {
            myrecycler.clearOnScrollListeners();
            // Show the paging buttons only once the end of the list is reached
            myrecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // With 20 items the buttons appear once findLastVisibleItemPosition() returns 19 or more, and hide
                    // again for any lower value.
                    if (layoutManager.findLastVisibleItemPosition() + 1 < recyclerView.getAdapter().getItemCount()) {
                        navButtonsLayout.setVisibility(View.GONE);
                    } else {
                        navButtonsLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when no dialog is open, so both callbacks and onDestroy can call it in any
     * order.
     */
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
            // Retry starts the intent from getActivity() again and then calls finish(). The screen is
            // recreated with the same extras rather than the request being repeated in place.
            startActivity(getActivity().getIntent());
            getActivity().finish();
        });
        // The dialog's title and text come from string resources, and its confirm button handles
        // the retry.
        dialog.show();
    }
}
