/*
 * Binds a list of replies to RecyclerView rows, each showing author, date, vote counts, a
 * best-answer label and the reply body rendered as right-to-left HTML in a WebView. Row listeners
 * lead to three flows: a long press opens a copy/share menu (plus edit and delete for the reply's
 * own author), the like and dislike buttons send a vote, and the avatar opens the author's page.
 * Network calls read the user id and token from SessionStore, run asynchronously through Retrofit,
 * and share one progress dialog field that showProgress sets and hideProgress clears. A successful
 * change rebuilds the screen by restarting the current activity's intent and finishing it, while
 * an HTTP 400 blanks the stored login and returns to MainActivity. A nested WebChromeClient moves
 * HTML5 fullscreen video into the activity's window and restores the window afterwards.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.internal.ContextUtils;

import models.MessageResponse;
import models.Reply;
import models.VoteResponse;

import api.ApiClient;
import api.ApiService;

import ir.elmezo.q2a.LoginActivity;
import ir.elmezo.q2a.MainActivity;
import ir.elmezo.q2a.PostContent;
import ir.elmezo.q2a.R;
import ir.elmezo.q2a.Register;
import ir.elmezo.q2a.SessionStore;
import ir.elmezo.q2a.UserPage;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.ReplyViewHolder> {

    /**
     * Backing list, indexed by adapter position; getItemCount reports its size and every binder
     * and click handler reads from it.
     */
    private List<Reply> replies;
    /**
     * Package-visible so ReplyOptionsListener can build dialogs, reach the clipboard and start
     * activities with it; deleteReply, voteReply and the menu listener also cast it to Activity,
     * so it must be one.
     */
    Context context;
    /**
     * The progress dialog last shown, or null; showProgress replaces it and hideProgress dismisses
     * it and resets it to null, so a second hide does nothing.
     */
    private SweetAlertDialog progressDialog;

    public ReplyAdapter(Context context, List<Reply> replies) {
        this.context = context;
        this.replies = replies;
    }

    /**
     * Sends the delete request for one reply, called by DeleteConfirmListener right after
     * showProgress, so the callbacks here are what close that dialog. The session's user id must
     * be a decimal string, since Integer.parseInt throws otherwise.
     */
    void deleteReply(int answer_id) {
        SessionStore sessionStore = new SessionStore(context);
        int userId = Integer.parseInt(sessionStore.getUserId());
        String token = sessionStore.getToken();
        // A fresh Retrofit service proxy per call; enqueue runs the request off the main thread
        // and delivers the callbacks back on it, so they may touch views and dialogs.
        ApiService api = ApiClient.getClient().create(ApiService.class);
        Call<MessageResponse> call = api.deleteReply(answer_id, userId, token);
        call.enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                if (response.isSuccessful()) {
                    hideProgress();
                    new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("حذف شد")
                            .setContentText(response.body().getMessage())
                            .setConfirmText("باشه")
                            .show();
                    // Relaunches the activity's own intent and finishes the current instance, so
                    // the whole screen is rebuilt from scratch.
                    Intent intent = ((Activity) context).getIntent();
                    context.startActivity(intent);
                    ((Activity) context).finish();

                } else if (response.code() == 400) {
                    // A 400 is treated as a rejected login: the stored session is blanked with
                    // four empty strings and the user is sent to MainActivity.
                    Toast.makeText(context, context.getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    new SessionStore(context).saveUser("", "", "", "");
                    Intent intent = new Intent(context, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity
                    // in the task instead of stacking a new copy on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }

            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                hideProgress();
                // Only an IOException, a network-level failure, gets a message; any other
                // throwable only closes the progress dialog.
                if (t instanceof IOException) {
                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Builds the long-press menu for one reply. The ids arrive as strings read back from the row's
     * id text views, so both must parse as ints. Each item array's order is the index the click
     * listener switches on: for example session user id "12" and reply author "12" give the
     * four-item menu, where index 2 reaches ReplyOptionsListener's delete case.
     */
    private void showReplyMenu(final String content, String reply_id, String user_id) {
        SessionStore sessionStore = new SessionStore(context);
        if (sessionStore.isLoggedIn()) {
            if (Integer.parseInt(sessionStore.getUserId()) == Integer.parseInt(user_id)) {
                String[] items = {context.getString(R.string.copy), context.getString(R.string.Edit), context.getString(R.string.Delete), context.getString(R.string.Share_text)};
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(items, new ReplyOptionsListener(this, content, reply_id));
                builder.show();

            } else {
                // Other users' replies get only copy at index 0 and share at index 1.
                String[] items = {context.getString(R.string.copy), context.getString(R.string.Share_text)};
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies the plain-text form made in onBindViewHolder, not the
                                // HTML.
                                ClipData clip = ClipData.newPlainText("text", content);
                                clipboard.setPrimaryClip(clip);
                                break;
                            case 1:
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "انجمن نمونه");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                                // createChooser makes the system show the app picker each time
                                // instead of reusing a default share target.
                                context.startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری با"));
                                break;
                        }
                    }
                });
                builder.show();

            }

        } else {
            // Logged-out users get the same copy and share menu as non-owners, and no id is parsed
            // on this path.
            String[] items = {context.getString(R.string.copy), context.getString(R.string.Share_text)};
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setItems(items, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                        case 0:
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text", content);
                            clipboard.setPrimaryClip(clip);
                            break;
                        case 1:
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "انجمن نمونه");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                            context.startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری با"));
                            break;

                    }
                }
            });
            builder.show();
        }

    }



    /**
     * Shown when a logged-out user taps like or dislike; the confirm button opens LoginActivity
     * and the cancel button opens Register, each dismissing the prompt first.
     */
    private void showLoginPrompt() {
        SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
        pDialog.setContentText(context.getString(R.string.like_dislike_notice_login));
        pDialog.setConfirmText("ورود");
        pDialog.setCancelText("عضويت");
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.dismiss();
                                                Intent intent = new Intent(context, LoginActivity.class);
                                                context.startActivity(intent);

                                            }
                                        }
        );

        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                           @Override
                                           public void onClick(SweetAlertDialog sDialog) {
                                               sDialog.dismiss();
                                               Intent intent = new Intent(context, Register.class);
                                               context.startActivity(intent);
                                           }
                                       }
        );
        pDialog.show();

    }

    /**
     * Sends a vote of 1 for like or -1 for dislike, matching the two button handlers; for example
     * liking reply 57 calls api.voteReply(userId, 57, token, 1). The caller shows the progress
     * dialog first.
     */
    private void voteReply(int reply_id, int vote) {
        SessionStore sessionStore = new SessionStore(context);
        int userId = Integer.parseInt(sessionStore.getUserId());
        String token = sessionStore.getToken();
        ApiService api = ApiClient.getClient().create(ApiService.class);
        Call<VoteResponse> call = api.voteReply(userId, reply_id, token, vote);
        call.enqueue(new Callback<VoteResponse>() {
            @Override
            public void onResponse(Call<VoteResponse> call, Response<VoteResponse> response) {
                // Runs before the status checks so any HTTP response, whatever its code, closes
                // the progress dialog.
                hideProgress();
                if (response.isSuccessful()) {
                    VoteResponse resp = response.body();
                    Toast.makeText(context, resp.getMessage(), Toast.LENGTH_LONG).show();
                    // Only the status string "1" triggers the rebuild; any other status leaves the
                    // screen as is after the server's message is shown.
                    if (resp.getStatus().equals("1")) {
                        Intent intent = ((Activity) context).getIntent();
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }

                } else if (response.code() == 400) {
                    Toast.makeText(context, context.getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    // Same rejected-login handling as in deleteReply.
                    new SessionStore(context).saveUser("", "", "", "");
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    ((Activity) context).finish();

                }

            }

            @Override
            public void onFailure(Call<VoteResponse> call, Throwable t) {
                hideProgress();
                // As in deleteReply, only an IOException shows a toast, here the generic
                // unknown-error string.
                if (t instanceof IOException) {
                    Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_SHORT).show();

                }
            }


        });
    }

    @Override
    public ReplyAdapter.ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params from XML apply.
        View view = LayoutInflater.from(context).inflate(R.layout.replies_list, parent, false);
        return new ReplyViewHolder(view);

    }

    /**
     * Fills a recycled row. Each listener closes over the position passed here, and every label,
     * visibility and listener is set on every bind so nothing carries over from the reply the
     * holder showed before.
     */
    @Override
    public void onBindViewHolder(final ReplyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The ids are stored as text in the row and read back below as strings for the long-press
        // menu.
        holder.replyIdText.setText(String.valueOf(replies.get(position).getId()));
        holder.userIdText.setText(String.valueOf(replies.get(position).getUserId()));
        holder.likeCountText.setText(replies.get(position).getLikeCount());
        holder.dislikeCountText.setText(replies.get(position).getDislikeCount());
        holder.usernameText.setText(replies.get(position).getUsername());
        holder.dateText.setText(replies.get(position).getDate());
        // Glide loads the avatar asynchronously and drops any earlier load into the same
        // ImageView, which matters when holders are reused.
        Glide.with(context)
                .load(replies.get(position).getAvatar())
                .into(holder.avatarImage);

        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reply whose user id is 0 opens no profile page.
                if (replies.get(position).getUserId() != 0) {
                    Intent intent = new Intent(context, UserPage.class);
                    intent.putExtra("userid", replies.get(position).getUserId());
                    intent.putExtra("username", replies.get(position).getUsername());
                    context.startActivity(intent);
                }
            }
        });


        // JavaScript and multiple windows are enabled for the reply HTML; FullscreenChromeClient
        // then handles fullscreen requests from its media.
        holder.contentView.getSettings().setJavaScriptEnabled(true);
        holder.contentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        holder.contentView.getSettings().setSupportMultipleWindows(true);

        holder.contentView.setWebChromeClient(new FullscreenChromeClient());
        // Wraps the reply in a right-to-left page whose CSS caps image width at the view, lays out
        // blockquotes left-to-right, and applies the bundled font to the body. The reply HTML goes
        // through PostContent.safeHtml before insertion.
        String descriptionContent =
                "<html dir='rtl'>" + "<style type='text/css'>img{max-width:100%;border: 1px solid #eee;border-radius:5px}" + "blockquote{margin:0;max-width:100%;text-align:left;direction:ltr;background-color:#f6f6f6;border-left: 5px solid #3498db;}" + "blockquote p{margin:0 0 0 5px;}" + "" + "@font-face {font-family: iransans;src:url('font/iransans.ttf') format('truetype');} body{font-family: 'iransans';text-align: justify;}" + "</style>" + "<body>" + PostContent.safeHtml(replies.get(position).getContent()) + "</body>";
        // The asset base URL makes the relative font path in the CSS resolve inside the app's
        // assets folder.
        holder.contentView.loadDataWithBaseURL("file:///android_asset/", descriptionContent, "text/html", "UTF-8", null);


        // Html.fromHtml drops the markup, giving the plain text that the copy and share actions
        // use.
        final String replyContent = Html.fromHtml(replies.get(position).getContent()).toString();
        final String replyId = holder.replyIdText.getText().toString();
        final String userId = holder.userIdText.getText().toString();
        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showReplyMenu(replyContent, replyId, userId);

                // Returning false leaves the long press unconsumed, so the WebView's own
                // long-press handling still runs after the menu opens.
                return false;
            }
        });

        // Both branches are needed because a recycled holder may still show the label from an
        // earlier best answer.
        if (replies.get(position).isBestAnswer() == 1) {
            holder.bestAnswerText.setVisibility(View.VISIBLE);
        } else {
            holder.bestAnswerText.setVisibility(View.GONE);

        }
        holder.dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is read at tap time, not bind time, so logging in elsewhere
                // takes effect without rebinding.
                boolean loggedIn = new SessionStore(context).isLoggedIn();
                if (loggedIn) {
                    showProgress();
                    // -1 marks a dislike; the like button below sends 1.
                    voteReply(replies.get(position).getId(), -1);
                } else {
                    showLoginPrompt();
                }
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean loggedIn = new SessionStore(context).isLoggedIn();
                if (loggedIn) {
                    showProgress();
                    voteReply(replies.get(position).getId(), 1);
                } else {
                    showLoginPrompt();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    /**
     * Looks up the row's views once per inflated layout so binding does no findViewById calls.
     */
    class ReplyViewHolder extends RecyclerView.ViewHolder {
        private TextView replyIdText;
        private TextView userIdText;
        private WebView contentView;
        private TextView usernameText;
        private TextView likeCountText;
        private TextView dislikeCountText;
        private TextView dateText;
        private ImageView avatarImage;
        private TextView bestAnswerText;
        private Button likeButton;
        private Button dislikeButton;


        ReplyViewHolder(View itemView) {
            super(itemView);
            replyIdText = itemView.findViewById(R.id.reply_id);
            userIdText = itemView.findViewById(R.id.replyuserid);
            contentView = itemView.findViewById(R.id.replycontent);
            usernameText = itemView.findViewById(R.id.username);
            likeCountText = itemView.findViewById(R.id.alike);
            dislikeCountText = itemView.findViewById(R.id.adislike);
            dateText = itemView.findViewById(R.id.userdate);
            avatarImage = itemView.findViewById(R.id.img);
            bestAnswerText = itemView.findViewById(R.id.best_answer_txt);
            likeButton = itemView.findViewById(R.id.btn_like_reply);
            dislikeButton = itemView.findViewById(R.id.btn_dislike_reply);


        }


    }


    /**
     * Public so DeleteConfirmListener can open it before a delete. Each call creates a new dialog
     * and stores it in progressDialog, the one hideProgress dismisses.
     */
    public void showProgress() {
        progressDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنيد");
        // Not cancelable, so back or an outside tap cannot close it while a request is running;
        // only hideProgress does.
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));

        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Handles WebView fullscreen video: the fields remember the fullscreen view, the window's UI
     * flags and requested orientation from before it, and the callback to notify when it closes.
     */
    private class FullscreenChromeClient extends WebChromeClient {

        private View customView;
        private int originalOrientation;
        private int originalUiVisibility;
        private CustomViewCallback customViewCallback;


        @Override
        public Bitmap getDefaultVideoPoster() {
            // Returns no poster while nothing is fullscreen; otherwise decodes the video_poster
            // drawable on each call.
            if (customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.video_poster);
        }


        /**
         * Undoes onShowCustomView: detaches the fullscreen view from the decor view, restores the
         * saved UI flags and orientation, then tells the WebView through the callback that
         * fullscreen ended. Requires a prior onShowCustomView, since customViewCallback must be
         * non-null here.
         */
        @SuppressLint("RestrictedApi")
        @Override
        public void onHideCustomView() {
            ((FrameLayout) ContextUtils.getActivity(context).getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            ContextUtils.getActivity(context).getWindow().getDecorView().setSystemUiVisibility(this.originalUiVisibility);
            ContextUtils.getActivity(context).setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @SuppressLint("RestrictedApi")
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a view is already fullscreen closes the current one and
            // ignores the new view.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // The UI flags and orientation are saved before anything changes so onHideCustomView
            // can put them back.
            this.originalUiVisibility = ContextUtils.getActivity(context).getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = ContextUtils.getActivity(context).getRequestedOrientation();
            // Kept for onHideCustomView, which must call it; the video view is then laid over the
            // whole window by adding it to the decor view, cast to FrameLayout, at match-parent
            // size.
            this.customViewCallback = callback;
            ((FrameLayout) ContextUtils.getActivity(context).getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Immersive fullscreen: hide status and navigation bars
            ContextUtils.getActivity(context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
