package org.apache.kafka.monitor.metadata

/**
 * A topic as ZooKeeper holds it: the version and JSON of its node, each partition's state JSON by
 * partition id, its log end offsets, and the version and JSON of its config node.
 */
case class TopicDescription(topic: String,
                            description: (Int, String),
                            partitionState: Option[Map[String, String]],
                            partitionOffsets: PartitionOffsetsCapture,
                            config: Option[(Int, String)])
