/*
 * Forwards each checkbox toggle in a multi-choice dialog, with the item index and new checked
 * state, to the static MainActivity.SelectDialog.onSelectionChanged.
 */
package org.norsavia.isms2droid;

import android.content.DialogInterface;

final class SelectDialogChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
  /**
   * No activity reference is kept because the target method is static.
   */
  public SelectDialogChoiceListener() {}

  private final void invoke(final DialogInterface dialog, final int which, final boolean isChecked) {
    MainActivity.SelectDialog.onSelectionChanged(dialog, which, isChecked);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
    invoke(dialog, which, isChecked);
  }
}
