package app.endpoints;

import android.util.Log;

/** Reports a lifecycle hook created without an events client. */
public final class ErrorReporter {
  private ErrorReporter() {}

  public static void report() {
    Log.e("com.events.api.Callbacks", "Need to initialize Callbacks with EventsClient instance");
  }
}
