package org.apache.kafka.monitor.metadata

/**
 * The pool settings of a LongRunningPoolActor.
 */
class LongRunningPoolConfig
