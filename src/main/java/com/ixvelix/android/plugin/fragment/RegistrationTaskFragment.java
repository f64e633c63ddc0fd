/*
 * Performs the registration request in the background: it POSTs email and password to the users
 * path and, on status 200, stores client.authentication_token from the JSON reply as the Result.
 * Any other status becomes one ErrorResult listing a message for each recognised error tag. I/O or
 * JSON failures become a connection-error message. onPostExecute calls complete() so TaskFragment
 * delivers the outcome on the main thread.
 */
package com.ixvelix.android.plugin.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.api.SyncClient;
import com.ixvelix.android.plugin.util.ContainerUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;

public class RegistrationTaskFragment extends TaskFragment {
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
  public RegistrationTaskFragment() {
  }

  public RegistrationTaskFragment(Context context, String email, String password) {
    super(context);
    this.mEmail = email;
    this.mPassword = password;
  }

  /**
   * Calls super first so the built flag is set and a second build throws.
   */
  public AsyncTask buildTask() {
    super.buildTask();
    return new RegistrationAsyncTask();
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

  public class RegistrationAsyncTask extends AsyncTask<Void, Void, Void> {
    protected Void doInBackground(Void... params) {
      SyncClient client = new SyncClient(getContext());

      try {
        SyncClient.Response raw = client.send("POST", "users", buildRequestData());

        // Only status 200 counts as success; any other status is read as a list of error tags.
        if (raw.status != HttpURLConnection.HTTP_OK) {
          handleBadRequest(raw.getErrorTags());
        } else {
          Result result = new Result();
          result.deviceToken = raw.toJsonObject().getJSONObject("client").getString("authentication_token");
          mResult = result;
          mSuccess = true;
        }
      } catch (JSONException jse) {
        // A status-200 reply without a client.authentication_token string also lands here, before
        // mResult is set.
        handleConnectionException(new IOException("Invalid response data: " + jse.getMessage()));
      } catch (IOException ioe) {
        handleConnectionException(ioe);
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
     * Maps the three known tags to localized messages and skips any other tag; for example,
     * ["used_email", "x"] yields just the used-email line. The messages go to
     * ContainerUtils.joinList with a newline separator and then into the data-errors string, so an
     * empty or unknown tag list still produces an ErrorResult.
     */
    private void handleBadRequest(String[] rawErrors) {
      mSuccess = false;

      ArrayList<String> errors = new ArrayList<String>();

      for (int i = 0; i < rawErrors.length; i++) {
        String error = rawErrors[i];

        if (error.equals("invalid_email")) {
          errors.add(getContext().getString(R.string.registration_invalid_email));
        } else if (error.equals("invalid_password")) {
          errors.add(getContext().getString(R.string.registration_invalid_password));
        } else if (error.equals("used_email")) {
          errors.add(getContext().getString(R.string.registration_used_email));
        }
      }

      ErrorResult result = new ErrorResult();
      result.errorMessage = getContext().getString(R.string.registration_data_errors, ContainerUtils.joinList(errors, "\n"));

      mError = result;
    }

    private void handleConnectionException(IOException e) {
      mSuccess = false;

      ErrorResult result = new ErrorResult();
      result.errorMessage = getContext().getString(R.string.registration_connection_error, e.getMessage());

      mError = result;
    }

    protected void onPostExecute(Void none) {
      complete();
    }
  }
}
