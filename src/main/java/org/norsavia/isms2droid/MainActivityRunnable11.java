package org.norsavia.isms2droid;

/**
 * The activity is cast on every run, so a wrong type fails when this runs.
 */
final class MainActivityRunnable11 implements Runnable {
  private final Object activity;
  public MainActivityRunnable11(final Object activity) {
    this.activity = activity;
  }

  private final void invoke() {
    ((MainActivity) activity)._lambda$_org_norsavia_isms2droid_MainActivity_31115();
  }

  @Override
  public final void run() {
    invoke();
  }
}
