/*
 * Shows terms of service as a web page inside an alert dialog, built when the fragment asks for
 * its dialog.
 */
package com.ixvelix.android.plugin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

public class TermsDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        WebView tos = new WebView(getActivity());
        tos.loadUrl("https://www.acme-notes.example/tos-simple");


        return new AlertDialog.Builder(getActivity())
                    .setView(tos)
                    .setPositiveButton("OK", null)
                    .create();     
    }
}
