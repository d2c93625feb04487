/*
 * Wraps an indexed sequence of consumer name and type pairs as one value.
 */
package org.apache.kafka.monitor.metadata

case class ConsumerList(list: IndexedSeq[ConsumerNameAndType])
