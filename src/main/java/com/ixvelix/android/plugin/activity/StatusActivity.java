/*
 * Shows the signed-in email and offers to detach the account through a confirmation dialog.
 * Confirming clears AccountStore and finishes the screen with SyncProtocol.RESULT_SYNC_DETACHED,
 * which tells the caller to switch back to sign-in.
 */
package com.ixvelix.android.plugin.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvelix.android.common.DeprecationAwareActivity;
import com.ixvelix.android.common.SyncProtocol;
import com.ixvelix.android.plugin.AccountStore;
import com.ixvelix.android.plugin.R;

/**
 * General synchronization status informer
 */
public class StatusActivity extends DeprecationAwareActivity {
    private TextView mStatus;
    private Button mDetachButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sync_activity);

        mStatus = (TextView) findViewById(R.id.status);
        mDetachButton = (Button) findViewById(R.id.detach);

        mDetachButton.setOnClickListener(mDetachClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume from a new AccountStore, so the text matches the account
        // stored at that moment.
        mStatus.setText(getString(R.string.sync_activity_signed,
                new AccountStore(this).getUserEmail()));
    }

    private View.OnClickListener mDetachClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // A DialogFragment keeps the confirmation across configuration changes, and the tag
            // names it in the fragment manager.
            final DialogFragment dialog = new DetachConfirmDialogFragment();
            dialog.show(getSupportFragmentManager(), "DetachConfirmDialogFragment");
        }
    };

    /**
     * Public and static, so the framework can recreate the dialog without an instance of the
     * activity.
     */
    public static class DetachConfirmDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.sync_activity_detach_dialog);
            builder.setPositiveButton(R.string.sync_activity_detach_dialog_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            detach();
                        }
                    });
            // A null listener makes cancel simply dismiss the dialog, leaving the account as it
            // is.
            builder.setNegativeButton(R.string.sync_activity_detach_dialog_cancel, null);
            return builder.create();
        }

        /**
         * Clears the stored account before returning RESULT_SYNC_DETACHED, so the caller finds no
         * authenticated account.
         */
        private void detach() {
            AccountStore account = new AccountStore(getActivity());
            account.clear();
            // Tells the caller to switch back to the authentication screen
            getActivity().setResult(SyncProtocol.RESULT_SYNC_DETACHED);
            getActivity().finish();
        }
    }
}
