/*
 * Runs a suspend block at once in the calling thread, without dispatching it first.
 * startUndispatched installs the completion's context around the first run and then resumes the
 * completion itself: with the value if the block returns without suspending, or with the exception
 * if it throws. runUndispatched does the same for a ScopeCoroutine but passes the result through
 * makeCompletingOnce. It then returns the value or COROUTINE_SUSPENDED, or rethrows the failure to
 * the caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.withCoroutineContext

fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    val runCompletion = probeCoroutineCreated(completion)
    val result = try {
        withCoroutineContext(completion.context, null) {
            startCoroutineUninterceptedOrReturn(receiver, runCompletion)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension is sent to the completion instead of the caller. The
        // early return keeps the completion from being resumed a second time below.
        runCompletion.resumeWithException(e)
        return
    }
    if (result !== COROUTINE_SUSPENDED) {  // otherwise the suspended coroutine resumes the completion itself
        @Suppress("UNCHECKED_CAST")
        runCompletion.resumeWith(Result.success(result as T))
    }
}

internal fun <T, R> ScopeCoroutine<T>.runUndispatched(receiver: R, block: suspend (R) -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // Children are still running, so the caller suspends, and the coroutine finishes later when
    // they complete.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}
