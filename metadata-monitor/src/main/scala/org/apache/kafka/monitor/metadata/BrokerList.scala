/*
 * Wraps the brokers known to the monitor as an indexed BrokerIdentity sequence.
 */
package org.apache.kafka.monitor.metadata

case class BrokerList(list: IndexedSeq[BrokerIdentity])
