/*
 * Loads one reply by id, shows its HTML in an editable field with images rendered, and sends the
 * edited text back. onCreate parses the reply_id extra and calls loadReply, whose callback fills
 * the hidden post id and closed views and the editor. Speech input and image picking both return
 * through onActivityResult: dictated text is appended to the editor. A picked image is cropped,
 * shrunk to JPEG and uploaded, and its returned URL is appended as an img tag. A successful edit
 * reopens PostContent for the parent post, and progressDialog is shared by all these paths.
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
import android.text.Spanned;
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.theartofdev.edmodo.cropper.CropImage;

import models.MessageResponse;
import models.PostDetail;
import models.UploadResponse;

import api.ApiClient;
import api.ApiService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import utils.LocaleHelper;

/**
 * Edits an existing reply. It loads the reply's HTML, lets the user add dictated text or uploaded
 * images, and sends the result back through ApiService.editReply.
 */
public class Reply_edit extends AppCompatActivity {
    /**
     * Holds one dialog at a time: showProgressDialog overwrites it, and dismissProgressDialog
     * closes it and sets it to null.
     */
    private SweetAlertDialog progressDialog;
    /**
     * Hidden holders for the parent post id and closed flag. loadReply writes them as decimal text
     * and submitReply parses them back, so they hold numbers only after loadReply has succeeded.
     */
    private TextView postIdView;
    private TextView closedView;
    private EditText contentEdit;
    /**
     * Request code for speech input. onActivityResult uses 200 for the image picker.
     */
    private final int speechRequestCode = 100;

    /**
     * Turns reply HTML into plain text but keeps img tags. Each "<img" opening, in any case and
     * with spaces allowed after "<", becomes a marker without "<". Html.fromHtml therefore leaves
     * the tag's attributes as ordinary text instead of dropping the image. Blank and
     * whitespace-only lines are then removed, and each marker is turned back into "<img" on a new
     * line.
     */
    private String stripHtmlKeepImages(String content){
        Spanned spanned = Html.fromHtml(content.replaceAll("< *[iI][mM][gG]","_iimmgg"));
        String result = spanned.toString();
        result = result.replaceAll("(?m)^[ \t]*\r?\n", "").replaceAll("_iimmgg","\n<img");
        return result;
    }

