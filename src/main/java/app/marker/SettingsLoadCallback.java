/*
 * Wraps an optional callback: on a non-null result it reloads colour matrices and then settings,
 * and then forwards the result and error unchanged.
 */
package app.marker;

import androidx.annotation.Nullable;

import com.brilanex.app_sdk.data.SettingsHelper;

public final class SettingsLoadCallback implements ResultCallback<String> {
  public final SettingsHelper settingsHelper;

  @Nullable
  public final ResultCallback<String> callback;

  public SettingsLoadCallback(SettingsHelper settingsHelper, @Nullable ResultCallback<String> callback) {
    this.settingsHelper = settingsHelper;
    this.callback = callback;
  }

  @Override
  public void onResult(String result, Throwable error) {
    // A null result skips the reload, but the wrapped callback is still called so errors reach it.
    if (result != null) {
      settingsHelper.colorMatrices.load();
      settingsHelper.loadSettings();
    }
    if (callback != null) {
      callback.onResult(result, error);
    }
  }
}
