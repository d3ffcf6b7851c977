package com.instabug.crash.configurations

/** The non-fatals' own settings; the tree reads none of them yet. */
class NonFatalsConfig
