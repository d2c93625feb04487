package org.apache.kafka.monitor.metadata

import org.json4s.jackson.JsonMethods.parse
import org.json4s.scalaz.JsonScalaz._

object TopicIdentity {
  /**
   * Partition id to replica ids, read from the "partitions" object of the topic node's JSON.
   */
  def getPartitionReplicaMap(td: TopicDescription): Map[String, List[Int]] =
    field[Map[String, List[Int]]]("partitions")(parse(td.description._2)).fold(
      e => throw new IllegalArgumentException(s"[topic=${td.topic}] Failed to get partitions from topic json ${td.description._2}: $e"),
      identity)
}
