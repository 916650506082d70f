package com.renlarix.sdk

import android.util.Log

/** Logs [message] as an error, tagged with the receiver's class name. */
fun Any.logError(message: String) {
    // The tag comes from the runtime class, so subclasses log under their own name.
    Log.e(javaClass.simpleName, message)
}
