package org.apache.kafka.monitor.metadata

/**
 * How the monitor reaches ZooKeeper: its connect string and the bounded exponential back-off of
 * the Curator client.
 */
case class CuratorConfig(zkConnect: String, zkMaxRetry: Int, baseSleepTimeMs: Int, maxSleepTimeMs: Int)
