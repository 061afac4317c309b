package org.norsavia.isms2droid;

import android.content.DialogInterface;

/**
 * The message count is cast to String on each click; null passes the cast and reaches the
 * activity.
 */
final class ImportAllClickListener implements DialogInterface.OnClickListener {
  private final Object activity;
  private final Object countMsgs;
  public ImportAllClickListener(final Object activity, final Object countMsgs) {
    this.activity = activity;
    this.countMsgs = countMsgs;
  }

  private final void invoke(final DialogInterface dialog, final int which) {
    ((MainActivity) activity).onImportAllClicked((String) countMsgs, dialog, which);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    invoke(dialog, which);
  }
}
