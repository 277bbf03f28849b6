package util.tasks;

import java.util.concurrent.Executor;

/**
 * 비동기 작업의 결과를 나타냅니다.
 * 작업은 {@link TaskCompletionSource} 로 만들고 완료합니다.
 */
public abstract class Task<TResult> {

  /**
   * 완료된 작업의 결과를 반환합니다.
   *
   * @return 완료된 작업의 결과
   */
  public abstract TResult getResult();

  /**
   * 실패한 작업의 예외를 얻습니다.
   *
   * @return 작업의 예외
   */
  public abstract Exception getException();

  /**
   * 작업이 완료되었으면 true를 반환합니다.
   *
   * @return done
   */
  public abstract boolean isComplete();

  /**
   * 작업이 취소되었으면 true를 반환합니다.
   *
   * @return cancellation
   */
  public abstract boolean isCanceled();

  /**
   * 작업이 성공하면 true를 리턴합니다.
   *
   * @return success
   */
  public abstract boolean isSuccessful();

  /**
   * 작업이 완료되면 호출될 리스너를 등록합니다.
   *
   * @param listener 완료 시 호출될 리스너
   */
  public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

  /**
   * 작업이 완료되면 지정된 실행기에서 호출될 리스너를 등록합니다.
   *
   * @param executor Executor to run {@code listener} on.
   * @param listener Listener to execute on the {@code Executor}.
   */
  public abstract Task<TResult> addOnCompleteListenerOn(
      Executor executor, OnCompleteListener<TResult> listener);
}
