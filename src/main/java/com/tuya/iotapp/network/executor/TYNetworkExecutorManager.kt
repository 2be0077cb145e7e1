/*
 * Holds one shared pool that starts a thread when none is idle and reuses idle ones.
 */
package com.tuya.iotapp.network.executor

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TYNetworkExecutorManager {
    companion object {
        /**
         * Runs each asynchronous RequestTask.
         */
        val businessExecutor: ExecutorService = Executors.newCachedThreadPool()
    }
}
