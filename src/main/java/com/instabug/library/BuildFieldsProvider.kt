/*
 * Reports the device's API level and whether it is 34 or higher.
 */
package com.instabug.library

import android.os.Build

object BuildFieldsProvider {
    fun provideBuildVersion(): Int = Build.VERSION.SDK_INT

    fun isAtleastVersion34OrAbove(): Boolean = provideBuildVersion() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
}
