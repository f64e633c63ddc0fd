/*
 * Builds a dialog that tells the user the sync service is deprecated, adds when it shuts down or
 * did shut down, and offers to open the app's store page. The message and shutdown time are read
 * from the status stored by the last successful ping.
 */
package com.ixvelix.android.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.Date;

public class SyncDeprecationDialogFragment extends DialogFragment {
    private static final String DEFAULT_MESSAGE = "The old version of Clipper Sync you're using is deprecated. To continue with an all new Clipper Cloud with better reliability, portability and privacy, update your Clipper now.";

    /**
     * Assigned in onCreateDialog, so it is null until the dialog has been created.
     */
    protected SyncDeprecationStatus phaseout;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        phaseout = SyncDeprecationStatus.get(getContext());
        String message = phaseout.deprecationMessage();
        // A missing or empty message from the server falls back to the built-in text.
        if (message == null || message.isEmpty()) {
            message = DEFAULT_MESSAGE;
        }

        // When no time has been stored, deprecationTime() returns Long.MAX_VALUE, which formats as
        // a far-future date.
        String shutdown_date = DateFormat.getDateFormat(getActivity()).format(new Date(phaseout.deprecationTime()));

        // If the status is deprecated and the stored time has passed, the text says the service
        // already shut down; otherwise it gives the coming date.
        if (phaseout.isDeprecatedAndShutdown()) {
            message += "\n\nThe old service was shut down on " + shutdown_date + ". You must update now to use Sync.";
        } else {
            message += "\n\nThe old service will shut down on " + shutdown_date + ".";
        }

        return new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // If no app handles market: links, startActivity throws
                        // ActivityNotFoundException and a short toast is shown instead.
                        try {
                            Intent launchAppIntent = new Intent(Intent.ACTION_VIEW);
                            launchAppIntent.setData(Uri.parse("market://details?id=com.example.pasteapp"));
                            getActivity().startActivity(launchAppIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), "Play Store not installed.", Toast.LENGTH_SHORT).show();

                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
