/*
 * Marks what kind of consumer group a ConsumerDescription describes.
 */
package org.apache.kafka.monitor.metadata

trait ConsumerType
