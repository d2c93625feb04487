/*
 * Lets threads block until another thread reports a stop or an error; both flags share one lock
 * and each report wakes every waiter.
 */
package org.apache.kafka.monitor.metadata

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class ContextWaiter {
  private val lock = new ReentrantLock
  private val condition = lock.newCondition
  private var error: Throwable = null
  private var stopped: Boolean = false

  def notifyError(e: Throwable): Unit = {
    lock.lock()
    try {
      error = e
      condition.signalAll()
    } finally {
      lock.unlock()
    }
  }

  def notifyStop(): Unit = {
    lock.lock()
    try {
      stopped = true
      condition.signalAll()
    } finally {
      lock.unlock()
    }
  }

  def waitForStopOrError(timeout: Long = -1): Boolean = {
    lock.lock()
    try {
      // A negative timeout waits without limit; the loops re-check the flags after each wakeup.
      if (timeout < 0) while (!stopped && error == null) condition.await()
      else {
        var nanos = TimeUnit.MILLISECONDS.toNanos(timeout)
        while (!stopped && error == null && nanos > 0) nanos = condition.awaitNanos(nanos)
      }
      // A recorded error wins over stop and is rethrown; false means the timeout ran out first.
      if (error != null) throw error
      stopped
    } finally lock.unlock()
  }
}
