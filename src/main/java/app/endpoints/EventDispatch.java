/*
 * Builds one JSON event from its fields and sends it with a blocking HTTP POST to the client's
 * collector URL, on whatever thread calls run. The lifecycle tasks call run directly. A failure
 * ends in a log line only: nothing is retried or returned.
 */
package app.endpoints;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * POSTs one event as JSON to the events collector.
 */
public final class EventDispatch implements Runnable {
  private final EndpointConfig client;
  private final String type;
  private final JSONObject properties;
  private final JSONObject userProperties;
  private final JSONObject groupProperties;
  private final long timestamp;

  public EventDispatch(EndpointConfig client, String type, JSONObject properties,
                       JSONObject userProperties, JSONObject groupProperties, long timestamp) {
    this.client = client;
    this.type = type;
    this.properties = properties;
    this.userProperties = userProperties;
    this.groupProperties = groupProperties;
    this.timestamp = timestamp;
  }

  @Override
  public void run() {
    try {
      // With Android's org.json, putting a null object leaves the key out, so the lifecycle tasks'
      // null user and group properties are absent from the body.
      JSONObject body = new JSONObject();
      body.put("event_type", type);
      body.put("timestamp", timestamp);
      body.put("event_properties", properties);
      body.put("user_properties", userProperties);
      body.put("group_properties", groupProperties);
      byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

      // The URL is read when run executes, not when the task is built.
      HttpURLConnection connection = (HttpURLConnection) new URL(client.eventsCollectorUrl).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(data);
      }
      // getResponseCode waits for the reply; any status of 300 or more is logged as a rejection.
      int code = connection.getResponseCode();
      if (code >= 300)
        Log.e("com.events.api.EventDispatch", "Event " + type + " rejected: HTTP " + code);
      connection.disconnect();
    } catch (Exception e) {
      Log.e("com.events.api.EventDispatch", "Event " + type + " not sent: " + e);
    }
  }
}
