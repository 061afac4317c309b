/*
 * Click listener that hands the clicked view to MainActivity.onStartWipeClicked, casting the
 * stored object on each click.
 */
package org.norsavia.isms2droid;

import android.view.View;

final class StartWipeClickListener implements View.OnClickListener {
  private final Object activity;
  public StartWipeClickListener(final Object activity) {
    this.activity = activity;
  }

  private final void invoke(final View view) {
    ((MainActivity) activity).onStartWipeClicked(view);
  }

  @Override
  public final void onClick(final View view) {
    invoke(view);
  }
}