    private void showNoInternetDialog() {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog
                .setTitleText(getString(R.string.no_internet_text0))
                .setContentText(getString(R.string.no_internet_text1))
                .setConfirmText("تلاش مجدد")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                })
                .show();
    }

    /**
     * Sends the edited content with the user id and token from SessionStore; the stored user id
     * must be numeric text, or parseInt throws before anything is sent.
     */
    private void submitReply(int postid, String content){
        SessionStore session = new SessionStore(this);
        int userid = Integer.parseInt(session.getUserId());
        String token = session.getToken();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<MessageResponse> call = apiService.editReply(postid, userid, token, content);
        call.enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                dismissProgressDialog();
                Intent intent;
                if (response.isSuccessful()) {
                    Toast.makeText(Reply_edit.this, response.body().getMessage(), Toast.LENGTH_LONG).show();

                    intent = new Intent(Reply_edit.this, PostContent.class);
                    // Reopens the parent post using the values loadReply placed in the hidden
                    // views.
                    intent.putExtra("id", Integer.parseInt(postIdView.getText().toString()));
                    intent.putExtra("closed",Integer.parseInt(closedView.getText().toString()));
                }
                else if (response.code() == 400) {
                    // Status 400 is treated as a login failure: the stored session is overwritten
                    // with empty strings, and MainActivity is started with
                    // FLAG_ACTIVITY_CLEAR_TOP.
                    intent = new Intent(Reply_edit.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Toast.makeText(Reply_edit.this, R.string.loginfault, Toast.LENGTH_SHORT).show();
                    (new SessionStore(Reply_edit.this)).saveUser("", "", "", "");
                }
                else {
                    Toast.makeText(Reply_edit.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    // Any other status shows a toast and returns before startActivity, so the
                    // editor stays open with its text intact.
                    return;
                }
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgressDialog();

                // Failures that are not IOExceptions only close the dialog and show no message.
                if (t instanceof IOException) {
                    // network failure
                    showNoInternetDialog();
                }
            }
        });
    }

    /**
     * Uploads image bytes as a multipart request with two parts. The file part is named "imgu",
     * with a filename of the current time in milliseconds plus the extension, e.g. ".jpg". The
     * second part carries the stored user id as text. On success the returned URL is added to the
     * editor.
     */
    private void uploadImage(byte[] bytes, String extension) {
        SessionStore session = new SessionStore(this);
        String userid = session.getUserId();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);


        // create RequestBody instance from file
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), bytes);

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("imgu", System.currentTimeMillis() + "." + extension, requestFile);

        // add another part within the multipart request
        RequestBody userIdPart = RequestBody.create(MediaType.parse("multipart/form-data"), userid);

        Call<UploadResponse> call = apiService.uploadImage(body,userIdPart);
        call.enqueue(new Callback<UploadResponse>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    // An error value of 1 shows only the server's message and leaves the editor
                    // unchanged; any other value counts as success.
                    if(response.body().getError() == 1)
                        Toast.makeText(Reply_edit.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    else{
                        String message = response.body().getMessage();
                        Toast.makeText(Reply_edit.this, message, Toast.LENGTH_SHORT).show();
                        String imageHtml = "<img src=\""+ response.body().getUrl() +"\" >\n";
                        // The editor is converted back to HTML so that existing images and
                        // formatting survive. The new img tag and a line break are appended, and
                        // the whole text is parsed again, which loads the new image through
                        // GlideImageGetter.
                        String currentText = Html.toHtml(contentEdit.getText());
                        currentText = currentText + "\n" + imageHtml + "<br>";
                        contentEdit.setText(htmlToSpannable(currentText, Reply_edit.this, contentEdit));
                    }
                } else {
                    Toast.makeText(Reply_edit.this, R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                // Failures other than IOException close the dialog without any message.
                dismissProgressDialog();
                if (t instanceof IOException) {
                    // network failure
                    Toast.makeText(Reply_edit.this, R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Parses the HTML with GlideImageGetter supplying image drawables. It then lays a URLSpan
     * holding each image's source over the same range, with the same flags, as that image's
     * ImageSpan, so every image also carries its URL as a link.
     */
    private Spannable htmlToSpannable(String html, Context context, TextView textView){
        Html.ImageGetter imageGetter = new GlideImageGetter(context, textView);
        Spannable spannable = (Spannable) Html.fromHtml(html,imageGetter,null);
        ImageSpan[] spans = spannable.getSpans(0, spannable.length(), ImageSpan.class);
        for (ImageSpan span: spans) {
            int flags = spannable.getSpanFlags(span);
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            URLSpan urlSpan = new URLSpan(span.getSource());
            spannable.setSpan(urlSpan,start,end,flags);
        }
        return spannable;
    }

    /**
     * Asks for free-form recognition in the fa-IR locale; if no activity can handle the intent,
     * the click does nothing.
     */
    private void startSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"لطفا صحبت کنید");

        try {
            // The recognised text comes back in onActivityResult under speechRequestCode.
            startActivityForResult(intent, speechRequestCode);
        } catch (ActivityNotFoundException a) {
            // No speech recognizer available; ignore.
        }
    }

    /**
     * Length is checked on the visible text, with 20 characters as the minimum, so 19 characters
     * only sets an error. What is sent is the HTML form passed through stripHtmlKeepImages, so img
     * tags reach the server.
     */
    private void validateAndSubmit(int replyid) {
        contentEdit.setError(null);

        // Store values at the time of the submit attempt.
        String content = contentEdit.getText().toString();
        String contentBody = stripHtmlKeepImages(Html.toHtml(contentEdit.getText()));

        // Check that the reply content is long enough.
        if (TextUtils.isEmpty(content) || content.length() < 20) {
            contentEdit.setError(getString(R.string.error_newpost_content));
        } else {

            // Show a progress spinner and send the edited reply.
            showProgressDialog();
            // The dialog is already showing when the request is enqueued; the callback closes it.
            submitReply(replyid, contentBody);
        }
    }

    /**
     * Fetches the reply through getPost; a non-2xx response only closes the dialog and leaves the
     * editor and hidden views as they were.
     */
    private void loadReply(int replyid){
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<PostDetail> call = apiService.getPost(replyid);

        call.enqueue(new Callback<PostDetail>() {
            @Override
            public void onResponse(Call<PostDetail> call, Response<PostDetail> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {

                    PostDetail reply = response.body();
                    postIdView.setText(String.valueOf(reply.getId()));
                    closedView.setText(String.valueOf(reply.getClosed()));

                    String bodyHTML = reply.getContent();
                    // The stored HTML is flattened to text plus img tags and parsed again, so
                    // images render through GlideImageGetter while other markup is dropped.
                    String simpleText =  stripHtmlKeepImages(bodyHTML);

                    contentEdit.setText(htmlToSpannable(simpleText, Reply_edit.this, contentEdit));
                }
            }

            @Override
            public void onFailure(Call<PostDetail> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgressDialog();
                if (t instanceof IOException) {
                    // network failure
                    showNoInternetDialog();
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

    @Override
    protected void attachBaseContext(Context newBase) {
        // Strings and other resources of this activity resolve against the context returned by
        // LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    public void showProgressDialog() {
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        // Not cancelable, so only dismissProgressDialog, called from the network callbacks or
        // onDestroy, removes it.
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));

        progressDialog.show();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three request codes arrive here: speechRequestCode from startSpeechInput, 200 from the
        // image picker opened in onCreate, and CropImage's code from the cropper started in the
        // 200 branch.
        switch (requestCode) {
            case speechRequestCode: {
                if (resultCode == RESULT_OK && null != data) {

                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // Dictation is appended to the current content after converting it back to
                    // HTML, so images already in the editor are kept; only the first recognizer
                    // result is used.
                    String currentText = Html.toHtml(contentEdit.getText());
                    if (!currentText.equals(""))
                        currentText = currentText + "\n" + result.get(0);
                    else
                        currentText = result.get(0);
                    contentEdit.setText(htmlToSpannable(currentText, this, contentEdit));
                }
                break;
            }
            case 200: {
                if (resultCode == RESULT_OK && null != data) {
                    Uri imageUri = data.getData();
                    // The picked image is not uploaded yet; it goes to the cropper first and
                    // returns here under CropImage's request code.
                    CropImage.activity(imageUri).start(Reply_edit.this);
                }
                break;
            }
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                if(resultCode == RESULT_OK && null != data){
                    try{
                        Uri resultUri = CropImage.getActivityResult(data).getUri();
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Lower the JPEG quality (not below 5) until the image is at most 500 KB.
                        int quality = 95;
                        // Example for the wide path: a 1600×1200 image gives width/max = 2,
                        // newheight = 600 and scale = 0.5. dy0 is (600 − 1200×0.5)/2 = 0, so the
                        // scaled image fills the 800×600 bitmap.
                        if(bitmap.getWidth() > 800){
                            // Scale wide images down to a width of 800 px.
                            float width = bitmap.getWidth();
                            int max = 800;
                            float newheight = bitmap.getHeight()/(width/max);
                            Bitmap mainBitmap = Bitmap.createBitmap(max, (int) newheight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(mainBitmap);
                            float scale = (float) max/width;
                            Matrix transformation = new Matrix();
                            float dy0 = (newheight-(float)bitmap.getHeight()*scale)/2;
                            transformation.postTranslate(0,dy0);
                            transformation.preScale(scale, scale);
                            Paint paint = new Paint();
                            paint.setFilterBitmap(true);
                            canvas.drawBitmap(bitmap, transformation, paint);
                            mainBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                            // The first pass used quality 100, and the loop then tries 95, 90, …
                            // 5. Sizes are compared in whole KB, so any output under 501×1024 =
                            // 513024 bytes ends the loop.
                            while ((baos.toByteArray().length / 1024) > 500 && quality > 0) {
                                baos.reset();
                                mainBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                quality -= 5;
                            }
                        }
                        else{
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            // Steps by 10 instead: 95, 85, … 5. Quality then reaches −5 and the
                            // loop stops, even if the output is still larger.
                            while ((baos.toByteArray().length / 1024) > 500 && quality > 0) {
                                baos.reset();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                                quality -= 10;
                            }
                        }

                        uploadImage(baos.toByteArray(),"jpg");
                        // Upload is enqueued first; its callback runs later on the main thread,
                        // after this dialog is showing.
                        showProgressDialog();
                    } catch (Exception e) {
                        // Any failure while decoding or compressing the cropped image shows the
                        // upload toast, and nothing is sent.
                        e.printStackTrace();
                        Toast.makeText(Reply_edit.this, R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_edit);

        // The intent must carry "reply_id" as numeric text in its extras; otherwise this line
        // throws before the screen is wired up.
        int replyid = Integer.parseInt(getIntent().getExtras().getString("reply_id"));

        contentEdit = findViewById(R.id.reply_content);
        // postIdView and closedView are looked up right after this call, which is in time because
        // the response is only delivered after onCreate returns.
        loadReply(replyid);

        postIdView = findViewById(R.id.postid);
        closedView = findViewById(R.id.closed);

        ImageView speakButton = findViewById(R.id.speakButton);
        ImageView goback = findViewById(R.id.goback);
        Button edit = findViewById(R.id.btn_edit_post);
        Button cancel = findViewById(R.id.btn_cancel);
        ImageView attachimage = findViewById(R.id.attachimage);

        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Reply_edit.this.onBackPressed();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Reply_edit.this.onBackPressed();
            }
        });

        attachimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only from this notice's confirm button; nothing is picked until
                // the user confirms.
                SweetAlertDialog alertDialog = new SweetAlertDialog(Reply_edit.this,SweetAlertDialog.WARNING_TYPE);
                alertDialog.setTitle("هشدار");
                alertDialog.setContentText(getString(R.string.select_img_notice));
                alertDialog.setConfirmText("باشه");
                alertDialog.setCancelText("کنسل");
                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
                        pickPhoto.setType("image/*");
                        startActivityForResult(pickPhoto , 200);
                    }
                });
                alertDialog.show();
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // replyid is captured from onCreate, so every click submits the same reply.
                validateAndSubmit(replyid);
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
    public void onDestroy() {
        super.onDestroy();
        // Closing the dialog here keeps it from outliving the activity's window.
        dismissProgressDialog();
    }
}
