/*
 * Runs submitted work on the main thread by posting it to a handler bound to the main looper, so
 * execution is queued instead of immediate.
 */
package util.tasks;

import android.os.Handler;
import android.os.Looper;

import util.common.handler.LooperHandler;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {

  private final Handler handler = new LooperHandler(Looper.getMainLooper());

  public MainThreadExecutor() {}

  /**
   * {@inheritDoc}
   */
  @Override
  public final void execute(Runnable runnable) {
    this.handler.post(runnable);
  }

}
