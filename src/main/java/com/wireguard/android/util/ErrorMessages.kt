package com.wireguard.android.util

/**
 * A readable message for a throwable: the message of its deepest cause, or its class name.
 */
object ErrorMessages {
    operator fun get(throwable: Throwable?): String {
        // A null throwable gives empty text.
        var cause = throwable ?: return ""
        // The identity check stops a cause that points to itself from looping forever.
        while (cause.cause != null && cause.cause !== cause) cause = cause.cause!!
        return cause.localizedMessage ?: cause.javaClass.simpleName
    }
}
