package util.common.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the given Looper, so posted work runs on that looper's thread.
 */
public class LooperHandler extends Handler {

  /**
   * Messages go to this looper's queue, not to the queue of the thread that builds the handler.
   */
  public LooperHandler(Looper looper) {
    super(looper);
  }
}
