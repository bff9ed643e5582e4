/*
 * Callback receiving an operation's result together with any error it raised.
 */
package app.marker;

public interface ResultCallback<T> {
  void onResult(T result, Throwable error);
}
