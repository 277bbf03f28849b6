/*
 * Holds the outcome of a task that is completed from outside and hands it to listeners. Completion
 * state sits behind one private lock, and listeners sit in a separate CompletionQueue that is
 * drained outside that lock. Each setter sets the state first and then drains the queue. A
 * listener added later is enqueued and, if the task is already complete, drained at once. The two
 * set methods throw on a second completion, while the two trySet methods return false.
 */
package util.tasks;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * The Task that a {@link TaskCompletionSource} completes. It completes once, with a result or an
 * exception; listeners added before or after completion are called once on their executor,
 * through the {@link CompletionQueue}. Nothing cancels it: TaskCompletionSource offers no cancel.
 */
final class CompletableTask<TResult> extends Task<TResult> {

    /**
     * Guards complete, result and exception only; the listener queue is not touched while it is
     * held.
     */
    private final Object lock = new Object();
    private final CompletionQueue<TResult> listenerQueue = new CompletionQueue<TResult>();
    @GuardedBy("lock")
    private boolean complete;
    @GuardedBy("lock")
    private TResult result;
    @GuardedBy("lock")
    private Exception exception;

    @Override
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // A failed task does not throw its stored exception directly but wraps it, so
                // callers must unwrap it through getCause or read it from getException.
                throw new RuntimeException(exception);
            }
            return result;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // With no executor given, listeners run on the main-thread executor.
        return addOnCompleteListenerOn(TaskExecutors.MAIN_THREAD_EXECUTOR, listener);
    }

    @Override
    public Task<TResult> addOnCompleteListenerOn(Executor executor, OnCompleteListener<TResult> listener) {
        // The listener is enqueued before complete is read. So whichever drain runs after the
        // enqueue reaches it: the setter's drain if completion comes later, or the drain below if
        // completion came first.
        listenerQueue.enqueue(new ListenerDispatcher<TResult>(executor, listener));
        synchronized (lock) {
            if (!complete) {
                return this;
            }
        }
        // Already complete: the new listener is called now, as setResult would have done.
        listenerQueue.drain(this);
        return this;
    }

    public void setResult(TResult value) {
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
        }
        // The drain runs after the lock is released, so listeners are never dispatched while this
        // task's lock is held.
        listenerQueue.drain(this);
    }

    public boolean trySetResult(TResult value) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
        }
        listenerQueue.drain(this);
        return true;
    }

    public void setException(Exception e) {
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            exception = e;
        }
        listenerQueue.drain(this);
    }

    public boolean trySetException(Exception e) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            exception = e;
        }
        listenerQueue.drain(this);
        return true;
    }
}
