package org.apache.kafka.monitor.metadata

/**
 * An actor that runs long work on a pool of its own, configured by longRunningPoolConfig, and is
 * told when that pool's queue is full.
 */
trait LongRunningPoolActor {
  protected def longRunningPoolConfig: LongRunningPoolConfig

  protected def longRunningQueueFull(): Unit
}
