/*
 * Singleton ConsumerType whose toString yields the text KAFKA instead of the object name.
 */
package org.apache.kafka.monitor.metadata

case object KafkaManagedConsumer extends ConsumerType {
  override def toString(): String = "KAFKA"
}
