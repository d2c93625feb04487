package org.apache.kafka.monitor.metadata

/**
 * The version the monitor is built against; it prints as "2.4.1".
 */
case object Kafka_2_4_1 extends KafkaVersion {
  override def toString(): String = "2.4.1"
}
