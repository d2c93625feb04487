package org.apache.kafka.monitor.metadata

import java.util.Properties

/**
 * Configuration used by the various cluster clients
 *
 */
case class ClientConfig(consumerProperties: Option[Properties] = None,
                        partitionOffsetCacheTimeoutSecs: Int = 10,
                        excludeConsumerGroups: String,
                        outputIntervalMs: Int = 30000) {

}
