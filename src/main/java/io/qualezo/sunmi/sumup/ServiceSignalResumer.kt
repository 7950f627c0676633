package io.qualezo.sunmi.sumup

import kotlinx.coroutines.CancellableContinuation

// Completion callback of a service signal: resumes the awaiting coroutine with `Unit`, or with
// the failure the signal completed with.
internal class ServiceSignalResumer(private val continuation: CancellableContinuation<Unit>) :
    Function2<Void?, Throwable?, Unit> {
    /**
     * The first argument is ignored; a null throwable means the signal succeeded.
     */
    override fun invoke(watchdog: Void?, dispose: Throwable?) {
        if (dispose == null) {
            continuation.resumeWith(Result.success(Unit))
        } else {
            continuation.resumeWith(Result.failure(dispose))
        }
    }
}
