package com.instabug.commons.threading

/** How many stack frames an incident's threads keep, in all and in each thread. */
class ThreadingLimitsProvider {
    /**
     * With 100 frames per thread, 400 in all means four threads at most keep their full frames.
     */
    fun provideMaxFrames() = 400
    fun provideMaxFramesPerThread() = 100
}
