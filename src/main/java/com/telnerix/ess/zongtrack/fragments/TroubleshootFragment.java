/*
 * Loads a troubleshooting page into a WebView and covers it with a non-cancellable progress dialog
 * until onPageFinished or onDestroyView closes it. Load errors show a reused error dialog with the
 * WebView's description. Links followed on the page stay inside the same WebView.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telnerix.ess.zongtrack.R;

public class TroubleshootFragment extends Fragment {

    /**
     * Set in onViewCreated; the null check in onDestroyView covers the case where it is unset.
     */
    ProgressDialog loadingDialog;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes a loading dialog that is still open when the view goes, such as when the user
        // leaves before the page finishes loading.
        if (loadingDialog != null){
            if (loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_troubleshoot, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView wb = view.findViewById(R.id.webView_troubleshoot);
        // Turns image loading on and draws scrollbars over the content rather than beside it.
        wb.getSettings().setLoadsImagesAutomatically(true);
        wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Created once per view and reused; each error replaces its title, message and button.
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        // Not cancellable, so it stays up until onPageFinished or onDestroyView dismisses it.
        loadingDialog = ProgressDialog.show(getContext(), "Loading page", "Please wait...");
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

                // No toast here; only the dialog reports the error.
                dialog.setTitle("Error");
                dialog.setMessage(description);
                // OK only closes the dialog; the listener does nothing more.
                dialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps every link inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });

        // Started only after setWebViewClient, so the loading dialog and error handling apply to
        // this first load.
        wb.loadUrl("https://track.telecom.example/index.php/TroubleshootAndroidApplication");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
