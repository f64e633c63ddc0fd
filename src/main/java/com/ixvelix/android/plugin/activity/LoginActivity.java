package com.ixvelix.android.plugin.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixvelix.android.common.DeprecationAwareActivity;
import com.ixvelix.android.plugin.fragment.LoginFragment;

/**
 * Hosts LoginFragment and returns the email and device token under RegistrationActivity's result
 * keys.
 */
public class LoginActivity extends DeprecationAwareActivity implements
        LoginFragment.OnLoginCompleteListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LoginFragment()).commit();
        }
    }

    @Override
    public void onLoginComplete(String userEmail, String deviceToken) {
        Intent intent = new Intent();
        intent.putExtra(RegistrationActivity.RESULT_USER_EMAIL, userEmail);
        intent.putExtra(RegistrationActivity.RESULT_USER_TOKEN, deviceToken);
        setResult(RESULT_OK, intent);
        finish();
    }
}
