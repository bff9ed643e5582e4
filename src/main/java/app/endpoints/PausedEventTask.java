package app.endpoints;

import org.json.JSONObject;

/** Sends the "activity paused" lifecycle event, stamped with the callback's time. */
public final class PausedEventTask implements Runnable {
  private final EndpointConfig client;
  private final long time;

  public PausedEventTask(EndpointConfig client, long time) {
    this.client = client;
    this.time = time;
  }

  @Override
  public void run() {
    if (client.isReady("onActivityPaused()"))
      new EventDispatch(client, "ActivityPaused", new JSONObject(), null, null, time).run();
  }
}
