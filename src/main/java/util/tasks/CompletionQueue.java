package util.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

/**
 * 완료 핸들러를 담는 스레드 안전 대기열
 */
final class CompletionQueue<TResult> {
    private final Object lock = new Object();
    @GuardedBy("lock")
    private boolean draining;
    @GuardedBy("lock")
    private Queue<CompletionHandler<TResult>> pending;

    /**
     * {@link CompletionHandler} 를 대기열에 추가합니다. {@link #drain(Task)} 가 실행될 때까지
     * {@link CompletionHandler#onComplete(Task)} 는 실행되지 않습니다.
     */
    public final void enqueue(CompletionHandler<TResult> completionHandler) {
        // The queue is created lazily on the first enqueue, so a task that never gets a handler
        // allocates nothing.
        synchronized (this.lock) {
            if (this.pending == null) {
                this.pending = new ArrayDeque<>();
            }

            this.pending.add(completionHandler);
        }
    }

    /**
     * {@link #enqueue(CompletionHandler)} 로 추가된 핸들러를 모두 꺼내어
     * 호출 스레드에서 {@link CompletionHandler#onComplete(Task)} 를 호출합니다.
     * 이미 다른 호출이 대기열을 비우는 중이면 바로 반환합니다.
     */
    public final void drain(Task<TResult> task) {
        synchronized (this.lock) {
            // The draining flag means only one thread runs handlers at a time; a second caller
            // returns and its handlers are run by the thread already draining.
            if (this.pending == null || this.draining) {
                return;
            }

            this.draining = true;
        }

        // The lock is released before each handler runs, so a handler can enqueue more handlers
        // without deadlock; those are picked up by this same loop.
        while (true) {
            CompletionHandler<TResult> completionhandler;

            synchronized (this.lock) {
                completionhandler = this.pending.poll();
                if (completionhandler == null) {
                    // The flag is cleared in the same locked block that sees the empty queue, so a
                    // handler added afterwards is not stranded.
                    this.draining = false;
                    return;
                }
            }

            completionhandler.onComplete(task);
        }
    }
}
