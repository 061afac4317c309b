package org.norsavia.isms2droid;

import android.content.DialogInterface;

/**
 * First and second are cast to String on each click, passed in this order; null passes the casts.
 */
final class MainActivityDialogListener16 implements DialogInterface.OnClickListener {
  private final Object activity;
  private final Object first;
  private final Object second;
  public MainActivityDialogListener16(final Object activity, final Object first, final Object second) {
    this.activity = activity;
    this.first = first;
    this.second = second;
  }

  private final void invoke(final DialogInterface dialog, final int which) {
    ((MainActivity) activity)._lambda$_org_norsavia_isms2droid_MainActivity_32850((String) first, (String) second, dialog, which);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    invoke(dialog, which);
  }
}
