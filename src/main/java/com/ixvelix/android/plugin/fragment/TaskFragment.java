/*
 * Base for retained fragments that run one AsyncTask and report its end to a listener at most
 * once. A subclass's buildTask calls super to set the built flag and returns its task; run
 * executes that task, and the task's completion calls complete(). If no listener is attached at
 * that point, the call waits in mAwaitingDispatch until setTaskCompleteListener attaches one.
 */
package com.ixvelix.android.plugin.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class TaskFragment extends Fragment {
  private AsyncTask<Void, Void, Void> mTask;

  private TaskCompleteListener mListener;

  private boolean mBuilt = false;
  private boolean mComplete = false;

  private Boolean mDispatched = false;
  private Boolean mAttached = false;
  
  private boolean mAwaitingDispatch = false;

  private Context mContext;

  public static interface TaskCompleteListener {
    void onTaskComplete();
  }

  public TaskFragment() {
  }

  public TaskFragment(Context context) {
    mContext = context.getApplicationContext();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the running task and its results across activity recreation,
    // where hosts find the fragment again by tag.
    setRetainInstance(true);
  }

  /**
   * Builds and starts the task on the first run only; later runs leave the started task alone.
   * Subclasses must call super.buildTask() so the built flag is set.
   */
  public void run() {
    if (!mBuilt) {
      mTask = buildTask();
      mTask.execute();
    }
  }

  public AsyncTask buildTask() {
    if (mBuilt) {
      throw new RuntimeException("Task has already been built.");
    }

    mBuilt = true;

    return null;
  }

  private void dispatchTaskComplete() {
    synchronized (mDispatched) {
      // mDispatched stops a second delivery; mAwaitingDispatch stays true after delivery, so later
      // attaches still call in here but do nothing.
      if (!mDispatched) {
        if (mAttached) {
          mListener.onTaskComplete();
          mDispatched = true;
        } else {
          mAwaitingDispatch = true;
        }
      }
    }
  }

  protected void complete() {
    synchronized (mAttached) {
      mComplete = true;
      dispatchTaskComplete();
    }
  }

  public void setTaskCompleteListener(TaskCompleteListener listener) {
    synchronized (mAttached) {
      mAttached = listener != null;
      mListener = listener;
    }

    if (mAwaitingDispatch) {
      dispatchTaskComplete();
    }
  }

  public void detachTaskCompleteListener() {
    synchronized (mAttached) {
      mListener = null;
      mAttached = false;
    }
  }

  public Context getContext() {
    return mContext;
  }
}
