@file:OptIn(InternalCoroutinesApi::class)

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Starts an already created coroutine through its interceptor. If dispatch throws, the failure
 * goes to fatalCompletion, not completion, and is then rethrown.
 */
fun startCancellable(completion: Continuation<Unit>, fatalCompletion: Continuation<*>) = try {
    completion.intercepted().resumeCancellableWith(Result.success(Unit))
} catch (e: Throwable) {
    resumeWithFailureAndRethrow(fatalCompletion, e)
}

fun <R, T> (suspend (R) -> T).startCancellable(receiver: R, completion: Continuation<T>): Unit = try {
    // Creates the coroutine without an interceptor, wraps it with the context's interceptor, and
    // then resumes it cancellably.
    createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
} catch (e: Throwable) {
    resumeWithFailureAndRethrow(completion, e)
}

// Reports the failure to the completion, then still propagates it to the caller.
private fun resumeWithFailureAndRethrow(completion: Continuation<*>, e: Throwable): Nothing {
    completion.resumeWith(Result.failure(e))
    throw e
}
