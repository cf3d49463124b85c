/*
 * Edits an existing forum post. onCreate reads the post id from the "post_id" string extra,
 * loadPost fetches the post and fills the title, content and tag fields, and the submit button
 * runs validateAndSubmit, which sends the edit through submitPost. Content is held as spanned
 * HTML: cleanHtml and fromHtmlWithImageLinks convert stored HTML for the editor while keeping img
 * tags. Speech input and image attachments return through onActivityResult, which either appends
 * the recognized text or compresses, uploads and inserts an image. One progressDialog field is
 * shared by every network path and is cleared through dismissProgressDialog.
 */
package ir.elmezo.q2a;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;
import api.ApiService;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.theartofdev.edmodo.cropper.CropImage;

import utils.LocaleHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import models.MessageResponse;
import models.PostDetail;
import models.UploadResponse;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Post_edit extends AppCompatActivity {
    private SweetAlertDialog progressDialog;
    private EditText titleEdit, contentEdit, tagsEdit;
    /**
     * These views hold the loaded post id and closed flag; submitPost parses closedView back with
     * Integer.parseInt, so it must contain the number loadPost wrote.
     */
    private TextView postIdView, closedView;
    /**
     * Request code for speech recognition; it must stay a compile-time constant because
     * onActivityResult uses it as a case label, next to 200 for the picker and the cropper's own
     * code.
     */
    private final int speechRequestCode = 100;

    /**
     * Html.fromHtml would reduce img tags to placeholder characters, so each "<img" (any letter
     * case, spaces allowed after "<") is first swapped for the marker _iimmgg. The HTML is then
     * flattened to text and whitespace-only lines are dropped. Each marker becomes a newline plus
     * "<img" again, so "<IMG src=x>" survives as the literal text "<img src=x>" on its own line.
     */
    private String cleanHtml(String html){
        String text = Html.fromHtml(html.replaceAll("< *[iI][mM][gG]","_iimmgg")).toString();
        return text.replaceAll("(?m)^[ \t]*\r?\n", "").replaceAll("_iimmgg","\n<img");
    }
    /**
     * Retry restarts this screen with the same intent, so the post_id extra is reused and loadPost
     * runs again.
     */
    private void showNoInternetDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.no_internet_text0))
                .setContentText(getString(R.string.no_internet_text1))
                .setConfirmText("تلاش مجدد")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        startActivity(getIntent());
                        finish();
                    }
                })
                .show();
    }

    /**
     * userId is parsed from the stored string, so an empty or non-numeric id throws
     * NumberFormatException before any request. On success the app opens PostContent with the post
     * id and closed flag. On HTTP 400 it clears the session and returns to MainActivity with
     * CLEAR_TOP, leaving the dialog to onDestroy. Any other status only closes the dialog and
     * keeps the editor open.
     */
    private void submitPost(int pid, final String title, final String content, final String tags) {
        SessionStore sessionStore = new SessionStore(this);
        final int userId = Integer.parseInt(sessionStore.getUserId());
        final String token = sessionStore.getToken();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        apiService.editPost(pid, userId, token, title, content, tags).enqueue(new Callback<MessageResponse>() {
            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                // Callbacks may arrive after the activity is destroyed, and returning early keeps
                // them off its dialogs; non-IO failures such as a conversion error only close the
                // dialog.
                if (isDestroyed()) return;
                dismissProgressDialog();
                if (t instanceof IOException) {
                    showNoInternetDialog();
                }
            }

            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                Intent intent;
                if (response.isSuccessful()) {
                    dismissProgressDialog();
                    Toast.makeText(Post_edit.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                    intent = new Intent(Post_edit.this, PostContent.class);
                    intent.putExtra("id", pid);
                    // Requires loadPost to have filled closedView with a number; otherwise
                    // parseInt throws here.
                    intent.putExtra("closed", Integer.parseInt(closedView.getText().toString()));
                } else if (response.code() == 400) {
                    Toast.makeText(Post_edit.this, getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    SessionStore sessionStore = new SessionStore(Post_edit.this);
                    // Empty values are how the session is read as logged out, as Payment's
                    // empty-handle check shows.
                    sessionStore.saveUser("", "", "", "");
                    intent = new Intent(Post_edit.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    dismissProgressDialog();
                    return;
                }
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * imageMimeType is used as the file-name extension (the only caller passes "jpg"). The file
     * name is System.currentTimeMillis() digits plus that extension, and it is sent as multipart
     * part "imgu" with the user id as a second part.
     */
    private void uploadImage(final byte[] imageData, String imageMimeType) {
        String myUserId = new SessionStore(this).getUserId();
        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), imageData);
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("imgu", System.currentTimeMillis() + "." + imageMimeType, requestBody);
        RequestBody uid = RequestBody.create(MediaType.parse("multipart/form-data"), myUserId);


        apiService.uploadImage(imagePart, uid).enqueue(new Callback<UploadResponse>() {
            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                dismissProgressDialog();
                if (t instanceof IOException) {
                    Toast.makeText(Post_edit.this, R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    // error == 1 only shows the server message; any other value also appends the
                    // returned URL as an img tag.
                    if (response.body().getError() == 1) {
                        Toast.makeText(Post_edit.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Post_edit.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();

                        String imageHtml = "<img src=\"" + response.body().getUrl() + "\" >" + "\n";
                        // The current editor text is converted back to HTML so its existing spans,
                        // images included, survive the rebuild with the new image.
                        String contentHtml = Html.toHtml(contentEdit.getText()) + "\n" + imageHtml + "<br>";
                        contentEdit.setText(fromHtmlWithImageLinks(contentHtml, Post_edit.this, contentEdit));
                    }
                }
            }

        });
    }

    /**
     * GlideImageGetter loads each image into tv. Every ImageSpan range is then also given a
     * URLSpan with the same source and flags, so that text keeps a link to the image URL.
     */
    private Spannable fromHtmlWithImageLinks(String html,
                                             Context context,
                                             TextView tv) {
        Html.ImageGetter imgGetter = new GlideImageGetter(context, tv);
        Spannable spannable = (Spannable) Html.fromHtml(html, imgGetter, null);
        int len = spannable.length();

        for (ImageSpan span : spannable.getSpans(0, len, ImageSpan.class)) {
            int spanFlags = spannable.getSpanFlags(span);
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.setSpan(new URLSpan(span.getSource()),
                    start, end, spanFlags);
        }
        return spannable;
    }

    /**
     * Requests free-form fa-IR speech; the result arrives in onActivityResult under
     * speechRequestCode, and with no recognizer installed the exception is swallowed and nothing
     * happens.
     */
    private void startSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "لطفا صحبت کنید");
        try {
            startActivityForResult(intent, speechRequestCode);
        } catch (ActivityNotFoundException ignored) {

        }
    }

    /**
     * Checks title, then content, then tags, and marks only the first field that fails; each needs
     * at least 12 characters, so an 11-character title stops here.
     */
    private void validateAndSubmit(int pid) {
        // Reset errors.
        titleEdit.setError(null);
        contentEdit.setError(null);
        tagsEdit.setError(null);

        final String title = titleEdit.getText().toString();
        final String content = contentEdit.getText().toString();
        // Length is measured on the plain text, but this HTML form is what is sent, so images and
        // formatting travel with the edit.
        final String contentHtml = cleanHtml(Html.toHtml(contentEdit.getText()));

        final String tags = tagsEdit.getText().toString();

        if (TextUtils.isEmpty(title) || title.length() < 12) {
            titleEdit.setError(getString(R.string.error_newpost_title));
        } else if (TextUtils.isEmpty(content) || content.length() < 12) {
            contentEdit.setError(getString(R.string.error_newpost_content));
        } else if (TextUtils.isEmpty(tags) || tags.length() < 12) {
            tagsEdit.setError(getString(R.string.error_newpost_tags));
        } else {
            showProgressDialog();
            submitPost(pid, title, contentHtml, tags);
        }
    }

    /**
     * Unlike Payment's dialog this one cannot be cancelled, so it stays until
     * dismissProgressDialog runs.
     */
    public void showProgressDialog() {
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        progressDialog.show();
    }

    /**
     * onCreate calls this without opening a dialog, so the dismiss is a no-op unless another
     * request showed one. A non-success response leaves every field empty. Content goes through
     * cleanHtml and then fromHtmlWithImageLinks so img tags display as images.
     */
    private void loadPost(final int pid) {

        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        apiService.getPost(pid).enqueue(new Callback<PostDetail>() {
            @Override
            public void onFailure(Call<PostDetail> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgressDialog();

                if (t instanceof IOException) {
                    showNoInternetDialog();
                }
            }

            @Override
            public void onResponse(Call<PostDetail> call, Response<PostDetail> response) {
                dismissProgressDialog();

                if (response.isSuccessful()) {
                    PostDetail postResponse = response.body();

                    postIdView.setText(String.valueOf(postResponse.getPostId()));
                    closedView.setText(String.valueOf(postResponse.getClosed()));
                    titleEdit.setText(postResponse.getTitle());

                    String content = postResponse.getContent();
                    content = cleanHtml(content);
                    contentEdit.setText(fromHtmlWithImageLinks(content, Post_edit.this, contentEdit));
                    tagsEdit.setText(postResponse.getTags());
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through LocaleHelper.wrap before anything uses it, so getString
        // and layouts resolve with whatever configuration that returns.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field lets late callbacks and
     * onDestroy call this without dismissing twice.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case speechRequestCode:
                // Only the top candidate is used, and it is appended to the current content's HTML
                // after a newline. Because the spoken text is parsed as HTML, a "<" in it would be
                // read as markup.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String contentHtml = Html.toHtml(contentEdit.getText());
                    if (!contentHtml.equals("")) {
                        contentHtml += "\n";
                        contentHtml += result.get(0);
                    } else {
                        contentHtml = result.get(0);
                    }
                    contentEdit.setText(fromHtmlWithImageLinks(contentHtml, this, contentEdit));
                }
                break;

            // picked image, open it in the cropper
            case 200:
                if (resultCode == RESULT_OK && data != null)
                    CropImage.activity(data.getData()).start(this);
                break;

            // cropped image, shrink it to at most 800px wide and about 500 KB, then upload
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        Uri resultUri = CropImage.getActivityResult(data).getUri();
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        float width = bitmap.getWidth();
                        float height = bitmap.getHeight();
                        Bitmap newBitmap;
                        int quality;
                        // Both branches first compress at quality 100 and retry only while the
                        // size in whole KB, by integer division, exceeds 500. Anything under
                        // 513024 bytes passes.
                        if (width <= 800) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            quality = 95;
                            // Retries at 95, 85 and so on down to 5. The loop ends once quality is
                            // -5, so that last attempt may still exceed 500 KB.
                            while ((baos.toByteArray().length / 1024) > 500 && quality > 0) {
                                baos.reset();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                quality -= 10;
                            }
                        } else {
                            // Scales height by the same ratio as width: 1600x1200 gives ratio 2,
                            // an 800x600 bitmap and scale 0.5, so yTranslation is (600 -
                            // 1200*0.5)/2 = 0 and the image fills the new bitmap exactly.
                            float ratio = width / 800;
                            height = height / ratio;
                            newBitmap = Bitmap.createBitmap(800, (int) height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(newBitmap);
                            float scale = 800 / (float) bitmap.getWidth();
                            float yTranslation = (height - bitmap.getHeight() * scale) / 2.0f;
                            Matrix transformation = new Matrix();
                            transformation.postTranslate(0, yTranslation);
                            // preScale applies before the existing translation, so the bitmap is
                            // scaled first and then shifted.
                            transformation.preScale(scale, scale);
                            Paint paint = new Paint();
                            paint.setFilterBitmap(true);
                            canvas.drawBitmap(bitmap, transformation, paint);
                            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            quality = 95;
                            // Here quality steps down by 5, from 95 to 5, before the loop stops at
                            // 0.
                            while ((baos.toByteArray().length / 1024) > 500 && quality > 0) {
                                baos.reset();
                                newBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                quality -= 5;
                            }
                        }

                        // Retrofit delivers callbacks on the main thread after this method
                        // returns, so the dialog shown next exists before the upload callbacks
                        // dismiss it.
                        uploadImage(baos.toByteArray(), "jpg");
                        this.showProgressDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(Post_edit.this, R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                    }
                }

                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_edit);
        Bundle bundle = getIntent().getExtras();

        // A missing extras bundle or a non-numeric "post_id" throws here, before any views are
        // bound.
        int pid = Integer.parseInt(bundle.getString("post_id"));
        titleEdit = findViewById(R.id.edit_post_title);
        contentEdit = findViewById(R.id.edit_post_content);
        tagsEdit = findViewById(R.id.edit_post_tags);
        postIdView = findViewById(R.id.postid);
        closedView = findViewById(R.id.closed);
        Button submitButton = findViewById(R.id.btn_edit_post);
        Button cancelButton = findViewById(R.id.btn_cancel);
        ImageView gobackButton = findViewById(R.id.goback);
        ImageView speakButton = findViewById(R.id.speakButton);
        // The request runs asynchronously and its callback runs on the main thread only after
        // onCreate finishes, so the fields are bound before it fills them.
        loadPost(pid);
        ImageView attachbtn = findViewById(R.id.attachimage);
        gobackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Post_edit.this.onBackPressed();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Post_edit.this.onBackPressed();
            }
        });
        attachbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming opens a picker for any image type under request code 200, which
                // onActivityResult hands to the cropper; no cancel listener is set here.
                final SweetAlertDialog pdialog = new SweetAlertDialog(Post_edit.this, SweetAlertDialog.WARNING_TYPE);
                pdialog.setTitle("هشدار");
                pdialog.setContentText(getString(R.string.select_img_notice));
                pdialog.setConfirmText("باشه");
                pdialog.setCancelText("کنسل");
                pdialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        pdialog.dismiss();
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 200);
                    }
                });
                pdialog.show();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pid is captured from onCreate, so the submitted id is the one from the extra,
                // not the text in postIdView.
                validateAndSubmit(pid);
            }
        });

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeechInput();
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Keeps a showing dialog from outliving the window; the HTTP 400 branch in submitPost
        // finishes without dismissing, so it depends on this step.
        dismissProgressDialog();
    }
}
