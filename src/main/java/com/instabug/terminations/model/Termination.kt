package com.instabug.terminations.model

/** An end of the app that was no crash. */
class Termination
