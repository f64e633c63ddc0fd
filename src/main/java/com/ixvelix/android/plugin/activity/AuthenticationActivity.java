/*
 * Shows three sign-in choices and starts registration, password login or Google login for a
 * result. Any RESULT_OK reply has its email and token read under RegistrationActivity's extra
 * keys, whatever the request code, so every child screen must return its values under those keys.
 * The values are saved in AccountStore and marked authenticated, and this screen then finishes
 * with SyncProtocol.RESULT_SYNC_ADDED.
 */
package com.ixvelix.android.plugin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixvelix.android.common.DeprecationAwareActivity;
import com.ixvelix.android.common.SyncProtocol;
import com.ixvelix.android.plugin.AccountStore;
import com.ixvelix.android.plugin.R;

/**
 * The splash activity being shown on clipper initialization that allows to login or
 * create a new account.
 */
public class AuthenticationActivity extends DeprecationAwareActivity implements View.OnClickListener {
    /**
     * Request codes for the three child screens; onActivityResult never checks them and handles
     * every OK reply the same way.
     */
    public final static int REQUEST_NEW_ACCOUNT = 0;
    public final static int REQUEST_LOG_IN = 1;
    public final static int REQUEST_GOOGLE = 2;

    private Button mLoginButton;
    private Button mRegisterButton;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.authentication_activity);

        findViewById(R.id.google_signin).setOnClickListener(this);
        mRegisterButton = (Button) findViewById(R.id.new_account);
        mRegisterButton.setOnClickListener(this);
        mLoginButton = (Button) findViewById(R.id.sign_in);
        mLoginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The register and login buttons are matched by reference to their fields; the Google
        // button has no field, so it is matched by view id.
        if (v == mRegisterButton) {
            startActivityForResult(new Intent(this, RegistrationActivity.class),
                    REQUEST_NEW_ACCOUNT);
        } else if (v == mLoginButton) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOG_IN);
        } else if (v.getId() == R.id.google_signin) {
            startActivityForResult(new Intent(this, GoogleLoginActivity.class), REQUEST_GOOGLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed child leaves this screen open, so the user can pick another way to
        // sign in.
        if (resultCode == RESULT_OK) {
            String email = data.getStringExtra(RegistrationActivity.RESULT_USER_EMAIL);
            String token =  data.getStringExtra(RegistrationActivity.RESULT_USER_TOKEN);

            // Authenticated flag, email and token are saved together so that later screens find a
            // complete account.
            AccountStore account = new AccountStore(this);
            account.setAuthenticated(true);
            account.setUserEmail(email);
            account.setDeviceToken(token);

            // Tells the caller to switch to the synchronization screen
            setResult(SyncProtocol.RESULT_SYNC_ADDED);
            finish();
        }
    }
}
