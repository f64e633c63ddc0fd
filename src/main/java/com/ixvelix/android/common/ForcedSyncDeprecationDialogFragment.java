package com.ixvelix.android.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * The deprecation dialog that DeprecationAwareActivity forces on the user. Once the old service
 * has been shut down it can no longer be dismissed.
 */
public class ForcedSyncDeprecationDialogFragment extends SyncDeprecationDialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setCancelable(!phaseout.isDeprecatedAndShutdown());
        return dialog;
    }
}
