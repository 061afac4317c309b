/*
 * Relays a dialog button click to MainActivity.onYesClicked, passing the dialog and button index
 * through unchanged.
 */
package org.norsavia.isms2droid;

import android.content.DialogInterface;

final class WipeYesClickListener implements DialogInterface.OnClickListener {
  /**
   * Cast to MainActivity on every click, so any other object throws ClassCastException only at
   * that point.
   */
  private final Object activity;
  public WipeYesClickListener(final Object activity) {
    this.activity = activity;
  }

  private final void invoke(final DialogInterface dialog, final int which) {
    ((MainActivity) activity).onYesClicked(dialog, which);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    invoke(dialog, which);
  }
}
