/*
 * Gets a Google token for an account the user picks and exchanges it with the sync server for the
 * user's email and a device token, which go back to the caller as RESULT_OK extras. Play Services
 * is checked first, and its error dialog returns as REQUEST_PLAY_SERVICES. The account picker then
 * sets mAccountName, which onCreateLoader reads, so it must be set before startLogin.
 * GoogleTokenLoader runs the network work off the main thread behind a progress dialog.
 * onLoadFinished then returns the result, shows the existing-account message, opens a consent
 * screen whose reply retries, or shows a toast and finishes.
 */
package com.ixvelix.android.plugin.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.api.SyncClient;
import com.ixvelix.android.plugin.fragment.SimpleMessageDialogFragment;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLoginActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<GoogleLoginActivity.GoogleTokenLoader.Result>,
        DialogInterface.OnDismissListener {
    private static final int REQUEST_ACCOUNT = 0;
    private static final int REQUEST_AUTHORIZATION = 1;
    private static final int REQUEST_PLAY_SERVICES = 2;

    public static final String SCOPE_EMAIL = "https://www.googleapis.com/auth/userinfo.email";
    public static final String SCOPE_PROFILE = "https://www.googleapis.com/auth/userinfo.profile";
    public static final String SCOPES = SCOPE_PROFILE + " " + SCOPE_EMAIL;
    /**
     * Joins the profile and email scopes with a space behind the "oauth2:" prefix, the scope
     * string form that GoogleAuthUtil.getToken accepts.
     */
    public static final String SCOPE = "oauth2:" + SCOPES;

    private String mAccountName;

    /**
     * The first login creates loader 0 with initLoader; later tries must use restartLoader, or the
     * old loader and its old result would be reused.
     */
    private boolean mLoaderInitialized = false;

    private Handler mHandler;
    private ProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();

        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.google_working));

        // Checks and prompts only on first creation, so a recreated activity does not open a
        // second picker or error dialog.
        if (savedInstanceState == null) {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result, this,
                        REQUEST_PLAY_SERVICES);
                errorDialog.show();
            } else {
                promptAccount();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // "authAccount" holds the chosen account's name. A cancelled picker with null data matches
        // no other branch and falls to the final finish.
        if (requestCode == REQUEST_ACCOUNT && data != null) {
                Bundle extra = data.getExtras();
                if (extra != null) {
                    mAccountName = extra.getString("authAccount");
                    startLogin();
                } else {
                    finish();
                }
        } else if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK) {
            // Retries once access is granted; a cancelled consent screen finishes below.
            startLogin();
        } else if (requestCode == REQUEST_PLAY_SERVICES) {
            // The Play Services result code is ignored; availability is checked again, and the
            // picker opens only if it now succeeds.
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (result == ConnectionResult.SUCCESS) {
                promptAccount();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void promptAccount() {
        // Only Google accounts are offered, and the true flag shows the picker even when just one
        // account exists.
        Intent i = AccountPicker.newChooseAccountIntent(null, null,
                new String[] {"com.google"}, true, null, null, null, null);
        startActivityForResult(i, REQUEST_ACCOUNT);
    }

    private void startLogin() {
        mProgress.show();
        if (!mLoaderInitialized) {
            // The loader does not start itself, so forceLoad is needed to run loadInBackground.
            getSupportLoaderManager().initLoader(0, null, this).forceLoad();
            mLoaderInitialized = true;
        } else {
            getSupportLoaderManager().restartLoader(0, null, this).forceLoad();
        }
    }

    @Override
    public Loader<GoogleTokenLoader.Result> onCreateLoader(int id, Bundle args) {
        // Reads mAccountName when the loader is built, so each restart uses the account chosen
        // most recently.
        return new GoogleTokenLoader(this, mAccountName);
    }

    @Override
    public void onLoadFinished(Loader<GoogleTokenLoader.Result> loader,
                               GoogleTokenLoader.Result result) {
        // Dismissed before any branch so that no outcome leaves the progress dialog on screen.
        mProgress.dismiss();
        if (result.success) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString(RegistrationActivity.RESULT_USER_EMAIL, result.userEmail);
            extras.putString(RegistrationActivity.RESULT_USER_TOKEN, result.deviceToken);
            intent.putExtras(extras);
            setResult(RESULT_OK, intent);
            finish();
        } else if (result.existing) {
            // Posted to the Handler because a fragment transaction may not be committed from
            // inside a loader callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SimpleMessageDialogFragment dialog =
                            SimpleMessageDialogFragment.newInstance(
                                getString(R.string.google_existing_account));
                    dialog.show(getSupportFragmentManager(), null);
                }
            });
        } else if (result.failIntent != null) {
            // Only a recoverable auth error sets failIntent. Its result comes back as
            // REQUEST_AUTHORIZATION, which starts the login again once access is granted.
            startActivityForResult(result.failIntent, REQUEST_AUTHORIZATION);
        } else {
            // Finishes without setResult, so the caller gets RESULT_CANCELED and stays on its own
            // screen.
            Toast.makeText(this, getString(R.string.google_failure, result.error),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The existing-account message finishes the activity once the user dismisses it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onLoaderReset(Loader<GoogleTokenLoader.Result> loader) {}

    /**
     * Runs the Google token request and then the server exchange on a background thread. Every
     * error is caught and returned as a failed Result instead of being thrown.
     */
    protected static class GoogleTokenLoader
            extends AsyncTaskLoader<GoogleTokenLoader.Result> {
        private String mAccount;

        public GoogleTokenLoader(Context context, String account) {
            super(context);
            mAccount = account;
        }

        @Override
        public Result loadInBackground() {
            String token;
            try {
                Bundle extra = new Bundle();
                // The token obtained with these extras is sent to the server below under the name
                // "code".
                extra.putString("redirect_uri", "postmessage");
                extra.putString("approval_prompt", "force");

                token = GoogleAuthUtil.getToken(getContext(), mAccount, SCOPE, extra);
            } catch (UserRecoverableAuthException e) {
                return returnException(e, e.getIntent());
            } catch (IOException e) {
                return returnException(e);
            } catch (GoogleAuthException e) {
                return returnException(e);
            }

            SyncClient syncClient = new SyncClient(getContext());
            SyncClient.Response response;
            Bundle extra = new Bundle();
            extra.putString("code", token);
            try {
                // Posts the code to the "google_signin" endpoint; a network error becomes a failed
                // Result.
                response = syncClient.send("POST", "google_signin", extra);
            } catch (IOException e) {
                return returnException(e);
            }

            Result result;
            try {
                result = new Result();
                JSONObject jsonData = response.toJsonObject();
                // Only the first tag under errors.tags is checked. Any other errors object falls
                // to the else branch, where the missing "client" object throws JSONException and
                // ends as a failure.
                if (jsonData.optJSONObject("errors") != null &&
                        "non_google_user".equals(jsonData.getJSONObject("errors")
                                .getJSONArray("tags").getString(0))) {
                    result.success = false;
                    result.existing = true;
                } else {
                    JSONObject clientData = jsonData.getJSONObject("client");
                    result.userEmail = jsonData.getJSONObject("user").getString("email");
                    result.deviceToken = clientData.getString("authentication_token");
                }
            } catch (JSONException e) {
                // Also catches a missing "user", "email" or "authentication_token", so a partial
                // reply never counts as a success.
                result = returnException(e);
            }
            return result;
        }

        /**
         * Builds a failed Result with the exception message; failIntent is set only on the
         * recoverable path, since the other overload passes null.
         */
        private Result returnException(Exception e, Intent intent) {
            Result result = new Result();
            result.success = false;
            result.error = e.getMessage();
            result.failIntent = intent;
            return result;
        }

        private Result returnException(Exception e) {
            return returnException(e, null);
        }

        /**
         * Starts as a success, and only returnException or the existing-account branch clear that.
         * onLoadFinished checks success, then existing, then failIntent.
         */
        public static class Result {
            boolean success;
            boolean existing;

            String error;
            Intent failIntent;

            String userEmail;
            String deviceToken;

            public Result() {
                success = true;
                existing = false;
            }
        }
    }
}
