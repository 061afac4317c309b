package org.norsavia.isms2droid;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Both fields are cast on each click; items goes through as a raw ArrayList, so its element types
 * are unchecked.
 */
final class MainActivityDialogListener13 implements DialogInterface.OnClickListener {
  private final Object activity;
  private final Object items;
  public MainActivityDialogListener13(final Object activity, final Object items) {
    this.activity = activity;
    this.items = items;
  }

  private final void invoke(final DialogInterface dialog, final int which) {
    ((MainActivity) activity)._lambda$_org_norsavia_isms2droid_MainActivity_25107((ArrayList) items, dialog, which);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    invoke(dialog, which);
  }
}
