/*
 * Hosts RegistrationFragment and returns its email and device token as RESULT_OK extras once the
 * fragment reports completion. AuthenticationActivity reads the two keys for every sign-in route,
 * and GoogleLoginActivity writes its result under the same keys.
 */
package com.ixvelix.android.plugin.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ixvelix.android.common.DeprecationAwareActivity;
import com.ixvelix.android.plugin.fragment.RegistrationFragment;

public class RegistrationActivity extends DeprecationAwareActivity implements
        RegistrationFragment.OnRegistrationCompleteListener {
    public static final String RESULT_USER_EMAIL = "clipper:user_email";
    public static final String RESULT_USER_TOKEN = "clipper:user_token";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new RegistrationFragment()).commit();
        }
    }

    @Override
    public void onRegistrationComplete(String userEmail, String deviceToken) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_USER_EMAIL, userEmail);
        intent.putExtra(RESULT_USER_TOKEN, deviceToken);
        setResult(RESULT_OK, intent);
        finish();
    }
}
