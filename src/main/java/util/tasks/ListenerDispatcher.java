/*
 * Bridges a completion event to an OnCompleteListener on a chosen executor. onComplete returns
 * early if no listener is set; otherwise it wraps the task in a CompleteNotifier and passes it to
 * the executor, so the listener runs on whatever thread that executor uses.
 */
package util.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * 작업이 완료되면 실행기에서 {@link OnCompleteListener} 를 호출합니다.
 */
final class ListenerDispatcher<TResult> implements CompletionHandler<TResult> {

    private final Executor executor;
    private final Object lock = new Object();
    @Nullable
    @GuardedBy("lock")
    private OnCompleteListener<TResult> listener;

    /**
     * 작업이 완료 될 때 리스너를 호출합니다.
     * @param task the completed task
     */
    @Override
    public final void onComplete(
            Task<TResult> task) {
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new CompleteNotifier(this, task));
    }

    public ListenerDispatcher(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }
    /**
     * Package-level accessors let CompleteNotifier reach the private listener and lock.
     */
    static OnCompleteListener getListener(ListenerDispatcher dispatcher) {
        return dispatcher.listener;
    }
    static Object getLock(ListenerDispatcher dispatcher) {
        return dispatcher.lock;
    }

}
