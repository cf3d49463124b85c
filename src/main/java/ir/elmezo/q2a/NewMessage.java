/*
 * Lets the user write a private message to another user and send it to the server. onCreate reads
 * the recipient's name and image URL from the launching intent's extras and wires the send, speech
 * and back buttons. The send button goes through validateAndSend, which opens a blocking progress
 * dialog before sendMessageToServer queues the network call. Every network callback first checks
 * isDestroyed, then closes that dialog through dismissProgress, which onDestroy also calls. Speech
 * input returns through onActivityResult under speechRequestCode and is appended to the message
 * box.
 */
package ir.elmezo.q2a;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import models.MessageResponse;

import api.ApiClient;
import api.ApiService;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;

import utils.LocaleHelper;

public class NewMessage extends AppCompatActivity {
    /**
     * Re-created on each send from this activity's context; it supplies the sender id, handle and
     * token for the request.
     */
    public SessionStore session;
    private EditText messageBox;
    /**
     * Ties the speech recognizer's result back to the matching case in onActivityResult.
     */
    private final int speechRequestCode = 100;
    /**
     * Kept so callbacks and onDestroy can close it; null means no dialog is open.
     */
    private SweetAlertDialog progressDialog;

    private void validateAndSend() {
        // Clears any earlier error so a now-valid message shows none. Messages shorter than 5
        // characters are refused: "hi" has length 2, gets the error, and nothing is sent.
        messageBox.setError(null);
        if (TextUtils.isEmpty(messageBox.getText().toString()) || messageBox.length() < 5) {
            messageBox.setError(getString(R.string.error_field_full));
        } else {
            // The dialog opens before the call is queued, so the response handlers always have one
            // to close.
            showProgressDialog();
            sendMessageToServer();
        }
    }

    /**
     * Confirming relaunches this screen with the same intent and finishes the current one; it does
     * not resend the message.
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

    private void sendMessageToServer() {

        // The stored user id must be a numeric string, or parseInt throws before any request is
        // made. The recipient id comes from the "fromuserid" extra; Bundle.getInt gives 0 when
        // that key is absent, and getExtras must not be null.
        session = new SessionStore(this);
        int userid = Integer.parseInt(session.getUserId());
        String uname = session.getHandle();
        int touserid = getIntent().getExtras().getInt("fromuserid");
        String token = session.getToken();
        String message = messageBox.getText().toString();
        ApiService api = ApiClient.getClient().create(ApiService.class);
        Call<MessageResponse> call = api.sendMessage(userid, uname, touserid, token, message);
        call.enqueue(new Callback<MessageResponse>() {
            @Override
            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                // The reply can arrive after the user has left the screen; touching views or
                // starting activities is then skipped.
                if (isDestroyed()) return;
                dismissProgress();
                if (response.isSuccessful()) {
                    int status = response.body().getStatus();
                    // Status 1 only shows the server's message and leaves the user here with their
                    // text; any other status shows the message and returns to the messages list.
                    if (status == 1) {
                        Toast.makeText(NewMessage.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewMessage.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                        //go back to messages page
                        Intent intent = new Intent(NewMessage.this, Messages.class);
                        // CLEAR_TOP brings an existing messages screen in the back stack to the
                        // front instead of stacking a new one; it receives the current user id and
                        // token as extras.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        SessionStore session = new SessionStore(getApplicationContext());
                        int userid = Integer.parseInt(session.getUserId());
                        String token = session.getToken();
                        intent.putExtra("userid", userid);
                        intent.putExtra("token", token);
                        startActivity(intent);
                        finish();
                    }
                } else if (response.code() == 400) {
                    Toast.makeText(NewMessage.this, getString(R.string.loginfault), Toast.LENGTH_SHORT).show();
                    new SessionStore(NewMessage.this).saveUser("", "", "", "");
                    Intent intent = new Intent(NewMessage.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<MessageResponse> call, Throwable t) {
                if (isDestroyed()) return;
                dismissProgress();
                // Only I/O failures such as lost connectivity get the retry dialog; other errors
                // just close the progress dialog.
                if (t instanceof IOException) {
                    showNoInternetDialog();
                }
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
        // Not cancelable, so the user cannot dismiss it while the request runs; dismissProgress is
        // the only path that closes it here.
        progressDialog.setCancelable(false);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        progressDialog.show();
    }

    private void startSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "لطفا صحبت کنید");
        // With no speech recognizer installed, the exception is swallowed and the button does
        // nothing.
        try {
            startActivityForResult(intent, speechRequestCode);
        } catch (ActivityNotFoundException a) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case speechRequestCode: {
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String oldtext = messageBox.getText().toString();
                    // The first recognition result is added on a new line after the existing text,
                    // so an empty box starts with a newline.
                    messageBox.setText(oldtext + "\n" + result.get(0));
                }
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);
        ImageView backbtn = findViewById(R.id.gobacknewmessage);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the base class back handling directly, which closes this screen.
                NewMessage.super.onBackPressed();
            }
        });
        TextView tousernameview = findViewById(R.id.tousername);
        ImageView touserimgview = findViewById(R.id.touserimg);
        messageBox = findViewById(R.id.new_message_content);
        ImageView btnSpeak = findViewById(R.id.speakButton);
        Button sendButton = findViewById(R.id.btn_new_message);

        // The launching intent must carry extras with the recipient's "username" and "img" URL;
        // Glide loads that URL into the avatar view.
        String tousername = getIntent().getExtras().getString("username");
        String tousersimgurl = getIntent().getExtras().getString("img");

        tousernameview.setText(tousername);
        com.bumptech.glide.Glide.with(this).load(tousersimgurl).into(touserimgview);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSend();
            }
        });


        btnSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSpeechInput();
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any open progress dialog so it is not left attached to a destroyed window.
        dismissProgress();
    }

    private void dismissProgress() {
        // Null-safe and idempotent: clearing the field means a second call, from a late callback
        // or from onDestroy, does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
