package app.endpoints;

import android.os.Handler;
import android.os.Looper;

/**
 * The events thread: a Looper whose handler runs the dispatch tasks one after another.
 */
public final class EventsHandler extends Thread {
  public volatile Handler handler;

  public EventsHandler() {
    super("EventsHandler");
    setDaemon(true);
  }

  @Override
  public void run() {
    Looper.prepare();
    synchronized (this) {
      handler = new Handler(Looper.myLooper());
      notifyAll();
    }
    Looper.loop();
  }

  /** Blocks until the handler exists. */
  public synchronized void waitUntilReady() {
    while (handler == null) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }
}
