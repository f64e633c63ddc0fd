/*
 * Base activity that shows a deprecation dialog while it is in the foreground and the shared sync
 * status reports deprecation. On resume it registers as a listener, asks the status to check, and
 * evaluates the stored state. Each later status callback evaluates it again, and the listener is
 * removed on pause.
 */
package com.ixvelix.android.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public abstract class DeprecationAwareActivity extends AppCompatActivity implements SyncDeprecationStatus.Listener {
    private static final String DIALOG_TAG = "deprecation_dialog";

    private SyncDeprecationStatus status;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        status = SyncDeprecationStatus.get(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        status.addListener(this);
        status.check();
        checkStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();

        status.removeListener(this);
    }

    private void checkStatus() {
        // The tag lookup stops a second dialog from being added when the state is checked again on
        // a later resume or callback while one is already attached.
        if (status.isDeprecated() && getSupportFragmentManager().findFragmentByTag(DIALOG_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(new ForcedSyncDeprecationDialogFragment(), DIALOG_TAG)
                    .commit();
        }
    }

    @Override
    public void onSyncDeprecationStatus(boolean is_deprecated) {
        checkStatus();
    }
}
