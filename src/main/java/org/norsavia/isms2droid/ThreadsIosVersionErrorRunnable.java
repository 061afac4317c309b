/*
 * Runnable that, when run, calls showIosVersionError on the MainActivity.LoadThreadsTask it was
 * built with.
 */
package org.norsavia.isms2droid;

final class ThreadsIosVersionErrorRunnable implements Runnable {
  private final Object task;
  public ThreadsIosVersionErrorRunnable(final Object task) {
    this.task = task;
  }

  private final void invoke() {
    ((MainActivity.LoadThreadsTask) task).showIosVersionError();
  }

  @Override
  public final void run() {
    invoke();
  }
}
