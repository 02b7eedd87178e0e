/*
 * Runs every submitted task on a newly created thread, without pooling.
 */
package se.zalredex.cbu.machinelibrary.internal

import java.util.concurrent.Executor

class ThreadPerTaskExecutor : Executor {
    override fun execute(r: Runnable) {
        Thread(r).start()
    }
}
