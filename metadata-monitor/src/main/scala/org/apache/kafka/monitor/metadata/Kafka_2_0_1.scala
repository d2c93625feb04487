/*
 * Singleton KafkaVersion whose toString yields the dotted version text 2.0.1.
 */
package org.apache.kafka.monitor.metadata

case object Kafka_2_0_1 extends KafkaVersion {
  override def toString(): String = "2.0.1"
}
