package com.renlarix.sdk.exception

/** A result handed to a FlowCollector: a success with its value, or a failure. */
sealed class Either

/**
 * The value is nullable, so a success may still carry nothing.
 */
class SuccessResult(val value: Any?) : Either()

class FailureResult(val exception: Throwable) : Either()
