/*
 * Creates UI hang monitors for the generic factory interface by passing each create call to the
 * shared UI trace service locator.
 */
package com.instabug.apm.uitrace.uihangs;

import androidx.annotation.NonNull;

import com.instabug.apm.uitrace.di.UiTraceServiceLocator;
import com.instabug.library.factory.Factory;

public final class UiHangsMonitorFactory implements Factory<UiHangsMonitor> {
  @NonNull
  @Override
  public UiHangsMonitor create() {
    return UiTraceServiceLocator.INSTANCE.createUiHangsMonitor();
  }
}
