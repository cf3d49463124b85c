/*
 * Shows the messages the user has sent, one page at a time, using the user id and token from the
 * fragment arguments. onViewCreated sets up next and previous buttons that move the shared from
 * and to window by 20 and reload. Each load opens a blocking progress dialog, asks getSent for the
 * current window, and both callbacks close the dialog. A successful list goes to showMessages,
 * which rebuilds the list and, for pages of 20 or more, reveals the paging buttons at the list's
 * end. A 400 response clears the stored session and opens MainActivity, and a network IOException
 * offers a restart.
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

public class SentMessagesFragment extends Fragment {

    /**
     * Holds the currently shown progress dialog; it is nulled on dismissal so repeated dismiss
     * calls do nothing.
     */
    private SweetAlertDialog progressDialog;
    /**
     * Replaced on each showMessages call, and the scroll listener reads this field, so the end
     * check uses the current page's manager.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Holds the paging buttons; hidden at start and before each new request, and made visible only
     * by the scroll listener.
     */
    private RelativeLayout navButtonsLayout;
    /**
     * 1-based start of the window passed to getSent; the paging steps keep it 19 below to.
     */
    private int from = 1;
    private int to = 20;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the inflated view to
        // container.
        return inflater.inflate(R.layout.fragment_messages_sent, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() is the same view that was passed in, since onCreateView has returned it.
        Button btnNext = getView().findViewById(R.id.msgs_btnnext);
        Button btnPrevious = getView().findViewById(R.id.msgs_btnprevious);
        navButtonsLayout = getView().findViewById(R.id.msgs_btns);
        navButtonsLayout.setVisibility(View.GONE);

        // The creator of this fragment must supply userid and token in the arguments; both are
        // captured as finals for the click handlers.
        Bundle args = getArguments();
        final int userId = args.getInt("userid");
        final String token = args.getString("token");

        btnNext.setOnClickListener(v -> {
            // Each step advances by 20: from and to go from 1 and 20 to 21 and 40, then to 41
            // and 60.
            from += 20;
            to += 20;
            // The dialog can't be cancelled, so it blocks more taps until a callback dismisses it.
            showProgressDialog();
            loadMessages(userId, token);
            // The buttons are hidden so they can't be pressed again while the page is being
            // replaced.
            navButtonsLayout.setVisibility(View.GONE);
        });

        btnPrevious.setOnClickListener(v -> {
            // from never goes below 1: from 21 it goes back to 1 and 20. At 1 the values stay
            // put, but the reload still happens.
            if (from > 20) {
                from -= 20;
                to -= 20;
            }
            showProgressDialog();
            loadMessages(userId, token);
            navButtonsLayout.setVisibility(View.GONE);
        });

        // The first request covers messages 1 to 20.
        showProgressDialog();
        loadMessages(userId, token);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any progress dialog still showing is closed whenever onDestroy() runs.
        dismissProgressDialog();
    }

    /**
     * Each call replaces the field with a new dialog that only dismissProgressDialog closes.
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
        // A service proxy is built from the shared client for every load.
        ApiService api = ApiClient.getClient().create(ApiService.class);
        // from and to are read at call time, so a button's change made just before this call is
        // what gets sent.
        api.getSent(userId, token, from, to).enqueue(new Callback<List<MessageItem>>() {
            @Override
            public void onResponse(Call<List<MessageItem>> call, Response<List<MessageItem>> response) {
                // The dialog is dismissed before the view check so that it closes even when the
                // view is already gone.
                dismissProgressDialog();
                // A null view means the view was destroyed during the request; returning avoids
                // touching views or the context.
                if (getView() == null) return;
                if (response.isSuccessful()) {
                    List<MessageItem> messages = response.body();
                    showMessages(messages);
                } else if (response.code() == 400) {
                    // Login rejected: clear the stored user and restart the main screen
                    Toast.makeText(getContext(), getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    new SessionStore(getContext()).saveUser("", "", "", "");
                    Intent intent = new Intent(getContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // MainActivity starts with CLEAR_TOP and this activity then finishes, leaving
                    // the main screen on top.
                    getActivity().finish();
                } else {
                    // Other unsuccessful codes only show a toast; the current list stays as it
                    // was.
                    Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<MessageItem>> call, Throwable t) {
                dismissProgressDialog();
                if (getView() == null) return;
                // Only an IOException opens the retry dialog; other throwables just end with the
                // progress dialog closed.
                if (t instanceof IOException) showNoInternetDialog();
            }
        });
    }

    private void showMessages(List<MessageItem> list) {
        // Every load installs a new adapter and layout manager on the same RecyclerView.
        RecyclerView myrecycler = getView().findViewById(R.id.msgs_myrecycler);
        MessageAdapter adapter = new MessageAdapter(getActivity(), list);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        myrecycler.setAdapter(adapter);
        myrecycler.setLayoutManager(layoutManager);
        myrecycler.setItemAnimator(new DefaultItemAnimator());

        // With fewer than 20 items nothing here clears or adds a listener. When it runs, clearing
        // first keeps a single listener across pages.
        if (myrecycler.getAdapter().getItemCount() >= 20) {
            myrecycler.clearOnScrollListeners();
            // Show the paging buttons only once the end of the list is reached
            myrecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // For 20 items, findLastVisibleItemPosition() returning 19 or more shows the buttons, and any lower
                    // value hides them.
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
     * Does nothing when no dialog is open, so onDestroy and both callbacks can each call it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Called only from onFailure for an IOException.
     */
    private void showNoInternetDialog() {
        SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(getString(R.string.no_internet_text0));
        dialog.setContentText(getString(R.string.no_internet_text1));
        dialog.setConfirmText("تلاش مجدد");
        dialog.setConfirmClickListener(sweetAlertDialog -> {
            sweetAlertDialog.dismissWithAnimation();
            // Retry restarts the intent from getActivity() and then finishes. The screen comes back with the
            // original extras and loads from the beginning.
            startActivity(getActivity().getIntent());
            getActivity().finish();
        });
        // Title and text come from string resources, and the confirm button runs the retry.
        dialog.show();
    }
}
