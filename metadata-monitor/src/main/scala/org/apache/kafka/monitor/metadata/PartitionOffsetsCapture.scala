package org.apache.kafka.monitor.metadata

/**
 * A topic's log end offset for each partition id, and when they were read.
 */
case class PartitionOffsetsCapture(updateTimeMillis: Long, offsetsMap: Map[Int, Long])
