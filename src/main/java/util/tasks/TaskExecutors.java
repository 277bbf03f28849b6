package util.tasks;

import java.util.concurrent.Executor;

/**
 * 작업 리스너를 실행하는 실행기 모음.
 */
public final class TaskExecutors {
  /**
   * 메인 스레드에서 작업을 실행하는 실행기
   */
  public static final Executor MAIN_THREAD_EXECUTOR = new MainThreadExecutor();
  /**
   * 호출한 스레드에서 즉시 실행하는 실행기
   */
  static final Executor DIRECT_EXECUTOR = new DirectExecutor();

}
