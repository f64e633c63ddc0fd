/*
 * Shows a registration form with email, password and confirmation fields, checks them locally,
 * then runs a retained RegistrationTaskFragment. Local check failures appear in inline error
 * views, not dialogs. A request shows a progress dialog and ends in onTaskComplete, which shows
 * the server's error message or hands the email and device token to the hosting activity. The task
 * and the dialog are found again by tag after recreation, and onPause and onResume detach and
 * reattach the listener. Tapping the terms text opens a terms dialog.
 */
package com.ixvelix.android.plugin.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelix.android.plugin.R;
import com.ixvelix.android.plugin.Settings;

public class RegistrationFragment extends Fragment implements TaskFragment.TaskCompleteListener {
  public interface OnRegistrationCompleteListener {
    void onRegistrationComplete(String email, String deviceToken);
  }

  private TextView mTosText;
  private EditText mEmailEdit;
  private TextView mEmailError;
  private EditText mPasswordEdit;
  private EditText mPasswordConfirmationEdit;
  private TextView mPasswordError;

  private Button mRegisterButton;
  private RegistrationTaskFragment mTask;

  private OnRegistrationCompleteListener mListener;

  private SimpleProgressDialogFragment mProgress;

  private Settings mSettings;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * The hosting activity must implement OnRegistrationCompleteListener, or this throws;
   * reattaching to a task found by tag lets a request outlive recreation.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mSettings = new Settings(getActivity());

    if (!(getActivity() instanceof OnRegistrationCompleteListener)) {
      throw new RuntimeException("Hosting activity of RegistrationFragment must implement OnRegistrationCompleteListener.");
    }

    mListener = (OnRegistrationCompleteListener) getActivity();

    mTask = (RegistrationTaskFragment) getFragmentManager().findFragmentByTag("RegistrationTaskFragment");

    if (mTask != null) {
      mTask.setTaskCompleteListener(this);
    }

    mProgress = (SimpleProgressDialogFragment) getFragmentManager()
      .findFragmentByTag("RegistrationFragment#Progress");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.registration_fragment, container, false);

    mTosText = (TextView) view.findViewById(R.id.tos);
    mTosText.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onRequestTerms();
      }
    });

    mEmailEdit = (EditText) view.findViewById(R.id.email);
    mEmailError = (TextView) view.findViewById(R.id.email_error);

    mPasswordEdit = (EditText) view.findViewById(R.id.password);
    mPasswordConfirmationEdit = (EditText) view.findViewById(R.id.password_confirmation);
    mPasswordError = (TextView) view.findViewById(R.id.password_error);

    mRegisterButton = (Button) view.findViewById(R.id.register);
    mRegisterButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        onRequestRegister();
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

    if (mTask != null) {
      // Detaching while paused holds the completion until onResume attaches again.
      mTask.detachTaskCompleteListener();
    }
  }

  /**
   * The checks run in order and stop at the first failure: email, then password match, then
   * length. So "abc"/"abd" reports the mismatch, while "abc"/"abc" reports that the password is
   * too short.
   */
  private void onRequestRegister() {
    String email = mEmailEdit.getText().toString().trim();
    String password = mPasswordEdit.getText().toString();
    String passwordConfirmation = mPasswordConfirmationEdit.getText().toString();

    if (!email.matches(".+@.+\\..+")) {
      setError(mEmailError, R.string.registration_invalid_email);
      return;
    }

    // The email error is hidden as soon as the email passes, even when a password check then
    // fails.
    mEmailError.setVisibility(View.GONE);

    if (!password.equals(passwordConfirmation)) {
      setError(mPasswordError, R.string.registration_password_no_match);
      return;
    }

    // Length counts the characters of the untrimmed password, so 7 characters fail and 8 pass.
    if (password.length() < 8) {
      setError(mPasswordError, R.string.registration_password_too_short);
      return;
    }

    mPasswordError.setVisibility(View.GONE);

    mProgress = SimpleProgressDialogFragment.newInstance(getString(R.string.registration_progress));
    mProgress.show(getFragmentManager(), "RegistrationFragment#Progress");

    // The listener is set before the task is added and run, so the completion has a target from
    // the start.
    mTask = new RegistrationTaskFragment(getActivity(), email, password);
    mTask.setTaskCompleteListener(this);

    getFragmentManager().beginTransaction()
      .add(mTask, "RegistrationTaskFragment").commit();

    mTask.run();
  }

  /**
   * The email is read again from the field and trimmed the same way as when it was sent; the
   * progress dialog is dismissed after either outcome, if one exists.
   */
  public void onTaskComplete() {
    if (mTask.getErrorResult() != null) {
      SimpleMessageDialogFragment.newInstance(mTask.getErrorResult().errorMessage)
        .show(getFragmentManager(), "RegistrationFragment#Error");
    } else {
      String token = mTask.getResult().deviceToken;
      mListener.onRegistrationComplete(mEmailEdit.getText().toString().trim(), token);
    }

    if (mProgress != null) {
      mProgress.dismiss();
    }
  }

  /**
   * Makes an inline error view visible with the given string resource.
   */
  private void setError(TextView view, int resourceId) {
    view.setVisibility(View.VISIBLE);
    view.setText(getString(resourceId));
  }

  /**
   * Shows the dialog through the activity's support fragment manager rather than this fragment's.
   */
  private void onRequestTerms() {
    new TermsDialogFragment()
      .show(getActivity().getSupportFragmentManager(), "TermsDialogFragment");
  }
}
