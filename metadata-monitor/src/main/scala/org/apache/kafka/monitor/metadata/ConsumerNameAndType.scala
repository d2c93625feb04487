/*
 * Pairs a consumer's name string with its ConsumerType, the element type ConsumerList holds.
 */
package org.apache.kafka.monitor.metadata

case class ConsumerNameAndType(name: String, consumerType: ConsumerType)
