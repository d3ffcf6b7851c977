package com.instabug.library.util.extenstions

/** The message, when there is one, followed by the throwable's class and message. */
fun String?.constructErrorMessage(throwable: Throwable): String =
    listOfNotNull(this, throwable.toString()).joinToString(": ")
