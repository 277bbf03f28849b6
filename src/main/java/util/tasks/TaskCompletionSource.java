/*
 * Creates one CompletableTask per instance and forwards every set and trySet call to it; getTask
 * always returns that same task, so callers holding it read whatever this source sets.
 */
package util.tasks;

/**
 * 외부 호출자가 작업을 작성하고 완료하는 데 사용됩니다.
 */
public class TaskCompletionSource<TResult> {
    private final CompletableTask<TResult> task;

    public void setException(Exception e) {
        task.setException(e);
    }

    public void setResult(TResult o) {
        task.setResult(o);
    }

    public boolean trySetException(Exception e) {
        return task.trySetException(e);
    }

    public boolean trySetResult(TResult o) {
        return task.trySetResult(o);
    }

    public TaskCompletionSource() {
        task = new CompletableTask<TResult>();
    }

    /**
     * 기본 작업을 리턴합니다.
     *
     * @return underlying task.
     */
    public Task<TResult> getTask() {
        return task;
    }
}
