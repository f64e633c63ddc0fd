/*
 * Debug screen that shows the stored device token, clears the account on request, and saves the
 * endpoint and service-trust option back to Settings as soon as they change. Each control is
 * filled from Settings before its listener is attached, so filling it does not trigger a write.
 */
package com.ixvelix.android.plugin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelix.android.plugin.AccountStore;
import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.Settings;

/**
 * A place for the various debug settings
 */
public class DebugActivity extends AppCompatActivity {
    private AccountStore mAccount;
    private Settings mSettings;
    private TextView mToken;
    private Button mDetachButton;
    private EditText mEndpointEdit;
    private CheckBox mServiceTrust;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity);

        mSettings = new Settings(this);
        mAccount = new AccountStore(this);

        mToken = (TextView) findViewById(R.id.token);

        mDetachButton = (Button) findViewById(R.id.detach);
        mDetachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is cleared first and the view refreshed after, so the token text
                // switches to the no-token message at once.
                mAccount.clear();
                updateAccountInformation();
            }
        });

        mEndpointEdit = (EditText) findViewById(R.id.endpoint);
        // Set before the watcher is added; otherwise the first fill would write the same value
        // back to Settings.
        mEndpointEdit.setText(mSettings.getEndpoint());
        mEndpointEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves the whole text on every edit, so a half-typed endpoint is stored while
                // typing and no check is made on its form.
                mSettings.setEndpoint(s.toString());
            }
        });

        mServiceTrust = (CheckBox) findViewById(R.id.service_trust);
        // Set before the listener is attached, for the same reason as the endpoint text.
        mServiceTrust.setChecked(mSettings.serviceTrustEnabled());
        mServiceTrust.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSettings.setServiceTrust(isChecked);
            }
        });
        updateAccountInformation();
    }

    /**
     * Shows the token only while the account is flagged authenticated; any other state shows the
     * no-token message.
     */
    private void updateAccountInformation() {
        if (mAccount.isAuthenticated()) {
            mToken.setText(mAccount.getDeviceToken());
        } else {
            mToken.setText(R.string.debug_activity_no_token);
        }
    }
}
