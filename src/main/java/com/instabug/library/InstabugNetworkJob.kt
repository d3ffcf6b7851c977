package com.instabug.library

/** A feature's job of sending its cached data to the backend. */
abstract class InstabugNetworkJob
