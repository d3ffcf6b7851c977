/*
 * Supplies the repro capturing proxy from CommonsLocator. FatalHangsFeature passes it to lazy, so
 * the lookup waits until first use.
 */
package com.instabug.fatalhangs

import com.instabug.commons.di.CommonsLocator
import com.instabug.library.visualusersteps.ReproCapturingProxy

internal object ReproProxyProvider : () -> ReproCapturingProxy {
    override fun invoke(): ReproCapturingProxy = CommonsLocator.getReproProxy()
}
