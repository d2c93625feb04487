package org.apache.kafka.monitor.metadata

/**
 * A consumer group and, for each topic that it commits offsets for or owns partitions of, what it
 * consumes there.
 */
case class ConsumerDescription(consumer: String, topics: Map[String, ConsumedTopicDescription], consumerType: ConsumerType)

/**
 * By partition id: the member that owns it and the group's committed offset. topicDescription
 * carries the topic's log end offsets.
 */
case class ConsumedTopicDescription(partitionOwners: Option[Map[Int, String]],
                                    partitionOffsets: Option[Map[Int, Long]],
                                    topicDescription: Option[TopicDescription])
