/*
 * Loads the terms and conditions page into a WebView behind a progress dialog that cannot be
 * cancelled. The dialog closes when the page finishes or the view is destroyed. A load error adds
 * a toast and an error dialog, and links clicked on the page open inside the same WebView.
 */
package com.telnerix.ess.zongtrack.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telnerix.ess.zongtrack.R;

public class TermsConditionsFragment extends Fragment {
    /**
     * Assigned in onViewCreated and dismissed by onPageFinished or onDestroyView.
     */
    private ProgressDialog loadingDialog;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the dialog if the user leaves before the page finishes, so it does not stay over
        // the next screen.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_terms_conditions, container, false);

    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        WebView wb = view.findViewById(R.id.webViewFragmentTermsConditions);
        wb.getSettings().setLoadsImagesAutomatically(true);
        wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // One error dialog is kept per view; each error overwrites its title, message and button
        // before showing it again.
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        // The dialog is shown before loadUrl is called, so it is already up when onPageFinished
        // fires. It cannot be cancelled, so only onPageFinished or onDestroyView removes it.
        loadingDialog = ProgressDialog.show(getContext(), "Loading Terms & Conditions", "Please wait...");
        loadingDialog.setCancelable(false);

        wb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // dismiss the loading dialog if the page finishes loading
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();

                dialog.setTitle("Error");
                // description is the error text the WebView passes in.
                dialog.setMessage(description);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the URL here and returning true keeps navigation inside this WebView
                    // instead of passing the link to another app.
                    view.loadUrl(url);
                    return true;
            }
        });

        // Called after the client is set, so the callbacks above see this load.
        wb.loadUrl("https://track.telecom.example/index.php/TermsConditions");

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
