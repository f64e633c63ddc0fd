/*
 * Shows one message in an alert dialog with an OK button. The message is kept in the fragment's
 * arguments, so a recreated fragment shows the same text. When the hosting activity implements
 * DialogInterface.OnDismissListener, it is told when the dialog is dismissed.
 */
package com.ixvelix.android.plugin.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a message with an OK button.
 */
public class SimpleMessageDialogFragment extends DialogFragment {
  private static final String ARG_MESSAGE = "message";

  /**
   * Use this instead of the constructor, because onCreateDialog reads the message only from the
   * arguments.
   */
  public static SimpleMessageDialogFragment newInstance(String message) {
    Bundle args = new Bundle();
    args.putString(ARG_MESSAGE, message);

    SimpleMessageDialogFragment fragment = new SimpleMessageDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // With a null listener the OK button still closes the dialog, and closing it leads to
    // onDismiss.
    return new AlertDialog.Builder(getActivity())
      .setMessage(getArguments().getString(ARG_MESSAGE))
      .setPositiveButton(android.R.string.ok, null)
      .create();
  }

  /**
   * Tells the activity, when it listens, that the message was dismissed.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (getActivity() instanceof DialogInterface.OnDismissListener) {
      ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
    }
  }
}
