/*
 * Forwards activity resume and pause moments to an events client as timestamped tasks that run on
 * the client's eventsHandler thread; the other lifecycle callbacks do nothing. The constructor
 * initializes the client it receives, and without one, resume and pause only log an error.
 */
package app.endpoints;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public final class EventsLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
  public EndpointConfig eventsClient = null;

  public EventsLifecycleCallbacks(EndpointConfig eventsClient) {
    // A null client is reported and leaves eventsClient null, which makes every later resume or
    // pause return early.
    if (eventsClient == null) ErrorReporter.report();
    else {
      this.eventsClient = eventsClient;
      eventsClient.initialize();
    }
  }

  @Override
  public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public final void onActivityStarted(Activity activity) {

  }

  @Override
  public final void onActivityResumed(Activity activity) {
    if (eventsClient == null) {
      Log.e("com.events.api.Callbacks", "Need to initialize Callbacks with EventsClient instance");
      return;
    }

    // The time is taken here, on the calling thread, so the task carries the moment of the
    // callback rather than the moment the handler runs it.
    long time = System.currentTimeMillis();
    ResumedEventTask task = new ResumedEventTask(eventsClient, time);
    // in case we are on the EventsHandler thread
    if(Thread.currentThread() != eventsClient.eventsHandler) {
      // Waits for eventsHandler to be ready before its handler field is read and the task is
      // posted to it.
      eventsClient.eventsHandler.waitUntilReady();
      eventsClient.eventsHandler.handler.post(task);
    }
    else{
      task.run();
    }
  }

  @Override
  public final void onActivityPaused(Activity activity) {
    if (eventsClient == null) {
      Log.e("com.events.api.Callbacks", "Need to initialize Callbacks with EventsClient instance");
      return;
    }

    long time = System.currentTimeMillis();
    PausedEventTask task = new PausedEventTask(eventsClient, time);
    if(Thread.currentThread() != eventsClient.eventsHandler) {
      eventsClient.eventsHandler.waitUntilReady();
      eventsClient.eventsHandler.handler.post(task);
    }
    else{
      task.run();
    }
  }

  @Override
  public final void onActivityStopped(Activity activity) {

  }

  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public final void onActivityDestroyed(Activity activity) {

  }
}
