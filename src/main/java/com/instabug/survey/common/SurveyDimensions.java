package com.instabug.survey.common;

import android.app.Activity;

import com.instabug.library.internal.device.InstabugDeviceProperties;
import com.instabug.library.util.DisplayUtils;
import com.instabug.library.util.OrientationUtils;
import com.instabug.survey.ui.DialogPosition;

/**
 * Helpers for sizing the survey dialog; not meant to be instantiated.
 */
public abstract class SurveyDimensions {

    /**
     * This method is used to calculate the height of the dialog based on the
     * orientation of the device and the type of the device (tablet or phone).
     * <p>
     * The height is calculated as a percentage of the height of the device.
     * <p>
     * The percentage is based on the position of the dialog.
     *
     * @param activity The activity that the dialog will be shown on.
     * @param position The position of the dialog.
     * @return The height of the dialog.
     * */
    public static int calculateDialogHeight(Activity activity, DialogPosition position) {
        // Every branch takes an integer percentage of this height; the multiplication happens
        // before the division, so the result truncates only once.
        int deviceHeight = DisplayUtils.getDisplayHeightInPx(activity);
        int surveyDialogHeight;
        // Percentages by position: PRIMARY tablet 60 landscape / 45 portrait, phone 75 / 52;
        // SECONDARY tablet 80, phone 95 / 88; other positions tablet 40 / 25, phone 45 / 38.
        switch (position) {
            case PRIMARY:
                if (InstabugDeviceProperties.isTablet(activity)) {
                    if (OrientationUtils.isInLandscape(activity)) {
                        // tablet LANDSCAPE
                        surveyDialogHeight = deviceHeight * 60 / 100;
                    } else {
                        // tablet PORTRAIT
                        surveyDialogHeight = deviceHeight * 45 / 100;
                    }
                } else {
                    if (OrientationUtils.isInLandscape(activity)) {
                        // Phone LANDSCAPE
                        surveyDialogHeight = deviceHeight * 75 / 100;
                    } else {
                        // Phone PORTRAIT
                        surveyDialogHeight = deviceHeight * 52 / 100;
                    }
                }
                break;

            // Tablets use one value here whatever the orientation.
            case SECONDARY:
                if (InstabugDeviceProperties.isTablet(activity)) {
                    // tablet LANDSCAPE and PORTRAIT
                    surveyDialogHeight = deviceHeight * 80 / 100;
                } else {
                    if (OrientationUtils.isInLandscape(activity)) {
                        // Phone LANDSCAPE
                        surveyDialogHeight = deviceHeight * 95 / 100;
                    } else {
                        // Phone PORTRAIT
                        surveyDialogHeight = deviceHeight * 88 / 100;
                    }
                }
                break;

            default:
                if (OrientationUtils.isInLandscape(activity)) {
                    if (InstabugDeviceProperties.isTablet(activity)) {
                        // tablet LANDSCAPE
                        surveyDialogHeight = deviceHeight * 40 / 100;
                    } else {
                        // Phone LANDSCAPE
                        surveyDialogHeight = deviceHeight * 45 / 100;
                    }
                } else {
                    if (InstabugDeviceProperties.isTablet(activity)) {
                        // tablet PORTRAIT
                        surveyDialogHeight = deviceHeight * 25 / 100;
                    } else {
                        // Phone PORTRAIT
                        surveyDialogHeight = deviceHeight * 38 / 100;
                    }
                }
                break;
        }

        // Scaled by the user's font scale so larger text gets a taller dialog; for 2000 px, phone
        // portrait PRIMARY and fontScale 1.3, 2000*52/100 = 1040, then 1040*1.3 = 1352. With scale
        // above 1 the result can exceed the percentage, even the full screen height.
        return (int) (surveyDialogHeight * activity.getResources().getConfiguration().fontScale);
    }
}
