package org.norsavia.isms2droid;

import android.content.DialogInterface;

/**
 * The call count is cast to String on each click; null passes the cast and reaches the
 * activity.
 */
final class ImportCallsClickListener implements DialogInterface.OnClickListener {
  private final Object activity;
  private final Object countCalls;
  public ImportCallsClickListener(final Object activity, final Object countCalls) {
    this.activity = activity;
    this.countCalls = countCalls;
  }

  private final void invoke(final DialogInterface dialog, final int which) {
    ((MainActivity) activity).onImportCallsClicked((String) countCalls, dialog, which);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    invoke(dialog, which);
  }
}
