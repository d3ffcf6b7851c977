/*
 * Decides whether the running app is the designated debug app by comparing its package name with
 * the debug.instabug.apm.app system property. The property is read reflectively through
 * android.os.SystemProperties.get. Any reflection failure is logged and yields null, and null
 * never equals a package name.
 */
package com.instabug.apm.util.debug;

import android.content.Context;

import com.instabug.apm.di.ApmDependencies;
import com.instabug.apm.logger.internal.InternalLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DefaultDebugAppChecker implements DebugAppChecker {
    /**
     * Context and logger are taken from the APM dependencies when the checker is constructed.
     */
    private Context context = ApmDependencies.getContext();
    private InternalLogger logger = ApmDependencies.getApmLogger();

    @Override
    public boolean isInstabugDebugApp() {
        String appPackageName = context != null ? context.getApplicationContext().getPackageName() : "";
        String debugAppPackageName = getSystemProperty("debug.instabug.apm.app");

        // Without a context the package name is empty, and the emptiness check then makes the
        // result false, even if the property is empty too.
        return !appPackageName.isEmpty() && appPackageName.equals(debugAppPackageName);
    }

    public String getSystemProperty(String propertyName){
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            try {
                Method getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);

                // The static get method is invoked with a null receiver, and its result is cast to
                // String.
                return (String) getMethod.invoke(null, propertyName);
            } catch (NoSuchMethodException e) {
                logger.logError(e.getMessage() != null ? e.getMessage() : "", e);
            } catch (IllegalAccessException e) {
                logger.logError(e.getMessage() != null ? e.getMessage() : "", e);
            } catch (InvocationTargetException e) {
                logger.logError(e.getMessage() != null ? e.getMessage() : "", e);
            }

        } catch (ClassNotFoundException e) {
            logger.logError(e.getMessage() != null ? e.getMessage() : "", e);
        }
        return null;
    }
}
