/*
 * Sends form-encoded HTTP requests to a sync server and wraps each reply in a Response. send
 * resolves the path against a base URL, taken from setEndpoint or lazily from Settings, and opens
 * a connection through buildConnection, which adds the token and client identity headers. For
 * https it installs an SSL socket factory built from SSLTrust; for POST and PUT it writes the form
 * body. It then reads the status, the body and two headers, and Response parses the body as JSON
 * on demand.
 */
package com.ixvelix.android.plugin.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.ixvelix.android.plugin.Settings;
import com.ixvelix.android.plugin.security.SSLTrust;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncClient {
  private PackageInfo mApplication;
  private Context mContext;
  private URL mEndpoint;
  private Settings mSettings;
  private String mToken;

  /**
   * Keeps the application context rather than the one passed in, and reads package info for a
   * fixed package name; if that package is not installed the constructor throws a
   * RuntimeException.
   */
  public SyncClient(Context context) {
    mContext = context.getApplicationContext();
    mSettings = new Settings(mContext);

    try {
      mApplication = mContext.getPackageManager().getPackageInfo("fi.rojekti.clipper", 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }

    // Below Froyo, turns off HTTP keep-alive for the whole process through a system property.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      System.setProperty("http.keepAlive", "false");
    }
  }

  public SyncClient(Context context, String token) {
    this(context);
    mToken = token;
  }

  public void setEndpoint(URL url) {
    mEndpoint = url;
  }

  public void setToken(String token) {
    mToken = token;
  }

  /**
   * path must be non-empty because its first character is read, and form must be non-null for POST
   * and PUT because its keys are iterated. Error statuses still return a Response; only I/O
   * failures throw.
   */
  public Response send(String method, String path, Bundle form) throws IOException {
    ensureEndpoint();

    // Dropping a leading slash makes the path resolve under the base URL's path: against a base
    // ending in /v2/, "/clients" would replace the whole path, while "clients" becomes
    // .../v2/clients.
    if (path.charAt(0) == '/') {
      path = path.substring(1);
    }

    URL endpoint = null;

    try {
      endpoint = new URL(mEndpoint, path);
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }

    HttpURLConnection connection = buildConnection(endpoint);

    // Set up a trusted SSLSocketFactory for urls with HTTPS scheme
    if (endpoint.getProtocol().equals("https")) {
      SSLContext context;

      try {
        context = SSLContext.getInstance("TLS");
        context.init(null, new SSLTrust(mContext).getTrustedTrustManagerFactory().getTrustManagers(), null);

        HttpsURLConnection https = (HttpsURLConnection) (connection);
        https.setSSLSocketFactory(context.getSocketFactory());
      } catch (KeyManagementException e) {
        throw new RuntimeException(e);
      } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(e);
      }
    }

    if (method.equals("POST") || method.equals("PUT")) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }

    connection.setRequestMethod(method);
    connection.connect();

    if (connection.getDoOutput()) {
      OutputStream output = connection.getOutputStream();

      for(Iterator<String> it = form.keySet().iterator(); it.hasNext();) {
        final String key = it.next();
        final String value = form.getString(key);

        output.write(URLEncoder.encode(key, "UTF-8").getBytes("UTF-8"));
        output.write("=".getBytes("UTF-8"));
        output.write(URLEncoder.encode(value, "UTF-8").getBytes("UTF-8"));

        if (it.hasNext()) {
          output.write("&".getBytes("UTF-8"));
        }
      }

      output.flush();
      output.close();
    }

    int status = connection.getResponseCode();
    InputStream input = null;

    // Error statuses have only an error stream; getInputStream would throw for them. An error
    // without a body has no stream and reads as an empty body.
    if (status >= 400) {
      input = connection.getErrorStream();
    } else {
      input = connection.getInputStream();
    }

    if (input == null) {
      input = new ByteArrayInputStream(new byte[0]);
    }

    // Every line gets a trailing newline, so a body of {} comes back as {} followed by a newline,
    // and CRLF endings become plain newlines.
    BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
    StringBuilder data = new StringBuilder();

    String line = null;

    while ((line = reader.readLine()) != null) {
      data.append(line + "\n");
    }

    Response response = new Response();
    response.body = data.toString();
    response.status = status;

    try {
      // A missing header gives null, which parseInt rejects with NumberFormatException just like a
      // non-numeric value, so both cases yield -1.
      response.last_sequence = Integer.parseInt(connection.getHeaderField("Last-Sequence"));
    } catch (NumberFormatException e) {
      response.last_sequence = -1;
    }

    // Only the presence of this header counts; its value is never read.
    if (connection.getHeaderField("Please-Resync") != null) {
      response.want_resync = true;
    }

    reader.close();
    connection.disconnect();

    return response;
  }

  /**
   * Opens each request through a new OkHttpClient and adds the headers; subclasses can override it
   * to change how connections are made. The token header is left out while no token is set.
   */
  protected HttpURLConnection buildConnection(URL endpoint) throws IOException {
    OkHttpClient client = new OkHttpClient();
    HttpURLConnection connection = client.open(endpoint);

    if (mToken != null) {
      connection.addRequestProperty("Clipper-Authentication-Token", mToken);
    }

    connection.addRequestProperty("Clipper-Client-Identifier", "android");
    connection.addRequestProperty("Clipper-Client-Manufacturer", Build.MANUFACTURER);
    connection.addRequestProperty("Clipper-Client-Model", Build.MODEL);
    connection.addRequestProperty("Clipper-Client-Version", String.valueOf(mApplication.versionCode));
    connection.addRequestProperty("Clipper-Client-OS-Version", String.valueOf(Build.VERSION.SDK_INT));

    return connection;
  }

  /**
   * Reads the base URL from Settings only when none is set yet, so a setEndpoint call before send
   * takes precedence; a malformed stored URL throws RuntimeException.
   */
  private void ensureEndpoint() {
    if (mEndpoint == null) {
      try {
        mEndpoint = new URL(mSettings.getEndpoint());
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Result of one send: raw body, HTTP status, last_sequence (-1 when absent or not numeric) and
   * whether the server asked for a resync.
   */
  public static class Response {
    public String body;
    public int status;
    public int last_sequence;
    public boolean want_resync = false;
    private JSONObject mCachedObject;
    private JSONException mCachedException;
    private boolean mTried = false;

    /**
     * True only when the body parses as a JSON object; a body holding a JSON array counts as
     * invalid.
     */
    public boolean isValidJson() {
      tryParseBody();
      return mCachedObject != null;
    }

    public JSONObject toJsonObject() throws JSONException {
      tryParseBody();

      if (mCachedObject == null) {
        throw mCachedException;
      }

      return mCachedObject;
    }

    /**
     * Reads the errors.tags array, so {"errors":{"tags":["used_email"]}} gives ["used_email"]; an
     * unparsable body or a missing key gives an empty array, never null.
     */
    public String[] getErrorTags() {
      tryParseBody();

      String[] result = null;

      if (mCachedObject != null) {
        JSONObject errors = mCachedObject.optJSONObject("errors");

        if (errors != null) {
          JSONArray tags = errors.optJSONArray("tags");

          if (tags != null) {
            result = new String[tags.length()];

            for (int i = 0; i < result.length; i++) {
              result[i] = tags.optString(i, null);
            }
          }
        }
      }

      if (result == null) {
        result = new String[0];
      }

      return result;
    }

    /**
     * Parses body into mCachedObject, or stores the JSONException for toJsonObject to rethrow, so
     * callers get either the object or the reason parsing failed.
     */
    private void tryParseBody() {
      if (!mTried) {
        try {
          mCachedObject = new JSONObject(body);
        } catch (JSONException e) {
          mCachedException = e;
        }
      }
    }
  }
}
