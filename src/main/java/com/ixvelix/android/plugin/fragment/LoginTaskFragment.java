/*
 * Performs the login request in the background: it POSTs email and password to the clients path
 * through SyncClient. On status 200 it reads client.authentication_token from the JSON body into a
 * Result. Any other status or failure leaves an ErrorResult with a localized message instead, so
 * each run sets exactly one of the two. onPostExecute calls complete() on the main thread so
 * TaskFragment can deliver the outcome.
 */
package com.ixvelix.android.plugin.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.api.SyncClient;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

public class LoginTaskFragment extends TaskFragment {
  public static class ErrorResult {
    public String errorMessage;
  }

  public static class Result {
    public String deviceToken;
  }

  private String mEmail;
  private String mPassword;
  private Result mResult;
  private ErrorResult mError;
  private boolean mSuccess;

  /**
   * Used when the system makes the fragment again from saved state.
   */
  public LoginTaskFragment() {
  }

  public LoginTaskFragment(Context context, String email, String password) {
    super(context);
    this.mEmail = email;
    this.mPassword = password;
  }

  /**
   * Calls super first so the built flag is set and a second build throws.
   */
  public AsyncTask buildTask() {
    super.buildTask();
    return new LoginAsyncTask();
  }

  public boolean wasSuccessful() {
    return mSuccess;
  }

  public Result getResult() {
    return mResult;
  }

  public ErrorResult getErrorResult() {
    return mError;
  }

  public class LoginAsyncTask extends AsyncTask<Void, Void, Void> {
    protected Void doInBackground(Void... params) {
      SyncClient client = new SyncClient(getContext());

      try {
        SyncClient.Response raw = client.send("POST", "clients", buildRequestData());

        // Only status 200 counts as success; 201 and 401 alike go to handleBadRequest.
        if (raw.status != HttpURLConnection.HTTP_OK) {
          handleBadRequest(raw.getErrorTags());
        } else {
          Result result = new Result();
          result.deviceToken = raw.toJsonObject().getJSONObject("client").getString("authentication_token");
          mResult = result;
          mSuccess = true;
        }
      } catch (JSONException je) {
        // IOException(je) takes je.toString() as its message, so the shown text includes the JSON
        // exception's class name.
        handleConnectionException(new IOException(je));
      } catch (IOException ie) {
        handleConnectionException(ie);
      }

      return null;
    }

    private Bundle buildRequestData() {
      Bundle bundle = new Bundle();
      bundle.putString("email", mEmail);
      bundle.putString("password", mPassword);

      return bundle;
    }

    /**
     * Every non-200 status gives the same account-error string, whatever tags the server sent.
     */
    private void handleBadRequest(String[] tags) {
      mSuccess = false;

      ErrorResult result = new ErrorResult();
      result.errorMessage = getContext().getString(R.string.login_account_error);

      mError = result;
    }

    private void handleConnectionException(IOException e) {
      mSuccess = false;

      ErrorResult result = new ErrorResult();
      // The exception's message is formatted into the connection-error string.
      result.errorMessage = getContext().getString(R.string.login_connection_error, e.getMessage());

      mError = result;
    }

    protected void onPostExecute(Void none) {
      complete();
    }
  }
}
