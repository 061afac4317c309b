package org.norsavia.isms2droid;

import android.content.DialogInterface;

/**
 * countMsgs and countThreads are cast to String on each click, passed in this order; null passes
 * the casts.
 */
final class SelectByContactClickListener implements DialogInterface.OnClickListener {
  private final Object activity;
  private final Object countMsgs;
  private final Object countThreads;
  public SelectByContactClickListener(final Object activity, final Object countMsgs, final Object countThreads) {
    this.activity = activity;
    this.countMsgs = countMsgs;
    this.countThreads = countThreads;
  }

  private final void invoke(final DialogInterface dialog, final int which) {
    ((MainActivity) activity).onSelectByContactClicked((String) countMsgs, (String) countThreads, dialog, which);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    invoke(dialog, which);
  }
}
