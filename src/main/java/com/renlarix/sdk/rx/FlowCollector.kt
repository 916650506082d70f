/*
 * Declares the single callback that receives each success or failure result.
 */
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either

interface FlowCollector {
    fun emit(result: Either)
}
