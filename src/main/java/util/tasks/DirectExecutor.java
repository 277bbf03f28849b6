package util.tasks;

import java.util.concurrent.Executor;

/** Executes on the calling thread. */
final class DirectExecutor implements Executor {

  @Override
  public final void execute(Runnable runnable) {
    // Runs the runnable synchronously, so the caller waits for it to finish.
    runnable.run();
  }
}
