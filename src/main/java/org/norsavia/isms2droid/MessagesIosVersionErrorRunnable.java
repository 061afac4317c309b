/*
 * Runnable that, when run, calls showMessagesIosVersionError on the MainActivity it was built
 * with, casting the stored object at run time.
 */
package org.norsavia.isms2droid;

final class MessagesIosVersionErrorRunnable implements Runnable {
  private final Object activity;
  public MessagesIosVersionErrorRunnable(final Object activity) {
    this.activity = activity;
  }

  private final void invoke() {
    ((MainActivity) activity).showMessagesIosVersionError();
  }

  @Override
  public final void run() {
    invoke();
  }
}
