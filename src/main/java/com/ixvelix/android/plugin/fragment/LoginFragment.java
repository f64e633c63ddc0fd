/*
 * Shows an email and password form and drives a login through a retained LoginTaskFragment. A tap
 * validates the fields, shows a progress dialog and starts the task. onTaskComplete then shows the
 * error message or hands the email and device token to the hosting activity. Both the task and the
 * progress dialog are found again by tag in onActivityCreated, so a recreated fragment keeps
 * listening to a request started earlier. onPause and onResume detach and reattach the listener.
 */
package com.ixvelix.android.plugin.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.Settings;

public class LoginFragment extends Fragment implements TaskFragment.TaskCompleteListener {
  public interface OnLoginCompleteListener {
    void onLoginComplete(String email, String deviceToken);
  }

  private Button mLoginButton;
  private EditText mEmailEdit;
  private EditText mPasswordEdit;
  private LoginTaskFragment mTask;

  private OnLoginCompleteListener mListener;

  private SimpleProgressDialogFragment mProgress;

  private Settings mSettings;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * The hosting activity must implement OnLoginCompleteListener, or this throws. The tags looked
   * up here must match the ones used when the task and dialog are added in onRequestLogin.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mSettings = new Settings(getActivity());

    if (!(getActivity() instanceof OnLoginCompleteListener)) {
      throw new RuntimeException("Hosting activity of LoginFragment must implement OnLoginCompleteListener.");
    }

    mListener = (OnLoginCompleteListener) getActivity();

    mTask = (LoginTaskFragment) getFragmentManager().findFragmentByTag("LoginTaskFragment");

    if (mTask != null) {
      mTask.setTaskCompleteListener(this);
    }

    mProgress = (SimpleProgressDialogFragment) getFragmentManager()
      .findFragmentByTag("LoginFragment#Progress");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.login_fragment, container, false);

    mEmailEdit = (EditText) view.findViewById(R.id.email);
    mPasswordEdit = (EditText) view.findViewById(R.id.password);
    mLoginButton = (Button) view.findViewById(R.id.login);

    mLoginButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onRequestLogin();
      }
    });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Attaches again after a pause, delivering a completion that was held meanwhile.
    if (mTask != null) {
      mTask.setTaskCompleteListener(this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Detaching while paused holds the completion in the task until onResume attaches again.
    if (mTask != null) {
      mTask.detachTaskCompleteListener();
    }
  }

  /**
   * The email is trimmed but the password is sent exactly as typed; if either is empty, a message
   * dialog is shown and no request starts.
   */
  private void onRequestLogin() {
    String email = mEmailEdit.getText().toString().trim();
    String password = mPasswordEdit.getText().toString();

    if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
      SimpleMessageDialogFragment.newInstance(getString(R.string.login_fill_fields))
        .show(getFragmentManager(), null);
      return;
    }

    mProgress = SimpleProgressDialogFragment.newInstance(getString(R.string.login_progress));
    mProgress.show(getFragmentManager(), "LoginFragment#Progress");

    // The listener is attached before the task is added and run, so the completion has a target
    // from the start.
    mTask = new LoginTaskFragment(getActivity(), email, password);
    mTask.setTaskCompleteListener(this);

    getFragmentManager().beginTransaction().add(mTask, "LoginTaskFragment").commit();

    mTask.run();
  }

  /**
   * Checks the error result first, since the task sets only one of error and result. The email is
   * read again from the field and trimmed rather than kept from the request. The progress dialog
   * is dismissed after either outcome, if one was shown or found by tag.
   */
  public void onTaskComplete() {
    if (mTask.getErrorResult() != null) {
      SimpleMessageDialogFragment.newInstance(mTask.getErrorResult().errorMessage)
        .show(getFragmentManager(), "LoginFragment#Error");
    } else {
      String token = mTask.getResult().deviceToken;
      mListener.onLoginComplete(mEmailEdit.getText().toString().trim(), token);
    }

    if (mProgress != null) {
      mProgress.dismiss();
    }
  }
}
