package org.norsavia.isms2droid;

/**
 * The task is cast on every run, so a wrong type fails on the running thread.
 */
final class MainActivityRunnable10 implements Runnable {
  private final Object task;
  public MainActivityRunnable10(final Object task) {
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
