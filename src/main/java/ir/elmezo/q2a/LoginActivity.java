/*
 * Handles sign-in. attemptLogin checks the two fields locally; login then shows a blocking
 * progress dialog and enqueues ApiService.login. On a success answer the user is written to
 * SessionStore, and the screen moves on only if SessionStore then reports a login: MainActivity
 * starts with FLAG_ACTIVITY_CLEAR_TOP and this activity finishes. Every other outcome ends in an
 * error dialog, except non-network failures, which just close the progress dialog. progressDialog
 * is shared by the request, its callback and onDestroy.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import api.ApiClient;
import api.ApiService;
import cn.pedant.SweetAlert.SweetAlertDialog;
import models.LoginResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import utils.LocaleHelper;

/**
 * Login screen. It checks the fields like Register does, sends them through ApiService.login,
 * stores the session and restarts MainActivity. A session counts only with a 34-character token.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText usernameView;
    private EditText passwordView;
    /**
     * Holds the showing progress dialog, or null once it has been dismissed.
     */
    private SweetAlertDialog progressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameView = findViewById(R.id.et_username);
        passwordView = findViewById(R.id.et_password);
        Button loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    /**
     * Only the first invalid field gets an error; the request goes out when both pass.
     */
    private void attemptLogin() {
        // Clears errors left from the previous attempt, so only this attempt's first invalid field
        // shows one.
        usernameView.setError(null);
        passwordView.setError(null);
        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();
        // A name of one or two characters gets the same required-field text as an empty one; "sa"
        // fails here.
        if (TextUtils.isEmpty(username) || username.length() < 3) {
            usernameView.setError(getString(R.string.error_field_required));
        } else if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
        } else if (password.length() < 8) {
            // Only the length is checked: seven characters such as "sara123" fail and eight pass.
            passwordView.setError(getString(R.string.passlength));
        } else {
            // The dialog is not cancelable, so further taps are blocked until the callback
            // dismisses it.
            showProgressDialog();
            login(username, password);
        }
    }

    private void login(String username, String password) {
        // A fresh ApiService is built from the shared Retrofit for each attempt, so a changed base
        // URL property applies to the next login.
        Call<LoginResponse> call = ApiClient.getClient().create(ApiService.class).login(username, password);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // Dismissed first on every path, so no answer leaves the progress dialog up.
                dismissProgressDialog();
                // Error statuses and empty bodies get the generic text; the server's own message
                // is read only from a parsed body.
                if (!response.isSuccessful() || response.body() == null) {
                    showError(getString(R.string.unknown_error));
                    return;
                }
                LoginResponse result = response.body();
                SessionStore session = new SessionStore(LoginActivity.this);
                // The user is saved only on success, with the four values taken as given, userid
                // as a string.
                if (result.success()) {
                    session.saveUser(result.getUserId(), result.getHandle(), result.getToken(), result.getImg());
                }
                // isLoggedIn is asked after the save, so the stored values, and not just the
                // success flag, decide whether the login counts.
                if (result.success() && session.isLoggedIn()) {
                    Toast.makeText(LoginActivity.this, result.message(), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                    // MainActivity, and finish removes this screen as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    if (result.success()) {
                        // A session without a valid token does not count: leave none behind.
                        session.saveUser("", "", "", "");
                    }
                    // Shows the server's message, both for a refused login and for a success whose
                    // session did not hold.
                    showError(result.message());
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                dismissProgressDialog();
                // A failure that is not an IOException, such as an unreadable body, only closes
                // the progress dialog.
                if (t instanceof IOException) {
                    showError(getString(R.string.no_internet_text1));
                }
            }
        });
    }

    private void showError(String message) {
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setContentText(message)
                .setConfirmText("باشه")
                .show();
    }

    /**
     * Creates a new dialog on each call and keeps it in progressDialog so that
     * dismissProgressDialog and onDestroy can reach it.
     */
    public void showProgressDialog() {
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        progressDialog.setCancelable(false);
        // Bar and rim are both set to the same green.
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Setting the field to null after dismissing makes a second call, from the callback or
        // from onDestroy, do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog still showing when the screen goes away mid-request.
        dismissProgressDialog();
    }
}
