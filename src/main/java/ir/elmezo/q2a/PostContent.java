/*
 * Shows one forum post with its replies, and lets a signed-in user reply, vote, edit or delete.
 * onCreate reads the post id and closed flag from the launching intent, starts loadPostDetails and
 * loadReplies behind one shared progress dialog, and wires the buttons. Each network action runs
 * through Retrofit's enqueue and updates the views in its callback. Reply text is built in the
 * EditText, where voice input and image upload append HTML through toSpannableWithLinks, and
 * submitReply sanitizes it and posts it. Post HTML is cleaned with Jsoup against postSafelist
 * before the WebView shows it, and FullscreenChromeClient moves WebView video into a full-screen
 * overlay on the window's decor view.
 */
package ir.elmezo.q2a;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.ReplyAdapter;
import app.fragments.TrackerApplication;

import utils.LocaleHelper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.theartofdev.edmodo.cropper.CropImage;

import models.MessageResponse;
import models.Post;
import models.PostReplyResponse;
import models.Reply;
import models.UploadResponse;
import models.VoteResponse;

import api.ApiClient;
import api.ApiService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Post Content Activity
 */

@SuppressWarnings("ConstantConditions")
public class PostContent extends AppCompatActivity {
    private static final FrameLayout.LayoutParams bottomLayoutParams =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
    //what a post or reply may hold in the WebView: text, paragraphs, images, quotes, links and media; no script or event handlers
    private static final Safelist postSafelist = Safelist.basicWithImages()
            .addAttributes("p", "dir")
            .addTags("video", "audio", "source")
            .addAttributes("video", "src", "poster", "controls", "width", "height")
            .addAttributes("audio", "src", "controls")
            .addAttributes("source", "src", "type")
            .addProtocols("video", "src", "http", "https")
            .addProtocols("video", "poster", "http", "https")
            .addProtocols("audio", "src", "http", "https")
            .addProtocols("source", "src", "http", "https");
    /**
     * Request code for speech recognition. It is final and initialized with a constant, so it can
     * be a case label in onActivityResult next to the picker's 200 and the cropper's request code.
     */
    private final int speechRequestCode = 100;
    /**
     * Receives the post author's image, loaded by Glide in loadPostDetails.
     */
    private ImageView imgImageView;
    /**
     * Header views filled by loadPostDetails. post_id and postuserid hold the post's id and its
     * author's id as text; showPostMenu and the delete and edit actions read these ids back from
     * them.
     */
    private TextView user_name, title, vip, post_id, replies_num, replies_text, like, dislike, postuserid, date;
    /**
     * Renders the post body. It is configured and loaded in loadPostDetails, and a long press on
     * it opens showPostMenu.
     */
    private WebView webView;
    /**
     * The one progress handle shared by every request. showProgress assigns a new dialog, and
     * dismissProgress closes it and sets it back to null.
     */
    private ProgressDialog mProgressDialog;
    private Button btn_new_reply;
    private SwipeRefreshLayout mySwipe;
    /**
     * Holds the reply being written. Its spans are turned to HTML and parsed back each time voice
     * text or an uploaded image is appended.
     */
    private EditText new_reply_content;
    private ImageView speakButton, attachimageReply;
    /**
     * Raw post HTML as the server sent it, kept unsanitized for copy and share. It stays null
     * until loadPostDetails succeeds, and showPostMenu does nothing until then.
     */
    private String htmlText;
    /**
     * Set by loadReplies from each reply in turn, so the last reply's value remains. An empty list
     * leaves it unchanged, which on first load is 0.
     */
    private int is_vip;
    /**
     * Written in the same loop as is_vip, from the last reply in the list.
     */
    private String vip_date;
    /**
     * The viewer's id sent with post and reply requests: the parsed session id when logged in,
     * otherwise 0. voteOnPost reuses it when it refreshes the details.
     */
    private int userid;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity's resources are used, so getString and the
        // inflated layout resolve through whatever configuration LocaleHelper applies.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Creates a fresh dialog and stores it in mProgressDialog. It is not cancelable, so it stays
     * up until a request callback calls dismissProgress.
     */
    public void showProgress() {
        mProgressDialog = new ProgressDialog(this, R.style.CustomProgress);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Starts the system speech recognizer with the free-form model and the fa-IR language tag. The
     * result comes back to onActivityResult under speechRequestCode. If no activity handles the
     * intent, the exception is ignored and the tap does nothing.
     */
    private void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "لطفا صحبت کنید");
        try {
            startActivityForResult(intent, speechRequestCode);
        } catch (ActivityNotFoundException ignored) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three flows share this method: recognized speech appended to the reply, an image picked
        // under code 200 and handed to the cropper, and the cropped image resized, compressed and
        // uploaded.
        switch (requestCode) {
            case speechRequestCode:
                if (resultCode == RESULT_OK && null != data) {
                    String allTheTxt, newstreamTxt;
                    // The recognizer returns a list of candidate transcripts; only the first one
                    // is used below.
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Converts the field's current spans, including image spans, back to HTML so
                    // earlier text and images survive when the field is rebuilt. When this gives
                    // an empty string, the recognized text is used on its own.
                    allTheTxt = Html.toHtml(new_reply_content.getText());
                    if (allTheTxt.equals(""))
                        newstreamTxt = result.get(0);
                    else
                        newstreamTxt = allTheTxt + "\n" + result.get(0);
                    // Parses the combined HTML back into spans, so any img tags show as images
                    // again and also carry their URL as a link.
                    new_reply_content.setText(toSpannableWithLinks(newstreamTxt, this, new_reply_content));
                }
                break;
            // Code 200 is the one the attach-image picker in onCreate starts with. The picked URI
            // goes to the cropper, whose result returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            case 200:
                if (resultCode == RESULT_OK && null != data) {
                    CropImage.activity(data.getData())
                            .start(this);
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK && null != data) {
                    try {
                        // The cropper writes the cropped image to a URI, which is decoded into a
                        // full bitmap here.
                        Uri resultUri = CropImage.getActivityResult(data).getUri();
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        float width = bitmap.getWidth();
                        float height = bitmap.getHeight();
                        // Only images wider than 800 px are redrawn. For example, 1600x1200 gives
                        // ratio 2 and a target of 800x600.
                        if (width > 800.0f) {
                            float ratio = width / 800;

                            int targetWidth = 800;
                            // The height follows the same ratio, truncated to an int, which keeps
                            // the aspect ratio.
                            int targetHeight = (int) (height / ratio);

                            Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(result);

                            // Same factor as 1/ratio: 800/1600 = 0.5 in the example.
                            float scale = (float) targetWidth / width;

                            // Centers the drawing vertically. It is only nonzero through int
                            // truncation: height 1201 gives targetHeight 600 and dy = (600 -
                            // 600.5) / 2 = -0.25.
                            float dy = (targetHeight - (height * scale)) / 2;
                            Matrix transformation = new Matrix();
                            transformation.postTranslate(0, dy);
                            // preScale goes before the existing translate, so each pixel is scaled
                            // first and then shifted by dy.
                            transformation.preScale(scale, scale);

                            Paint paint = new Paint();
                            // Bilinear filtering smooths the downscaled pixels instead of sampling
                            // only the nearest one.
                            paint.setFilterBitmap(true);

                            canvas.drawBitmap(bitmap, transformation, paint);


                            // Encodes first at quality 100. Sizes are measured in whole KB by
                            // integer division, so the loop stops once the JPEG is under 501 *
                            // 1024 = 513024 bytes.
                            result.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            int streamLength = stream.toByteArray().length / 1024;
                            int quality = 95;
                            // Tries quality 95, 90 and so on down to 5. When quality reaches 0 the
                            // loop ends and the last attempt is kept, even if it is still over the
                            // limit.
                            while (streamLength > 500 && quality > 0) {
                                stream.reset();
                                result.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                                streamLength = stream.toByteArray().length / 1024;
                                quality = quality - 5;
                            }


                            // The upload is enqueued first and the dialog shown second. Retrofit
                            // delivers its callback on the main thread only after this method
                            // returns, so dismissProgress always finds the dialog already set.
                            uploadImage(stream.toByteArray());
                            showProgress();

                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            int streamLength = stream.toByteArray().length / 1024;
                            int quality = 95;
                            while (streamLength > 500 && quality > 0) {
                                stream.reset();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                                streamLength = stream.toByteArray().length / 1024;
                                quality = quality - 10;
                            }
                            uploadImage(stream.toByteArray());
                            showProgress();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PostContent.this, R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports a screen view to the analytics tracker held by the application object, which
        // must be a TrackerApplication.
        Tracker mTracker = ((TrackerApplication) getApplication()).getTracker();
        mTracker.setScreenName("PostContent");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_post_content);

        ImageView gobackarrow = findViewById(R.id.gobackpostcontent);
        gobackarrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the superclass back handling directly, so the arrow acts like the system
                // back button.
                PostContent.super.onBackPressed();
            }
        });

