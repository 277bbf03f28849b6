/*
 * Runnable that ListenerDispatcher hands to its executor; when run, it reads the dispatcher's
 * listener under the dispatcher's lock and calls it with the task if one is set.
 */
package util.tasks;

final class CompleteNotifier implements Runnable {

    final ListenerDispatcher owner;
    final Task task;

    @Override
    public final void run() {
        synchronized (ListenerDispatcher.getLock(this.owner)) {
            if (ListenerDispatcher.getListener(this.owner) != null)
                ListenerDispatcher.getListener(this.owner).onComplete(task);
        }
    }

    CompleteNotifier(ListenerDispatcher listenerDispatcher, Task task) {
        this.owner = listenerDispatcher;
        this.task = task;
    }
}
