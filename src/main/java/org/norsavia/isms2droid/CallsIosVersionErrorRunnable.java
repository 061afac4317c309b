/*
 * Runnable that, when run, calls showCallsIosVersionError on the MainActivity it was built with,
 * casting the stored object at run time.
 */
package org.norsavia.isms2droid;

final class CallsIosVersionErrorRunnable implements Runnable {
  private final Object activity;
  public CallsIosVersionErrorRunnable(final Object activity) {
    this.activity = activity;
  }

  private final void invoke() {
    ((MainActivity) activity).showCallsIosVersionError();
  }

  @Override
  public final void run() {
    invoke();
  }
}
