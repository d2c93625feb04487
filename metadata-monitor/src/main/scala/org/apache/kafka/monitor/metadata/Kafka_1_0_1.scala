/*
 * Singleton KafkaVersion whose toString yields the dotted version text 1.0.1.
 */
package org.apache.kafka.monitor.metadata

case object Kafka_1_0_1 extends KafkaVersion {
  override def toString(): String = "1.0.1"
}
