package util.tasks;

/**
 * 완료 이벤트를 리스닝합니다.
 */
public interface OnCompleteListener<TResult> {

  /**
   * 작업이 완료되면 호출됩니다.
   *
   * @param task 완료된 작업
   */
  void onComplete(Task<TResult> task);
}
