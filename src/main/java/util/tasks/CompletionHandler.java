package util.tasks;

/**
 * 작업의 완료 이벤트를 받는 핸들러
 */
interface CompletionHandler<TResult> {

  /**
   * 작업이 완료되면 호출됩니다.
   *
   * @param task the completed task.
   */
  void onComplete(Task<TResult> task);
}
