package org.apache.kafka.monitor.metadata

trait KafkaVersion

object KafkaVersion {
  private val versions: Map[String, KafkaVersion] =
    Seq(Kafka_1_0_0, Kafka_1_0_1, Kafka_1_1_0, Kafka_1_1_1, Kafka_2_0_0, Kafka_2_0_1, Kafka_2_4_1).map(v => (v.toString, v)).toMap

  /**
   * The case object whose dotted name is s. A name that matches none, such as the default
   * "unknown", gives Kafka_2_4_1, the version the monitor works with.
   */
  def apply(s: String): KafkaVersion = versions.getOrElse(s, Kafka_2_4_1)
}
