/*
 * Checks, under Robolectric, that a TaskCompletionSource completes its Task once and reaches each
 * listener. The first test completes from a worker thread. A DIRECT_EXECUTOR listener runs on that
 * thread at once, one added without an executor waits for the main looper, and one added
 * afterwards still runs. The second test completes with an exception and checks getResult and a
 * repeated completion.
 */
package util.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskCompletionSourceTest {

    @Test
    public void completesOnceWithAResultAndCallsListenersOnTheirExecutors() throws Exception {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        // Synchronized because both the worker thread and the test thread add to it.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        Task<String> task = source.getTask();
        task.addOnCompleteListener(t -> calls.add("main " + t.getResult() + " on " + Thread.currentThread().getName()));
        task.addOnCompleteListenerOn(TaskExecutors.DIRECT_EXECUTOR,
                t -> calls.add("direct " + t.getResult() + " on " + Thread.currentThread().getName()));
        assertFalse(task.isComplete());

        Thread worker = new Thread(() -> source.setResult("done"), "worker");
        worker.start();
        // join makes the worker's additions visible here before the list is checked.
        worker.join();
        // the direct listener ran on the completing thread; the main one waits for the main looper
        assertEquals(Collections.singletonList("direct done on worker"), calls);
        String main = Thread.currentThread().getName();
        // Robolectric runs the test on the main looper's thread, so idling the looper runs the
        // queued listener on this same thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("main done on " + main, calls.get(1));

        // a listener added after completion is called too, once
        task.addOnCompleteListenerOn(TaskExecutors.DIRECT_EXECUTOR, t -> calls.add("late " + t.getResult()));
        // No idle is needed here: a direct listener added after completion runs inside the add
        // call, on this thread.
        assertEquals("late done", calls.get(2));

        // a second completion is refused
        try {
            source.setResult("again");
            fail("a second setResult must throw");
        } catch (IllegalStateException expected) {
        }
        assertFalse(source.trySetResult("again"));
        assertFalse(source.trySetException(new Exception("late")));
        // Idling again shows that the refused completions queued no further listener calls, so the
        // count stays at three.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, calls.size());
        assertTrue(task.isSuccessful());
        assertEquals("done", task.getResult());
    }

    @Test
    public void completesWithAnException() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Exception cause = new Exception("no route");
        assertTrue(source.trySetException(cause));
        final List<Exception> seen = new ArrayList<>();
        source.getTask().addOnCompleteListener(t -> seen.add(t.getException()));
        // This listener was added after completion and has no executor, so the looper is idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(cause), seen);
        assertFalse(source.getTask().isSuccessful());
        try {
            source.getTask().getResult();
            fail("getResult of a failed task must throw");
        } catch (RuntimeException e) {
            assertSame(cause, e.getCause());
        }
        try {
            source.setException(new Exception("again"));
            fail("a second setException must throw");
        } catch (IllegalStateException expected) {
        }
    }
}
