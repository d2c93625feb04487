/*
 * Singleton KafkaVersion whose toString yields the dotted version text 1.1.1.
 */
package org.apache.kafka.monitor.metadata

case object Kafka_1_1_1 extends KafkaVersion {
  override def toString(): String = "1.1.1"
}
