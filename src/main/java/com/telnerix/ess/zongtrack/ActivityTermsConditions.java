/*
 * Shows the terms and conditions page in a WebView and records whether the user accepts it.
 * onCreate sets up the action bar logo, shows a blocking progress dialog, loads the page and, once
 * loading finishes, reveals the checkbox and accept button. Accepting with the box ticked stores
 * the flag, the current time and a message in AppConfig, then starts a new ActivityLogin. Pressing
 * back also returns to ActivityLogin.
 */
package com.telnerix.ess.zongtrack;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

@SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
public class ActivityTermsConditions extends BaseActivity {

    // Non-cancelable, so the screen stays blocked until onPageFinished dismisses it.
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets vector drawables referenced from resources load on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_terms_conditions);
        // configure actionbar
        final ActionBar actionBar = this.getSupportActionBar();
        // getSupportActionBar can return null, for example with a theme that has no action bar, so
        // the logo is only added when one exists.
        if (actionBar != null) {
            actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
            // add custom view
            final ImageView imageView = new ImageView(actionBar.getThemedContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(R.mipmap.application_image_with_text_round);
            final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
            layoutParams.rightMargin = 40;
            imageView.setLayoutParams(layoutParams);
            actionBar.setCustomView(imageView);
        }

        final CheckBox termsCheckBox = findViewById(R.id.checkBox_terms_conditions);
        final Button acceptButton = findViewById(R.id.btn_accept_term_conditions);
        WebView termsWebView = findViewById(R.id.webViewTermsConditions);
        termsWebView.getSettings().setLoadsImagesAutomatically(true);
        termsWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Created once and reused for every load error, with its title, message and button set
        // again each time.
        final AlertDialog alertDialog = new AlertDialog.Builder(ActivityTermsConditions.this).create();


        progressDialog = ProgressDialog.show(this, "Loading Terms & Conditions", "Please wait...");
        progressDialog.setCancelable(false);

        termsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // The checkbox and button become visible only after the page loads. With an
                // earlier acceptance the box is pre-ticked and its label is replaced with the
                // stored terms message.
                acceptButton.setVisibility(View.VISIBLE);
                termsCheckBox.setVisibility(View.VISIBLE);
                if (AppConfig.isTermsAccepted()) {
                    termsCheckBox.setChecked(true);
                    termsCheckBox.setText(AppConfig.getTermsMessage());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the WebView's error description in the shared dialog; its OK button just
                // closes it.
                showToast("something went wrong");
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        termsWebView.loadUrl("https://track.example/index.php/TermsConditions");
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unticked box clears the accepted flag, even if it was set earlier.
                if ( ! termsCheckBox.isChecked() ) {
                    showToast("Please accept the Terms & Conditions to continue");
                    AppConfig.setTermsAccepted(false);
                } else {
                    AppConfig.setTermsAccepted(true);
                    // The acceptance time is stored before the message that embeds it is built,
                    // since the message reads it back through getTermsAcceptedDate.
                    AppConfig.setTermsAcceptedDate(AppConfig.getCurrentDateTime());
                    AppConfig.setTermsMessage("You already accepted these terms and conditions on ".concat(AppConfig.getTermsAcceptedDate()));
                    Intent intent = new Intent(ActivityTermsConditions.this, ActivityLogin.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsCheckBox.isChecked();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, ActivityLogin.class);
        startActivity(intent);
        finish();
    }
}
