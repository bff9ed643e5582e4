package app.endpoints;

import org.json.JSONObject;

/** Sends the "activity resumed" lifecycle event, stamped with the callback's time. */
public final class ResumedEventTask implements Runnable {
  private final EndpointConfig client;
  private final long time;

  public ResumedEventTask(EndpointConfig client, long time) {
    this.client = client;
    this.time = time;
  }

  @Override
  public void run() {
    if (client.isReady("onActivityResumed()"))
      new EventDispatch(client, "ActivityResumed", new JSONObject(), null, null, time).run();
  }
}
