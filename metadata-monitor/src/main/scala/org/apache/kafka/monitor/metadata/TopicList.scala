package org.apache.kafka.monitor.metadata

/**
 * The topics in the cluster, and those deleted since the last list.
 */
case class TopicList(list: IndexedSeq[String], deleteSet: Set[String])
