package org.apache.kafka.monitor.metadata

/**
 * A security protocol by its name, such as "PLAINTEXT": the key of a broker's endpoints and the
 * consumers' security.protocol.
 */
case class SecurityProtocol(stringId: String)
