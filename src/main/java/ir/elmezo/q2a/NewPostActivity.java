/*
 * Builds the screen for composing a new post with a title, rich content, tags and a category, and
 * sends it to the server. onCreate starts loading categories into the spinner and wires the
 * buttons. Submission passes through validateAndSubmit, which converts the content to HTML, strips
 * it with sanitizeHtml and calls submitPost. Content can grow through speech input or image
 * attachments, both returning through onActivityResult; an attached image is cropped, scaled,
 * compressed and uploaded, then inserted into the content as an img tag rendered by
 * buildLinkedSpannable. Each network callback checks isDestroyed before touching the UI and closes
 * the shared progress dialog through dismissProgress.
 */
package ir.elmezo.q2a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.theartofdev.edmodo.cropper.CropImage;

import models.Category;
import models.MessageResponse;
import models.UploadResponse;

import api.ApiClient;
import api.ApiService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.LocaleHelper;

public class NewPostActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this activity instance: it is 0 in a fresh process until the spinner
     * reports a selection, and afterwards keeps the last chosen id, even for a later instance.
     * submitPost sends whatever value it holds at call time.
     */
    private static int selectedCategoryId;
    private EditText titleField, contentField, tagsField;
    /**
     * Request code for speech input. The image picker uses 200 and the cropper
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private final int speechRequestCode = 100;
    /**
     * Shared by the submit and upload flows; null means no dialog is open.
     */
    private SweetAlertDialog progressDialog;

    /**
     * Splits the category list into two parallel lists, titles and ids, so spinner position i maps
     * to catids.get(i). No progress dialog is opened for this call; dismissProgress checks for
     * null, so calling it here does nothing when none is open.
     */
    private void loadCategories() {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<List<Category>> call = apiService.getCategories();
        call.enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                // Skips UI work when the response arrives after the activity was destroyed.
                if (isDestroyed()) return;
                dismissProgress();
                if (response.isSuccessful()) {
                    List<Category> categories = response.body();
                    ArrayList<String> cattitles = new ArrayList<>();
                    ArrayList<Integer> catids = new ArrayList<>();
                    for (Category category : categories) {
                        cattitles.add(category.getTitle());
                        catids.add(category.getId());
                    }
                    // populateCategorySpinner declares JSONException, which is only printed here,
                    // so on that path the spinner is left without an adapter.
                    try {
                        populateCategorySpinner(cattitles, catids);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgress();
                // Only I/O failures offer the retry dialog; other failures just close any open
                // dialog.
                if (t instanceof IOException) {
                    showNoInternetDialog();
                }
            }
        });
    }

    /**
     * Turns HTML into plain text while keeping image tags, so the server receives text with img
     * tags inside.
     */
    private String sanitizeHtml(String content) {
        // protect img tags from being stripped by the HTML-to-text conversion
        content = content.replaceAll("< *[iI][mM][gG]", "_iimmgg");
        // Example: <p>hi <img src="a.jpg" ></p> has already become <p>hi _iimmgg src="a.jpg"
        // ></p>; fromHtml drops the p tags and leaves the text hi _iimmgg src="a.jpg" >, which the
        // last step turns into hi <img src="a.jpg" >.
        content = Html.fromHtml(content).toString();
        // (?m) makes ^ match at each line start, so every line holding only spaces or tabs is
        // removed together with its line break.
        content = content.replaceAll("(?m)^[ \t]*\r?\n", "");//remove empty lines
        // Any text that already contained _iimmgg is also turned into <img here.
        content = content.replaceAll("_iimmgg", "<img");
        return content;
    }

    /**
     * Confirming restarts this screen from the same intent and finishes the current instance, so
     * the new instance loads the categories again.
     */
    private void showNoInternetDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.no_internet_text0))
                .setContentText(getString(R.string.no_internet_text1))
                .setConfirmText("تلاش مجدد")
                .setConfirmClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismissWithAnimation();
                                startActivity(getIntent());
                                finish();
                            }
                        })
                .show();
    }

    /**
     * The session's user id must be numeric, or parseInt throws before the request is made.
     */
    private void submitPost(String title, String content, String tags) {
        SessionStore session = new SessionStore(this);
        int userid = Integer.parseInt(session.getUserId());
        String token = session.getToken();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<MessageResponse> call = apiService.createPost(userid, token, selectedCategoryId, title, content, tags);
        call.enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                if (isDestroyed()) return;
                dismissProgress();
                if (response.isSuccessful()) {

                    // Status 1 is shown as an error dialog and keeps the user on the form; any
                    // other status shows the server message in a success dialog.
                    if (response.body().getStatus() == 1) {
                        new SweetAlertDialog(NewPostActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("خطا!")
                                .setContentText(response.body().getMessage())
                                .show();
                    } else {
                        SweetAlertDialog successDialog = new SweetAlertDialog(NewPostActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setContentText(response.body().getMessage())
                                .setConfirmText("باشه");
                        // Not cancelable, so the user leaves only through the confirm button,
                        // which runs goToMain.
                        successDialog.setCancelable(false);
                        successDialog.setConfirmClickListener(sweetAlertDialog -> goToMain(sweetAlertDialog));
                        successDialog.show();
                    }

                } else if (response.code() == 400) {
                    Toast.makeText(NewPostActivity.this, getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    new SessionStore(NewPostActivity.this).saveUser("", "", "", "");
                    Intent intent = new Intent(NewPostActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    NewPostActivity.this.finish();
                }
            }

            // Closes the success dialog and returns to the main screen; CLEAR_TOP removes any
            // screens above an existing main activity in the task.
            private void goToMain(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.cancel();
                Intent intent = new Intent(NewPostActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                NewPostActivity.this.finish();
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgress();
                if (t instanceof IOException) {
                    showNoInternetDialog();
                }
            }
        });
    }

    private void uploadImage(byte[] compressedimage, String extension) {
        SessionStore sessionStore = new SessionStore(NewPostActivity.this);
        String userid = sessionStore.getUserId();

        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), compressedimage);
        MultipartBody.Part body = MultipartBody.Part.createFormData("imgu", System.currentTimeMillis() + "." + extension, requestFile);
        RequestBody id = RequestBody.create(MediaType.parse("multipart/form-data"), userid);
        Call<UploadResponse> call = apiService.uploadImage(body, id);
        call.enqueue(new Callback<UploadResponse>() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                if (isDestroyed()) return;
                dismissProgress();
                if (response.isSuccessful()) {
                    // An error of 1 only shows the server's message; otherwise the returned URL is
                    // appended to the content as an img tag.
                    if (response.body().getError() == 1) {
                        Toast.makeText(NewPostActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        String message = response.body().getMessage();
                        Toast.makeText(NewPostActivity.this, message, Toast.LENGTH_SHORT).show();
                        String imgURL = response.body().getUrl();
                        String imageHtml = "<img src=\"" + imgURL + "\" >\n";
                        // The current content is converted to HTML so existing formatting and
                        // earlier images survive. The new tag and a <br> are appended, and the
                        // whole string is parsed again to replace the field's text.
                        String contentHtml = Html.toHtml(contentField.getText());
                        contentHtml = contentHtml + "\n" + imageHtml + "<br>";
                        contentField.setText(buildLinkedSpannable(contentHtml, NewPostActivity.this, contentField));
                    }
                }
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                // Only I/O failures show the upload-problem toast; others just close the dialog.
                if (isDestroyed()) return;
                dismissProgress();
                if (t instanceof IOException) {
                    Toast.makeText(NewPostActivity.this, R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Parses HTML into a Spannable whose images GlideImageGetter loads for the given TextView. It
     * then lays a URLSpan carrying each image's source over the same range, with the same flags,
     * as its ImageSpan. The cast relies on Html.fromHtml returning a Spannable.
     */
    private Spannable buildLinkedSpannable(String text, Context context, TextView textView) {
        Spannable sp = (Spannable) Html.fromHtml(text, new GlideImageGetter(context, textView), null);
        int end = sp.length();
        // The span array is fetched once over the full length; reassigning end inside the loop
        // only affects the current span's range.
        for (ImageSpan u : sp.getSpans(0, end, ImageSpan.class)) {
            int spanFlags = sp.getSpanFlags(u);
            int start = sp.getSpanStart(u);
            end = sp.getSpanEnd(u);
            sp.setSpan(new URLSpan(u.getSource()), start, end, spanFlags);
        }
        return sp;
    }

    private void startSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "لطفا صحبت کنید");
        try {
            // With no speech recognizer installed, the exception is swallowed and the button does
            // nothing.
            startActivityForResult(intent, speechRequestCode);
        } catch (ActivityNotFoundException a) {
        }
    }

    private void validateAndSubmit() {
        // Clears old errors so only the current rule violation is marked.
        titleField.setError(null);
        contentField.setError(null);
        tagsField.setError(null);
        String title = titleField.getText().toString();
        String content = contentField.getText().toString();
        // The sanitized HTML copy, which keeps image tags, is what gets sent; the length checks
        // below use the plain text.
        String contentcopy = Html.toHtml(contentField.getText());
        contentcopy = sanitizeHtml(contentcopy);
        String tags = tagsField.getText().toString();
        // Rules are checked in order, and only the first failure is marked: title 20 to 70
        // characters, content at least 30, tags at least 12. A 15-character title fails here; a
        // 75-character title fails the next check.
        if (TextUtils.isEmpty(title) || title.length() < 20) {
            titleField.setError(getString(R.string.error_newpost_title));
        } else if (title.length() > 70) {
            titleField.setError(getString(R.string.error_newpost_title_big));
        } else if (TextUtils.isEmpty(content) || content.length() < 30) {
            contentField.setError(getString(R.string.error_newpost_content));
        } else if (TextUtils.isEmpty(tags) || tags.length() < 12) {
            tagsField.setError(getString(R.string.error_newpost_tags));
        } else {
            // The dialog opens before the call is queued, so the response handlers have one to
            // close.
            showProgressDialog();
            submitPost(title, contentcopy, tags);
        }
    }

    private void dismissProgress() {
        // Null-safe and idempotent; clearing the field makes later calls from callbacks or
        // onDestroy do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The two lists must be parallel and of equal length, because the spinner's position indexes
     * catids directly.
     */
    private void populateCategorySpinner(ArrayList<String> cattitles, ArrayList<Integer> catids) throws JSONException {
        Spinner spinnerCategory = findViewById(R.id.spinner);
        JSONArray categoryArray = new JSONArray();
        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject item = categoryArray.getJSONObject(i);
            if (item.has("catid")) {
                int catid = item.getInt("catid");
                catids.add(catid);
            }
            if (item.has("title")) {
                String catTitle = item.getString("title");
                cattitles.add(catTitle);
            }
        }
        // The adapter shows the titles in list order, matching the order of catids.
        ArrayAdapter<String> spinnerarrayAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, cattitles);
        spinnerarrayAdapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(spinnerarrayAdapter);
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps the chosen position to its category id: the third title, position 2,
                // selects catids.get(2).
                selectedCategoryId = catids.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup in this activity goes through the context returned by
        // LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    public void showProgressDialog() {
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        // Not cancelable; it closes only through dismissProgress.
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        progressDialog.show();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case speechRequestCode: {
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The content goes through HTML so images and formatting survive. The first
                    // recognition result is appended after a newline unless that HTML is empty,
                    // and the combined text is parsed again into the field.
                    String currentText = Html.toHtml(contentField.getText());
                    String newText;
                    if (!currentText.equals(""))
                        newText = currentText + "\n" + result.get(0);
                    else
                        newText = result.get(0);
                    contentField.setText(buildLinkedSpannable(newText, NewPostActivity.this, contentField));
                }
                break;
            }
            // Result of the image picker started from the attach button.
            case 200: {
                if (resultCode == RESULT_OK && null != data) {
                    // The picked image goes straight to the cropper, whose result arrives under
                    // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(data.getData())
                            .start(NewPostActivity.this);
                }
                break;
            }

            // Result of the cropper: the cropped image is read back, shrunk and compressed as
            // JPEG, then uploaded.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                if (resultCode == RESULT_OK && null != data) {
                    try {
                        CropImage.ActivityResult cropResult = CropImage.getActivityResult(data);
                        //noinspection deprecation
                        Uri imageUri = cropResult.getUri();
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        // Only images wider than 800 pixels are resized. Each branch first
                        // compresses at JPEG quality 100, then recompresses at falling quality
                        // while the output exceeds 500 KB, counted in whole kilobytes.
                        float bitmapwidth = bitmap.getWidth();
                        float bitmapheight = bitmap.getHeight();
                        int quality = 95;
                        // scale wide images down to 800px and recompress toward 500 KB
                        if (bitmapwidth > 800) {
                            // Width is fixed at 800 and height keeps the aspect ratio: a 1600 by
                            // 1200 image gives ratio 2 and a target height of 600.
                            float ratio = bitmapwidth / 800;
                            float targetHeight = bitmapheight / ratio;
                            Bitmap actualBitmap = Bitmap.createBitmap(800, (int) targetHeight, Bitmap.Config.ARGB_8888);
                            float ratioX = 800 / bitmapwidth;
                            float scaledHeight = bitmapheight * ratioX;
                            // scaledHeight equals targetHeight up to float rounding, so topy is
                            // about 0 and the scaled image fills the new bitmap. For 1600 by 1200,
                            // ratioX is 0.5, scaledHeight is 600 and topy is 0.
                            float topy = (targetHeight - scaledHeight) / 2;
                            Canvas canvas = new Canvas(actualBitmap);
                            Matrix scaleMatrix = new Matrix();
                            scaleMatrix.postTranslate(0, topy);
                            // preScale puts the scale before the translate, so the source is first
                            // shrunk by ratioX and then shifted by topy.
                            scaleMatrix.preScale(ratioX, ratioX);
                            Paint paint = new Paint();
                            // Filtering smooths the pixels of the downscaled image.
                            paint.setFilterBitmap(true);
                            canvas.drawBitmap(bitmap, scaleMatrix, paint);
                            actualBitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob);
                            int size = blob.toByteArray().length / 1024;
                            // quality is lowered after each pass, so passes use 95, 90, down to 5.
                            // The loop stops once the output is 500 KB or less, or once quality
                            // reaches 0.
                            while (size > 500 && quality > 0) {
                                blob.reset();
                                actualBitmap.compress(Bitmap.CompressFormat.JPEG, quality, blob);
                                size = blob.toByteArray().length / 1024;
                                quality = quality - 5;
                            }
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob);
                            int size = blob.toByteArray().length / 1024;
                            // Here quality falls by 10, so passes use 95, 85, down to 5. quality
                            // then becomes -5 and the loop ends, even if the image is still over
                            // 500 KB.
                            while (size > 500 && quality > 0) {
                                blob.reset();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, blob);
                                size = blob.toByteArray().length / 1024;
                                quality = quality - 10;
                            }
                        }
                        // The progress dialog opens right after the upload is queued; the upload
                        // handlers close it.
                        uploadImage(blob.toByteArray(), "jpg");
                        showProgressDialog();

                    } catch (Exception e) {
                        // A failure in decoding or compressing gets a toast. Nothing is uploaded
                        // and no dialog is shown.
                        e.printStackTrace();
                        Toast.makeText(NewPostActivity.this, R.string.problem_upload_img, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        // Categories start loading before the views are looked up; the callback fills the spinner
        // later.
        loadCategories();

        titleField = findViewById(R.id.new_post_title);
        contentField = findViewById(R.id.new_post_content);
        tagsField = findViewById(R.id.new_post_tags);
        ImageView btnSpeak = findViewById(R.id.speakButton);
        ImageView backbtn = findViewById(R.id.goback);
        Button submitButton = findViewById(R.id.btn_new_post);
        ImageView imageBtn = findViewById(R.id.attachimage);

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses this activity's back handling to close the screen.
                NewPostActivity.this.onBackPressed();
            }
        });

        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A notice is shown first; only its confirm button opens the system picker for any
                // image type, under request code 200.
                SweetAlertDialog pDialog = new SweetAlertDialog(NewPostActivity.this, SweetAlertDialog.WARNING_TYPE);
                pDialog.setTitle("هشدار");
                pDialog.setContentText(getString(R.string.select_img_notice));
                pDialog.setConfirmText("باشه");
                pDialog.setCancelText("کنسل");
                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(intent, 200);
                    }
                });
                pDialog.show();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });


        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeechInput();
            }
        });

        Button closeWarningBtn = findViewById(R.id.btn_close_warning);
        TextView warningText = findViewById(R.id.new_post_warning);
        closeWarningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both views slide up 100 pixels and fade out. When each animation ends, that view
                // is set to GONE so it no longer takes layout space.
                closeWarningBtn.animate().translationY(-100).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        closeWarningBtn.setVisibility(View.GONE);
                    }
                });
                warningText.animate().translationY(-100).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        warningText.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open progress dialog so it does not outlive the destroyed activity.
        dismissProgress();
    }
}
