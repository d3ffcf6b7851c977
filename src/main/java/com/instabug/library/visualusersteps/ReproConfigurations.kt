package com.instabug.library.visualusersteps

/** The repro mode of each feature, by feature key. */
class ReproConfigurations(val modesMap: Map<Int, Int>)
