/*
 * Shows a VIP plan picker for the logged-in user and passes the chosen plan to a server page
 * loaded in an embedded WebView. onCreate wires the back and terms buttons and reads the handle
 * and user id from SessionStore. Users missing either value are sent to LoginActivity. It then
 * fills the spinner from the plans array. Tapping pay requires the terms checkbox, opens a
 * progress dialog and loads a URL carrying the user id, the URI-encoded handle and the selected
 * position. After 5000 ms it closes the dialog and replaces this screen with MainActivity.
 */
package ir.elmezo.q2a;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class Payment extends AppCompatActivity {
    private WebView webView;
    private SweetAlertDialog progressDialog;
    private Button payButton;
    private TextView usernameView;
    private String username;
    /**
     * Five plan labels, shown in this order, so the spinner positions 0 to 4 follow this array.
     */
    String[] plans = {"یک ماهه - 15 هزار", "دو ماهه - 25 هزار", "سه ماهه - 40 هزار", "شش ماهه - 80 هزار", "یک ساله - 150 هزار"};
    /**
     * Builds a new dialog on each call and keeps it in progressDialog so the delayed Runnable can
     * dismiss it; it is cancelable, so the user may close it sooner.
     */
    public void showProgressDialog() {
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText("لطفا صبر کنید");
        progressDialog.setCancelable(true);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.getProgressHelper().setRimColor(Color.parseColor("#A5DC86"));
        progressDialog.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        findViewById(R.id.gobackpostcontent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Payment.super.onBackPressed();
            }
        });
        findViewById(R.id.vip_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SweetAlertDialog sdialog = new SweetAlertDialog(Payment.this, SweetAlertDialog.WARNING_TYPE);
                sdialog.setContentText(getString(R.string.vip_terms));
                sdialog.setConfirmText("باشه");
                sdialog.show();
            }
        });

        SessionStore sessionStore = new SessionStore(this);
        username = sessionStore.getHandle();
        String userid = sessionStore.getUserId();
        usernameView = findViewById(R.id.username_vip);
        usernameView.setText(username);
        // An empty handle or id counts as logged out, so the login screen starts and this activity
        // is finished; finish() only schedules the close, so the rest of onCreate still runs.
        if("".equals(username) || "".equals(userid)) {
            startActivity(new Intent(Payment.this, LoginActivity.class));
            finish();
            Toast.makeText(this, "لطفا وارد حساب خود شوید", Toast.LENGTH_LONG).show();
        }
        Spinner spinner = findViewById(R.id.select_vip);

        ArrayAdapter<String> adapter =new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,plans);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        payButton = findViewById(R.id.paymentbtn);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = findViewById(R.id.checkBox);
                // Without the terms tick the click ends here, before any dialog or request.
                if(!checkBox.isChecked()) {
                    Toast.makeText(Payment.this, "لطفا قوانین را خوانده و تیک بزنید" ,Toast.LENGTH_SHORT).show();
                    return;
                }

                showProgressDialog();
                Spinner spinner = findViewById(R.id.select_vip);
                // the index of the selected plan is sent as the amount
                int amount = spinner.getSelectedItemPosition();
                webView = (WebView)findViewById(R.id.activity_main_webview);
                // userid is the local captured from onCreate and is appended as is, while the
                // handle goes through Uri.encode so spaces or non-ASCII letters stay valid in the
                // query; choosing the third plan gives amount=2.
                webView.loadUrl("https://forum.example/qa-include/qa-vipapp.php?uid="+userid+"&uname="+ Uri.encode(username) +"&amount="+amount);

                // new Handler() binds to the main looper here, so the Runnable runs on the UI
                // thread 5000 ms later and dismisses the dialog opened just above.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Intent intent = new Intent(Payment.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 5000);

            }
        });

    }
}
