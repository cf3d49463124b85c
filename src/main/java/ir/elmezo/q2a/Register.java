/*
 * Collects a username, mobile number, optional email and password, checks them in a fixed order,
 * and posts them to ApiService.register. A click on the register button runs attemptRegister. It
 * either marks the first bad field or enqueues the request and shows a modal progress dialog held
 * in progressDialog. The callback closes that dialog and shows a dialog styled by the server's
 * success flag; confirming a success opens LoginActivity and finishes this screen. Network
 * failures show a warning dialog, and other failures show a toast.
 */
package ir.elmezo.q2a;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.fragments.TrackerApplication;

import cn.pedant.SweetAlert.SweetAlertDialog;

import models.RegisterResponse;

import api.ApiClient;
import api.ApiService;

import java.io.IOException;
import java.util.regex.Pattern;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import utils.LocaleHelper;

public class Register extends AppCompatActivity {

    private TextView usernameView;
    private TextView mobileView;
    private TextView emailView;
    private EditText passwordView;
    private SweetAlertDialog progressDialog;
    private int dialogType;
    static Pattern emailPattern = Pattern.compile("[a-zA-Z0-9[!#$%&'()*+,/\\-_\\.\"]]+@[a-zA-Z0-9[!#$%&'()*+,/\\-_\"]]+\\.[a-zA-Z0-9[!#$%&'()*+,/\\-_\"\\.]]+");
    /**
     * Exactly eleven digits starting with 09, e.g. "09123456789"; the anchors make a twelfth digit
     * fail.
     */
    static Pattern mobilePattern    = Pattern.compile("^09[0-9]{9}$");

    /**
     * Shown for network failures; its confirm button only dismisses it and does not resend the
     * request.
     */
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
     * Builds a fresh Retrofit service for each attempt and handles the reply asynchronously on the
     * main thread. Both callbacks return at once if the activity is already destroyed, so no
     * dialog or toast is shown for a dead window.
     */
    private void register(String username, String mobile, String email, String password) {
        Call<RegisterResponse> registerCall = ApiClient.getClient().create(ApiService.class).register(username, mobile, email, password);
        registerCall.enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                if (isDestroyed()) return;
                // An IOException means no reply arrived from the server; any other throwable gets
                // only the generic toast.
                if (t instanceof IOException) {
                    // network failure
                    dismissProgressDialog();
                    showNoInternetDialog();
                } else {
                    dismissProgressDialog();
                    Toast.makeText(Register.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onResponse(final Call<RegisterResponse> call, final Response<RegisterResponse> response) {
                if (isDestroyed()) return;
                // The progress dialog is closed before either branch, so it never stays up after a
                // reply.
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    // The server's success flag chooses the dialog style, stored in dialogType.
                    dialogType = response.body().success() ? SweetAlertDialog.SUCCESS_TYPE : SweetAlertDialog.ERROR_TYPE;
                    new SweetAlertDialog(Register.this, dialogType)
                            .setContentText(response.body().message())
                            .setConfirmText("باشه")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    // Only a success reply moves on to the login screen; after an
                                    // error the form stays filled so the user can correct it.
                                    if (response.body().success()) {
                                        Intent intent = new Intent(Register.this, LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            })
                            .show();
                } else {
                    // A non-2xx status shows only a generic toast, and the server's message is not
                    // read.
                    Toast.makeText(Register.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Checks run as username (at least 3 characters), mobile length (at least 11), mobile pattern,
     * email, then password (at least 8). For example, username "ab" with an empty mobile marks
     * only the username field, and nothing is sent.
     */
    private void attemptRegister() {

        // Reset errors.

        usernameView.setError(null);
        // Every attempt clears all errors first, so messages from an earlier try disappear once
        // that field passes.
        mobileView.setError(null);
        emailView.setError(null);
        passwordView.setError(null);

        // Store values at the time of the registration attempt.
        String username = usernameView.getText().toString();
        String mobile = mobileView.getText().toString();
        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        // Only the first invalid field gets an error.
        if (TextUtils.isEmpty(username) || username.length() < 3) {
            // Check for a valid username.
            usernameView.setError(getString(R.string.error_field_required));
        } else if (TextUtils.isEmpty(mobile) || mobile.length() < 11) {
            // Check for a valid mobile.
            mobileView.setError(getString(R.string.error_field_required));
        } else if (!isValidMobile(mobile)) {
            // Reached by inputs of 11 or more characters that fail mobilePattern, such as
            // "091234567890" or "19123456789".
            mobileView.setError(getString(R.string.error_mobile_not_correct));
        } else if (!TextUtils.isEmpty(email) && !isValidEmail(email)) {
            // The email is optional, but must be valid if entered.
            emailView.setError(getString(R.string.error_email_not_correct));
        } else if (password.length() < 8) {
            // Check for a valid password.
            passwordView.setError(getString(R.string.passlength));
        } else if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
        } else {

            // Send the registration request and show a progress spinner.
            register(username, mobile, email, password);
            // The request is enqueued first, but its callback can only run on the main thread
            // after this method returns, so the dialog exists before dismissProgressDialog is
            // called.
            showProgressDialog();

        }

    }

    /**
     * Nulling the field after the first dismiss makes any later call do nothing, e.g. from
     * onDestroy after a callback already closed it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static boolean isValidEmail(String target) {
        return emailPattern.matcher(target).matches();
    }

    public static boolean isValidMobile(String target) {
        return mobilePattern.matcher(target).matches();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Strings and other resources of this activity resolve against the context returned by
        // LocaleHelper.wrap.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    public void showProgressDialog() {
        // Not cancelable, so the user cannot back out while the request runs; only
        // dismissProgressDialog removes it.
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));

        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Obtain the shared Tracker instance.
        TrackerApplication application = (TrackerApplication) getApplication();
        // Screen-view hits rely on the running Application being a TrackerApplication; otherwise
        // the cast just before this throws ClassCastException.
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName("Register");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        ImageView goback = findViewById(R.id.rgoback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the superclass back handling, the same as the system back key here, since
                // this class does not override onBackPressed.
                Register.super.onBackPressed();
            }
        });

        TextView already_registered = findViewById(R.id.registered_before);
        already_registered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Register.this, LoginActivity.class);
                startActivity(intent);
                // Finishing removes Register from the back stack, so pressing back on the login
                // screen does not return here.
                Register.this.finish();
            }
        });

        usernameView = findViewById(R.id.username);
        mobileView = findViewById(R.id.mobile);
        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);

        Button registerButton = findViewById(R.id.email_register_in_button);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptRegister();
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
