/*
 * Shows a ProgressDialog with an indeterminate indicator. Its message is kept in the fragment's
 * arguments, so the text survives the fragment being recreated.
 */
package com.ixvelix.android.plugin.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows an indeterminate progress message until dismissed.
 */
public class SimpleProgressDialogFragment extends DialogFragment {
  private static final String ARG_MESSAGE = "message";

  /**
   * This is the only way to give the message, since onCreateDialog reads it from the arguments.
   */
  public static SimpleProgressDialogFragment newInstance(String message) {
    Bundle args = new Bundle();
    args.putString(ARG_MESSAGE, message);

    SimpleProgressDialogFragment fragment = new SimpleProgressDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setIndeterminate(true);
    dialog.setMessage(getArguments().getString(ARG_MESSAGE));
    return dialog;
  }
}
