/*
 * Runs the contact screen. onViewCreated sets up link-enabled text and buttons and routes the
 * submit button to submitFeedback, which checks the name, email and message in order and sends
 * them only when all three pass. Sending enqueues a feedback call and shows a progress dialog, and
 * the callback dismisses that dialog. A successful reply then shows the server's message and
 * returns to MainActivity, while an I/O failure offers a retry that restarts the activity.
 * loadingDialog is the state shared between the sender and the callbacks.
 */
package app.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import api.ApiClient;
import api.ApiService;

import models.FeedbackResult;

import ir.elmezo.q2a.MainActivity;
import ir.elmezo.q2a.R;

import java.io.IOException;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactUsFragment extends Fragment {

    /**
     * Bound in onViewCreated together with the three inputs below, and submitFeedback reads the
     * inputs again on each tap.
     */
    private TextView contactText;
    private EditText nameInput;
    private EditText emailInput;
    private EditText contentInput;

    /**
     * Set by showLoadingDialog and cleared by dismissLoadingDialog from either callback.
     */
    private SweetAlertDialog loadingDialog;

    private void submitFeedback() {

        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString();
        String content = contentInput.getText().toString();
        // Only the first failing check sets an error. For example, a two-letter name marks the
        // name field, and the email and message are not checked on that tap.
        if (TextUtils.isEmpty(name) || name.length() < 3) {
            nameInput.setError(getString(R.string.error_feedback_name_required));
        } else if (TextUtils.isEmpty(email) || email.length() < 5) {
            emailInput.setError(getString(R.string.error_feedback_email_required));
        } else if (!isValidEmail(email)) {
            emailInput.setError(getString(R.string.error_email_not_correct));
        } else if (TextUtils.isEmpty(content) || content.length() < 15) {
            contentInput.setError(getString(R.string.error_feedback_required));
        } else {
            // enqueue returns at once and Retrofit posts its callbacks to the main thread later,
            // so the dialog shown next already exists when a callback dismisses it.
            sendFeedback(name, email, content);
            showLoadingDialog();
        }

    }

    private void showNoInternetDialog() {
        SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(getString(R.string.no_internet_text0))
                .setContentText(getString(R.string.no_internet_text1))
                .setConfirmText("تلاش مجدد")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                        // Retry starts getActivity()'s own intent again and finishes getActivity(), rather than
                        // resending the feedback.
                        startActivity(getActivity().getIntent());
                        getActivity().finish();
                    }
                })
                .show();
    }

    private void sendFeedback(String name, String email, String content) {
        Call<FeedbackResult> call = ApiClient.getClient().create(ApiService.class)
                .sendFeedback(name, email, content);
        call.enqueue(new Callback<FeedbackResult>() {
            @Override
            public void onResponse(Call<FeedbackResult> call, Response<FeedbackResult> response) {
                // Returns before touching the dialog or any views when the fragment is no longer
                // attached.
                if (getActivity() == null) return;
                dismissLoadingDialog();
                // Only a successful response shows the server message and leaves the form. Other
                // statuses close the dialog, show an error toast and keep the typed text.
                if (response.isSuccessful()) {
                    FeedbackResult result = response.body();
                    // The toast shows the server's own text taken from the response body.
                    String msg = result.getMessage();
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // CLEAR_TOP drops activities above an existing MainActivity in the task, and
                    // getActivity() is finished as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<FeedbackResult> call, Throwable t) {
                // Failures that are not I/O only close the dialog. No message is shown, and the
                // form keeps its text.
                if (getActivity() == null) return;
                dismissLoadingDialog();
                if (t instanceof IOException) {
                    showNoInternetDialog();
                }
            }
        });
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field makes a second call do nothing.
            loadingDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    static Pattern EMAIL_PATTERN = Pattern
            .compile("[a-zA-Z0-9[!#$%&'()*+,/\\-_\\.\"]]+@[a-zA-Z0-9[!#$%&'()*+,/\\-_\"]]+\\.[a-zA-Z0-9[!#$%&'()*+,/\\-_\"\\.]]+");

    public static boolean isValidEmail(String email) {
        return EMAIL_PATTERN.matcher(email).matches();
    }

    public void showLoadingDialog() {
        // Not cancelable, so it stays until a callback dismisses it.
        loadingDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText("لطفا صبر کنید");
        loadingDialog.setCancelable(false);
        loadingDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadingDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        loadingDialog.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.nav_contact_us);
        FloatingActionButton main_fab = getActivity().findViewById(R.id.fab);
        // The fab is looked up through getActivity() rather than this view and is hidden for this screen.
        main_fab.setVisibility(View.GONE);
        final Button insert_feedback = getView().findViewById(R.id.btn_new_feedback);
        nameInput = getView().findViewById(R.id.new_feedback_name);
        emailInput = getView().findViewById(R.id.new_feedback_email);
        contentInput = getView().findViewById(R.id.new_feedback_content);
        contactText = getView().findViewById(R.id.textView26);
        // fromHtml turns the markup in the string resource into styled text, and
        // LinkMovementMethod makes its links respond to taps.
        contactText.setText(Html.fromHtml(getString(R.string.contactUstext2)));
        contactText.setMovementMethod(LinkMovementMethod.getInstance());
        // Both link buttons are set up the same way as the contact text above, so the links in
        // their labels respond to taps.
        final Button eitaa = getView().findViewById(R.id.eitaa);
        eitaa.setText(Html.fromHtml(getString(R.string.contactus_eitaa_btn)));
        eitaa.setMovementMethod(LinkMovementMethod.getInstance());

        final Button telegram = getView().findViewById(R.id.telegram);
        telegram.setText(Html.fromHtml(getString(R.string.contactus_telegram_btn)));
        telegram.setMovementMethod(LinkMovementMethod.getInstance());

        insert_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }
}
