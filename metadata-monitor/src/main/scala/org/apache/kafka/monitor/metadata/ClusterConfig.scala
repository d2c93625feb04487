package org.apache.kafka.monitor.metadata

/**
 * The monitored cluster. securityProtocol picks the broker endpoint that the monitor's consumers
 * connect to.
 */
case class ClusterConfig(name: String,
                         enabled: Boolean,
                         version: KafkaVersion,
                         jmxEnabled: Boolean,
                         jmxUser: Option[String],
                         jmxPass: Option[String],
                         jmxSsl: Boolean,
                         pollConsumers: Boolean,
                         filterConsumers: Boolean,
                         logkafkaEnabled: Boolean,
                         activeOffsetCacheEnabled: Boolean,
                         displaySizeEnabled: Boolean,
                         securityProtocol: SecurityProtocol)
