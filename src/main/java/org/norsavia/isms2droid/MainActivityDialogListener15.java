package org.norsavia.isms2droid;

import android.content.DialogInterface;

/**
 * The value is cast to String on each click; null passes the cast and reaches the activity.
 */
final class MainActivityDialogListener15 implements DialogInterface.OnClickListener {
  private final Object activity;
  private final Object value;
  public MainActivityDialogListener15(final Object activity, final Object value) {
    this.activity = activity;
    this.value = value;
  }

  private final void invoke(final DialogInterface dialog, final int which) {
    ((MainActivity) activity)._lambda$_org_norsavia_isms2droid_MainActivity_32301((String) value, dialog, which);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    invoke(dialog, which);
  }
}
