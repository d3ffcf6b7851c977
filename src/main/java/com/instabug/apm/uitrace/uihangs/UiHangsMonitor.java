/*
 * Declares main-thread start, stop and clearing of UI hang monitoring, plus a non-null snapshot of
 * the collected hangs as a cache model.
 */
package com.instabug.apm.uitrace.uihangs;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.instabug.apm.cache.model.UiHangsCacheModel;

public interface UiHangsMonitor {
  @MainThread
  void startMonitoring();

  @MainThread
  void stopMonitoring();

  @MainThread
  void clearHangs();

  @NonNull
  UiHangsCacheModel getSnapshot();
}
