/*
 * A single boolean check that its implementations answer for the running app.
 */
package com.instabug.apm.util.debug;

public interface DebugAppChecker {
    boolean isInstabugDebugApp();
}
