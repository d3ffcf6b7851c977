/*
 * Builds the rows that list the data sent with a report: the app version and the OS version, each
 * under a localised label.
 */
package com.instabug.bug.view.disclaimer;

import android.content.Context;

import com.instabug.bug.R;
import com.instabug.library.Instabug;
import com.instabug.library.util.DeviceStateProvider;

import java.util.ArrayList;

/** The data that goes with a report, a row each. */
final class DisclaimerDataProvider {
    private DisclaimerDataProvider() {
    }

    static ArrayList<DisclaimerItem> getDisclaimerItems() {
        ArrayList<DisclaimerItem> items = new ArrayList<>();
        Context context = Instabug.getApplicationContext();
        // Without an application context the list comes back empty rather than null, so callers
        // can still iterate it.
        if (context == null) return items;
        items.add(new DisclaimerItem(context.getString(R.string.ib_str_app_version), DeviceStateProvider.getAppVersion(context)));
        items.add(new DisclaimerItem(context.getString(R.string.ib_str_os_version), String.valueOf(DeviceStateProvider.getOSVersion())));
        return items;
    }
}