        post_id = findViewById(R.id.post_id);
        webView = findViewById(R.id.postcontent);
        title = findViewById(R.id.titleincontent);
        // A long press on the post body opens the copy, share, edit and delete menu. Returning
        // false lets the WebView's own long-press handling run as well.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showPostMenu();
                return false;
            }
        });
        user_name = findViewById(R.id.username);
        vip = findViewById(R.id.is_vip);
        vip.setVisibility(View.GONE);
        postuserid = findViewById(R.id.postuserid);
        date = findViewById(R.id.userdate);
        replies_num = findViewById(R.id.replies);
        replies_text = findViewById(R.id.textView4);
        like = findViewById(R.id.like);
        dislike = findViewById(R.id.dislike);
        imgImageView = findViewById(R.id.img);
        ConstraintLayout userinfo = findViewById(R.id.userinfo);
        btn_new_reply = findViewById(R.id.btn_new_reply);
        new_reply_content = findViewById(R.id.new_reply_content);
        speakButton = findViewById(R.id.speakButtonReply);
        attachimageReply = findViewById(R.id.attachimageReply);
        TextView isclosed = findViewById(R.id.isclosed_txt);
        Button btn_like_post = findViewById(R.id.btn_like_post);
        Button btn_dislike_post = findViewById(R.id.btn_dislike_post);
        // Both values come from the launching intent's extras. getInt yields 0 when a key is
        // missing, so a missing "closed" counts as open.
        final int postId = getIntent().getExtras().getInt("id");
        int closed = getIntent().getExtras().getInt("closed");

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceInput();
            }
        });

        final SessionStore session = new SessionStore(PostContent.this);
        // The session id is stored as a string and parsed to an int. Logged-out viewers are sent
        // as user 0.
        if (session.isLoggedIn()) {

            userid = Integer.parseInt(session.getUserId());
        } else {
            userid = 0;
        }
        // One progress dialog covers both loads. Whichever callback arrives first dismisses it and
        // nulls the field, so the second callback finds nothing to close.
        showProgress();
        loadPostDetails(userid, postId);
        loadReplies(userid, postId);
        mySwipe = findViewById(R.id.mySwipe);
        // Pull-to-refresh reloads only the replies. The spinner is stopped at once because the
        // progress dialog shows the wait instead.
        mySwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showProgress();
                loadReplies(userid, postId);
                mySwipe.setRefreshing(false);
            }
        });
        // A closed post hides every reply control and keeps the closed notice. An open post hides
        // the notice instead.
        if (closed == 1) {
            new_reply_content.setVisibility(View.GONE);
            btn_new_reply.setVisibility(View.GONE);
            speakButton.setVisibility(View.GONE);
            attachimageReply.setVisibility(View.GONE);
        } else {
            isclosed.setVisibility(View.GONE);
        }
        // Logged-out viewers lose the input field and tools, but btn_new_reply stays visible on
        // open posts so tapping it can offer login or registration.
        if (!session.isLoggedIn()) {
            new_reply_content.setVisibility(View.GONE);
            speakButton.setVisibility(View.GONE);
            attachimageReply.setVisibility(View.GONE);
        }
        // Logged-in users submit the reply. Everyone else gets a dialog whose confirm button opens
        // LoginActivity and whose cancel button opens Register.
        btn_new_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!session.isLoggedIn()) {
                    SweetAlertDialog dialog = new SweetAlertDialog(PostContent.this, SweetAlertDialog.WARNING_TYPE);
                    dialog.setContentText(getString(R.string.login_or_register_notice_newreply));
                    dialog.setConfirmText("ورود");
                    dialog.setCancelText("عضويت");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(PostContent.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                    dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(PostContent.this, Register.class);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                } else {
                    submitReply();
                }
            }
        });

        // Shows a notice first. Confirming opens the system content picker for any image type, and
        // the result arrives in onActivityResult under code 200.
        attachimageReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SweetAlertDialog dialog = new SweetAlertDialog(PostContent.this, SweetAlertDialog.WARNING_TYPE);
                dialog.setTitle("هشدار");
                dialog.setContentText(getString(R.string.select_img_notice));
                dialog.setConfirmText("باشه");
                dialog.setCancelText("کنسل");
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, 200);
                    }
                });
                dialog.show();

            }
        });
        // Sends an upvote (+1) when logged in, otherwise shows the same login-or-register dialog
        // as the reply button. The progress dialog is shown before voteOnPost so that its callback
        // has something to dismiss.
        btn_like_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionStore session = new SessionStore(PostContent.this);
                if (session.isLoggedIn()) {
                    showProgress();
                    voteOnPost(postId, +1);
                } else {
                    SweetAlertDialog dialog = new SweetAlertDialog(PostContent.this, SweetAlertDialog.WARNING_TYPE);
                    dialog.setContentText(getString(R.string.like_dislike_notice_login));
                    dialog.setConfirmText("ورود");
                    dialog.setCancelText("عضویت");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(PostContent.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                    dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(PostContent.this, Register.class);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                }
            }
        });
        // Mirrors the like button with action -1.
        btn_dislike_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SessionStore session = new SessionStore(PostContent.this);
                if (session.isLoggedIn()) {
                    showProgress();
                    voteOnPost(postId, -1);
                } else {
                    SweetAlertDialog dialog = new SweetAlertDialog(PostContent.this, SweetAlertDialog.WARNING_TYPE);
                    dialog.setContentText(getString(R.string.like_dislike_notice_login));
                    dialog.setConfirmText("ورود");
                    dialog.setCancelText("عضویت");
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(PostContent.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                    dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(PostContent.this, Register.class);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Checks length on the plain text but sends the HTML form of the field, sanitized down to text
     * and img tags. For example, a 19-character reply gets the error and no request is made.
     */
    private void submitReply() {
        String reply_content_text = new_reply_content.getText().toString();
        String content = sanitizeHtml(Html.toHtml(new_reply_content.getText()));

        // Reads the post id again from the intent, as onCreate does, rather than from a field.
        int postId = getIntent().getExtras().getInt("id");
        if (TextUtils.isEmpty(reply_content_text) || reply_content_text.length() < 20) {
            new_reply_content.setError(getString(R.string.error_reply_required));
        } else {
            showProgress();
            SessionStore session = new SessionStore(PostContent.this);
            // Reached only from the reply button's logged-in branch, so the session holds a
            // parseable id and a token.
            int userId = Integer.parseInt(session.getUserId());
            String auth = session.getToken();
            postReply(postId, userId, content, auth);
        }
    }

    /**
     * Safe to call any number of times. Nulling the field makes every later call a no-op until
     * showProgress runs again.
     */
    private void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any dialog still open so its window is not left attached to the finished
        // activity.
        dismissProgress();
    }

    /**
     * Fetches the post as seen by loggedInUserId, fills the header views and loads the sanitized
     * body into the WebView. voteOnPost calls it again after a vote so the counts refresh.
     */
    private void loadPostDetails(int loggedInUserId, int postId) {
        ApiService api_interface = ApiClient.getClient().create(ApiService.class);
        final Call<Post> call = api_interface.getPostDetails(loggedInUserId, postId);

        call.enqueue(new Callback<Post>() {
            @Override
            @SuppressLint("SetJavaScriptEnabled")
            public void onResponse(Call<Post> call, Response<Post> response) {
                // Responses can arrive after the activity has been destroyed. Returning early
                // avoids touching its views, Glide or dialogs.
                if (isDestroyed()) return;
                dismissProgress();
                if (response.isSuccessful()) {
                    Post post_detail_response = response.body();
                    com.bumptech.glide.Glide.with(PostContent.this).load(post_detail_response.getImage()).into(imgImageView);
                    user_name.setText(post_detail_response.getUsername());
                    title.setText(post_detail_response.getTitle());
                    date.setText(post_detail_response.getDate());
                    replies_num.setText(post_detail_response.getReplies());
                    // Builds the section label by appending the reply count in parentheses to the
                    // localized text.
                    replies_text.setText(getString(R.string.replies_text) + " (" + post_detail_response.getReplies() + ")");
                    like.setText(post_detail_response.getLikes());
                    dislike.setText(post_detail_response.getDislikes());
                    post_id.setText(String.valueOf(post_detail_response.getId()));
                    postuserid.setText(String.valueOf(post_detail_response.getUserId()));
                    // Keeps the raw server HTML for showPostMenu's copy and share. Only the
                    // WebView gets the safeHtml version.
                    htmlText = post_detail_response.getContent();
                    // JavaScript and multiple-window support are switched on before loading, and
                    // FullscreenChromeClient is installed so that in-page video can go full
                    // screen.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.getSettings().setSupportMultipleWindows(true);
                    webView.setWebChromeClient(new FullscreenChromeClient());
                    // Uses the asset folder as the base URL so the stylesheet's relative font URL
                    // resolves to assets/font/iransans.ttf. The wrapper sets right-to-left layout,
                    // caps images at the view's width and styles blockquotes left-to-right.
                    webView.loadDataWithBaseURL("file:///android_asset/", "<html dir='rtl'><style type='text/css'>img{max-width:100%;border: 2px solid #ddd;border-radius:5px}blockquote{margin:0;max-width:100%;text-align:left;direction:ltr;background-color:#f6f6f6;border-left: 5px solid #3498db;}blockquote p{margin:0 0 0 5px;}@font-face {font-family: iransans;src:url('font/iransans.ttf') format('truetype');} body{font-family: 'iransans';text-align: justify;}</style><body>" + safeHtml(post_detail_response.getContent()) + "</body>", "text/html", "UTF-8", null);


                }
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgress();
                // Only network-level failures (IOException) open the retry dialog. Other failures,
                // such as a response that cannot be parsed, just close the progress dialog.
                if (t instanceof IOException) {
                    showConnectionError();
                }
            }
        });
    }

    /**
     * Loads the replies and picks one of three outcomes. Logged-out viewers see the vip label as a
     * login prompt. Logged-in viewers with is_vip 1 get the list. Everyone else sees a label that
     * opens Payment.
     */
    private void loadReplies(final int userId, final int postId) {
        ApiService api_interface = ApiClient.getClient().create(ApiService.class);
        Call<List<Reply>> call = api_interface.getReplies(userId, postId);

        call.enqueue(new Callback<List<Reply>>() {
            @Override
            public void onResponse(Call<List<Reply>> call, Response<List<Reply>> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    List<Reply> replies = response.body();
                    // The loop only records is_vip and vip_date from each reply, so the last reply
                    // decides which branch below runs.
                    for (Reply reply : replies) {
                        is_vip = reply.getIsVip();
                        vip_date = String.valueOf(reply.getVipDate());
                    }
                    // Login is checked again at response time, so a session that changed since
                    // onCreate is taken into account.
                    if (!new SessionStore(PostContent.this).isLoggedIn()) {
                        vip.setVisibility(View.VISIBLE);
                        vip.setText(R.string.please_login_replies);
                        vip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SweetAlertDialog dialog = new SweetAlertDialog(PostContent.this, SweetAlertDialog.WARNING_TYPE);
                                dialog.setContentText(getString(R.string.please_login_replies));
                                dialog.setConfirmText("ورود");
                                dialog.setCancelText("عضويت");
                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(PostContent.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(PostContent.this, Register.class);
                                        startActivity(intent);
                                    }
                                });
                                dialog.show();
                            }
                        });
                    } else {

                        if (is_vip == 1) {
                            vip.setVisibility(View.GONE);
                            showReplies(replies);
                        } else {
                            vip.setVisibility(View.VISIBLE);
                            vip.setText("برای مشاهده پاسخ ها باید اشتراک تهیه کنید");
                            vip.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(PostContent.this, Payment.class);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    if (vip_date == null) {
                        vip.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Reply>> call, Throwable t) {
                dismissProgress();
                if (t instanceof IOException) {
                    Toast.makeText(PostContent.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Builds a new adapter and layout manager on each call, so a refresh replaces the previous
     * list completely.
     */
    private void showReplies(List<Reply> replies) {
        RecyclerView repliesRecyclerView = findViewById(R.id.replies_recycler);
        RecyclerView.Adapter adapter = new ReplyAdapter(this, replies);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        repliesRecyclerView.setAdapter(adapter);
        repliesRecyclerView.setLayoutManager(layoutManager);
        repliesRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    //strips html tags but keeps img tags, which are masked before parsing and restored afterwards
    private String sanitizeHtml(String htmlContent) {
        // Renames any opening img tag, in any case and with spaces after "<", to a marker. The
        // tag's attributes then pass through Html.fromHtml as plain text while all other tags are
        // dropped. For example, <img src="a.png"> comes back unchanged after the restore below.
        htmlContent = htmlContent.replaceAll("< *[iI][mM][gG]", "_iimmgg");
        htmlContent = Html.fromHtml(htmlContent).toString();
        // Multiline mode makes ^ match at each line start, so this deletes empty or
        // whitespace-only lines, such as those Html.fromHtml leaves after paragraphs.
        htmlContent = htmlContent.replaceAll("(?m)^[ \t]*\r?\n", "");
        // Turns the marker back into an opening img tag. Text that already contained the marker
        // would also become a tag here.
        htmlContent = htmlContent.replaceAll("_iimmgg", "<img");
        return htmlContent;
    }

    //cleans a post's or reply's html with postSafelist before a WebView shows it
    public static String safeHtml(String htmlContent) {
        // Jsoup removes tags not in postSafelist (keeping their text) and strips attributes and
        // URL protocols it does not list. Turning pretty printing off stops Jsoup from reindenting
        // the markup, which would add whitespace between elements.
        return Jsoup.clean(htmlContent, "", postSafelist, new Document.OutputSettings().prettyPrint(false));
    }

    /**
     * post_id is the text of the hidden id view, parsed back to an int. The request is authorized
     * by the session user id and token.
     */
    private void deletePost(String post_id) {
        SessionStore session = new SessionStore(this);
        int postId = Integer.parseInt(post_id);
        int userId = Integer.parseInt(session.getUserId());
        String auth = session.getToken();


        ApiService api_interface = ApiClient.getClient().create(ApiService.class);
        Call<MessageResponse> call = api_interface.deletePost(postId, userId, auth);

        call.enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                if (isDestroyed()) return;
                dismissProgress();
                // On success, confirming the server's message returns to MainActivity with
                // CLEAR_TOP and finishes this screen, since the post no longer exists.
                if (response.isSuccessful()) {
                    MessageResponse message_response = response.body();
                    SweetAlertDialog pDialog = new SweetAlertDialog(PostContent.this, SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setContentText(message_response.getMessage());
                    pDialog.setConfirmText("باشه");
                    pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            Intent intent = new Intent(PostContent.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            PostContent.this.finish();
                        }
                    }).show();
                } else if (response.code() == 400) {
                    Toast.makeText(PostContent.this, getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    SessionStore session = new SessionStore(PostContent.this);
                    session.saveUser("", "", "", "");
                    Intent intent = new Intent(PostContent.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    PostContent.this.finish();
                } else {
                    Toast.makeText(PostContent.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgress();
                if (t instanceof IOException) {
                    showConnectionError();
                }
            }
        });
    }

    /**
     * Builds one of three item menus: copy and share for logged-out viewers, copy, edit, delete
     * and share for the post's author, and copy and share for other users. Cases match array
     * positions, so reordering items requires renumbering the cases.
     */
    private void showPostMenu() {
        SessionStore session = new SessionStore(PostContent.this);
        AlertDialog.Builder dialog;
        // Before loadPostDetails succeeds there is nothing to copy, so the long press is ignored.
        if (htmlText == null) {
            return;
        }
        // Html.fromHtml reduces the raw post HTML to plain text for the clipboard and for the
        // share intent.
        final String ready_to_copy_content = String.valueOf(Html.fromHtml(htmlText));

        if (!session.isLoggedIn()) {

            final CharSequence[] items = {getString(R.string.copy), getString(R.string.Share_text)};
            dialog = new AlertDialog.Builder(this);
            dialog.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("text", ready_to_copy_content);
                            clipboard.setPrimaryClip(clip);
                            break;
                        case 1:
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, ready_to_copy_content);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "انجمن نمونه");
                            startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری با"));
                            break;
                    }
                }
            });
        } else {
            String post_user_id = postuserid.getText().toString();
            // postuserid stays empty until the details load, and Integer.parseInt below would fail
            // on an empty string.
            if (post_user_id.equals("")) {
                return;
            }
            // Ownership is decided by comparing the session user id with the author id shown in
            // the hidden view.
            if (Integer.parseInt(session.getUserId()) == Integer.parseInt(post_user_id)) {
                final CharSequence[] items = {getString(R.string.copy), getString(R.string.Edit), getString(R.string.Delete), getString(R.string.Share_text)};
                dialog = new AlertDialog.Builder(this);
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int item) {
                        switch (item) {
                            case 0:
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text", ready_to_copy_content);
                                clipboard.setPrimaryClip(clip);
                                break;
                            case 1:
                                Intent intent = new Intent(PostContent.this, Post_edit.class);
                                intent.putExtra("post_id", post_id.getText().toString());
                                startActivity(intent);
                                // The edit screen receives the post id as a string and replaces
                                // this screen, which is finished.
                                finish();
                                break;
                            case 2:

                                SweetAlertDialog dialog = new SweetAlertDialog(PostContent.this, SweetAlertDialog.WARNING_TYPE);
                                dialog.setTitle("هشدار");
                                dialog.setContentText(getString(R.string.delete_post_notice));
                                dialog.setConfirmText("بله");
                                dialog.setCancelText("خیر");
                                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        dialog.dismiss();
                                        // The progress dialog is shown before deletePost so its
                                        // callback has a dialog to dismiss.
                                        showProgress();
                                        deletePost(post_id.getText().toString());

                                    }
                                });
                                dialog.show();
                                break;
                            case 3:
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, ready_to_copy_content);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "انجمن نمونه");
                                startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری با"));
                                break;
                        }
                    }
                });
            } else {
                final CharSequence[] items = {getString(R.string.copy), getString(R.string.Share_text)};
                dialog = new AlertDialog.Builder(this);
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text", ready_to_copy_content);
                                clipboard.setPrimaryClip(clip);
                                break;
                            case 1:
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, ready_to_copy_content);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "انجمن نمونه");
                                startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری با"));
                                break;
                        }

                    }
                });
            }
        }
        dialog.show();
    }

    /**
     * Retry restarts this activity with the same intent and finishes the current one, so every
     * load runs again from onCreate.
     */
    private void showConnectionError() {
        new SweetAlertDialog(PostContent.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.no_internet_text0))
                .setContentText(getString(R.string.no_internet_text1))
                .setConfirmText("تلاش مجدد")
                .setConfirmClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                startActivity(getIntent());
                                PostContent.this.finish();
                            }
                        }).show();
    }

    /**
     * Sends the reply with the session id and token. error 1 in the body shows an error dialog and
     * keeps the typed text. Any other success shows a non-cancelable dialog whose confirm returns
     * to MainActivity. Status 400 clears the session the same way deletePost does.
     */
    private void postReply(int postId, int userId, String content, String auth) {
        ApiService api_interface = ApiClient.getClient().create(ApiService.class);
        Call<PostReplyResponse> call = api_interface.sendReply(postId, userId, content, auth);

        call.enqueue(new Callback<PostReplyResponse>() {
            // Shared by the success path: it closes the dialog, clears back to MainActivity and
            // finishes this screen.
            private void returnToMain(SweetAlertDialog dialog) {
                dialog.cancel();
                Intent intent = new Intent(PostContent.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                PostContent.this.finish();
            }

            @Override
            public void onResponse(Call<PostReplyResponse> call, Response<PostReplyResponse> response) {
                if (isDestroyed()) return;
                dismissProgress();
                if (response.isSuccessful()) {
                    SweetAlertDialog dialog;
                    if (response.body().getError() == 1) {
                        dialog = new SweetAlertDialog(PostContent.this, SweetAlertDialog.ERROR_TYPE);
                        dialog.setTitleText("خطا!").setContentText(response.body().getMessage());
                    } else {
                        dialog = new SweetAlertDialog(PostContent.this, SweetAlertDialog.SUCCESS_TYPE);
                        dialog.setContentText(response.body().getMessage());
                        dialog.setConfirmText("باشه");
                        dialog.setCancelable(false);
                        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                returnToMain(sDialog);
                            }
                        });
                    }
                    dialog.show();
                } else if (response.code() == 400) {
                    Toast.makeText(PostContent.this, getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    SessionStore session = new SessionStore(PostContent.this);
                    session.saveUser("", "", "", "");
                    Intent intent = new Intent(PostContent.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    PostContent.this.finish();
                } else {
                    Toast.makeText(PostContent.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<PostReplyResponse> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgress();
                if (t instanceof IOException) {
                    showConnectionError();
                }
            }
        });
    }

    /**
     * Sends the JPEG bytes as multipart part "imgu", named after the current time in milliseconds,
     * with the user id as a second part. On success the returned URL is appended to the reply as
     * an img tag, and GlideImageGetter loads it into the field.
     */
    private void uploadImage(byte[] compressedBitmap) {
        SessionStore session = new SessionStore(this);
        String userId = session.getUserId();
        ApiService api_interface = ApiClient.getClient().create(ApiService.class);

        RequestBody imageBody = RequestBody.create(MediaType.parse("image/*"), compressedBitmap);
        // The session user id is passed as a raw string here, unlike voteOnPost and submitReply,
        // which parse it to an int.
        Call<UploadResponse> call = api_interface.uploadImage(MultipartBody.Part.createFormData("imgu", System.currentTimeMillis() + ".jpg", imageBody), RequestBody.create(MediaType.parse("multipart/form-data"), userId));
        call.enqueue(new Callback<UploadResponse>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                dismissProgress();
                if (response.isSuccessful()) {
                    // A successful HTTP status can still carry error 1 in the body. In that case
                    // only the server's message is shown and the reply text is left as it was.
                    if (response.body().getError() == 1) {
                        Toast.makeText(PostContent.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        String message = response.body().getMessage();
                        Toast.makeText(PostContent.this, message, Toast.LENGTH_SHORT).show();
                        String newImg = "<img src=\"" + response.body().getUrl() + "\" >\n";
                        // The existing reply is converted to HTML first so earlier images are
                        // kept, and the new tag plus a line break go at the end.
                        String allTheTxt = Html.toHtml(new_reply_content.getText()) + "\n" + newImg + "<br>";
                        new_reply_content.setText(toSpannableWithLinks(allTheTxt, PostContent.this, new_reply_content));
                    }
                } else {
                    Toast.makeText(PostContent.this, R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                dismissProgress();
                if (t instanceof IOException) {
                    Toast.makeText(PostContent.this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * action is +1 for like and -1 for dislike. Status "1" in the body means the vote counted, and
     * the post details are reloaded so the like and dislike counts update.
     */
    private void voteOnPost(int postId, final int action) {
        SessionStore session = new SessionStore(this);
        int userId = Integer.parseInt(session.getUserId());
        String auth = session.getToken();
        ApiService api_interface = ApiClient.getClient().create(ApiService.class);
        Call<VoteResponse> call = api_interface.votePost(userId, postId, auth, action);
        call.enqueue(new Callback<VoteResponse>() {
            @Override
            public void onResponse(Call<VoteResponse> call, Response<VoteResponse> response) {
                // Unlike the other callbacks, there is no isDestroyed check before the dialog is
                // dismissed and toasts are shown.
                dismissProgress();
                if (response.isSuccessful()) {
                    VoteResponse voting_response = response.body();
                    Toast.makeText(PostContent.this, voting_response.getMessage(), Toast.LENGTH_LONG).show();
                    if (voting_response.getStatus().equals("1")) {
                        loadPostDetails(userid, postId);
                    }
                } else if (response.code() == 400) {
                    Toast.makeText(PostContent.this, getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    SessionStore session = new SessionStore(PostContent.this);
                    session.saveUser("", "", "", "");
                    Intent intent = new Intent(PostContent.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    PostContent.this.finish();
                }
            }

            @Override
            public void onFailure(Call<VoteResponse> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgress();
                // Every failure opens the retry dialog here, not only IOException as in the other
                // callbacks.
                showConnectionError();
            }
        });
    }


    /**
     * Parses HTML into spans with GlideImageGetter supplying images for the given TextView. Each
     * ImageSpan then also gets a URLSpan over the same range with the same flags, pointing at the
     * image's source URL.
     */
    private Spannable toSpannableWithLinks(String htmlContent, final Context context, TextView textView) {

        Spannable spanned = (Spannable) Html.fromHtml(htmlContent, new GlideImageGetter(context, textView), null);
        int end = spanned.length();

        // Spans are collected across the whole text once, before new URLSpans are added, so the
        // loop only visits the image spans produced by parsing.
        for (ImageSpan span : spanned.getSpans(0, end, ImageSpan.class)) {
            int flags = spanned.getSpanFlags(span);
            int start = spanned.getSpanStart(span);
            int spanEnd = spanned.getSpanEnd(span);
            URLSpan urlSpan = new URLSpan(span.getSource());
            spanned.setSpan(urlSpan, start, spanEnd, flags);
        }

        return spanned;
    }

    /**
     * Handles WebView requests to show video full screen. The video view is added over the
     * activity's decor view, the previous system UI flags and orientation are saved, and immersive
     * flags are applied; onHideCustomView puts everything back.
     */
    private class FullscreenChromeClient extends WebChromeClient {
        /**
         * Non-null only while a full-screen view is shown; the show and hide methods and the
         * poster method check it.
         */
        private View customView;
        private WebChromeClient.CustomViewCallback customViewCallback;
        private int originalOrientation;
        private int originalSystemUiVisibility;

        FullscreenChromeClient() {
        }

        /**
         * Returns no poster while nothing is full screen, and the bundled video_poster drawable
         * while a custom view is shown.
         */
        public Bitmap getDefaultVideoPoster() {
            if (customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(PostContent.this.getApplicationContext().getResources(), R.drawable.video_poster);
        }

        /**
         * Removes the overlay, restores the saved UI flags and orientation, then calls
         * onCustomViewHidden so the WebView leaves its full-screen state.
         */
        public void onHideCustomView() {
            ((FrameLayout) PostContent.this.getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            PostContent.this.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
            PostContent.this.setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second show request while one view is already up closes the current view and drops
            // the new one.
            if (this.customView != null) {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // Saves the current UI flags and requested orientation before changing them, so
            // onHideCustomView can restore them exactly.
            this.originalSystemUiVisibility = PostContent.this.getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = PostContent.this.getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout) PostContent.this.getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Hides the status and navigation bars and lets content lay out beneath them. The
            // immersive flag keeps the bars hidden until the user swipes them back.
            PostContent.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
