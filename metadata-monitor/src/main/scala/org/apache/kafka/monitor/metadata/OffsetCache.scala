/*
 * Starts and stops a source of consumer groups, which it then lists and describes.
 */
package org.apache.kafka.monitor.metadata

trait OffsetCache {
  def start(): Unit

  def stop(): Unit

  def getConsumerList(): ConsumerList

  def getConsumerDescription(consumer: String, consumerType: ConsumerType): ConsumerDescription
}
