package org.norsavia.isms2droid;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Both fields are cast on each click; skuDetails goes through as a raw ArrayList, so its element
 * types are unchecked.
 */
final class DonateItemClickListener implements DialogInterface.OnClickListener {
  private final Object activity;
  private final Object skuDetails;
  public DonateItemClickListener(final Object activity, final Object skuDetails) {
    this.activity = activity;
    this.skuDetails = skuDetails;
  }

  private final void invoke(final DialogInterface dialog, final int which) {
    ((MainActivity) activity).onDonateItemSelected((ArrayList) skuDetails, dialog, which);
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    invoke(dialog, which);
  }
}
