package app.endpoints;

import android.util.Log;

/**
 * The events client: where events go and the thread that sends them. Created by the SDK's init.
 */
public final class EndpointConfig {
  public static EndpointConfig INSTANCE;

  public String eventsCollectorUrl;
  public EventsHandler eventsHandler;

  public EndpointConfig(String eventsCollectorUrl) {
    this.eventsCollectorUrl = eventsCollectorUrl;
  }

  /** Starts the events thread once. */
  public synchronized void initialize() {
    if (eventsHandler == null) {
      eventsHandler = new EventsHandler();
      eventsHandler.start();
    }
  }

  public boolean isReady(String caller) {
    if (eventsHandler == null || eventsCollectorUrl == null) {
      Log.e("com.events.api.EventsClient", caller + ": the events client is not initialized");
      return false;
    }
    return true;
  }
}
