/*
 * Checks that BrokerIdentity.from maps listener names through the protocol map, and that it fails
 * on an endpoint the pattern cannot match.
 */
package org.apache.kafka.monitor.metadata

import org.junit.Assert._
import org.junit.Test

class BrokerIdentityTest {

  @Test
  def listenerNamesAreMappedToTheirProtocols(): Unit = {
    val registration = """{"listener_security_protocol_map":{"INTERNAL":"SASL_PLAINTEXT","PLAINTEXT":"PLAINTEXT"},
      "endpoints":["INTERNAL://10.0.0.5:9094","PLAINTEXT://10.0.0.5:9092"],"jmx_port":-1,"host":"10.0.0.5",
      "timestamp":"1700000000000","port":9092,"version":4}"""
    // INTERNAL is not a protocol, so its port 9094 is keyed under SASL_PLAINTEXT, taken from
    // listener_security_protocol_map.
    val broker = BrokerIdentity.from(3, registration).toOption.get
    assertEquals(BrokerIdentity(3, "10.0.0.5", Map(SecurityProtocol("SASL_PLAINTEXT") -> 9094, SecurityProtocol("PLAINTEXT") -> 9092)), broker)
  }

  @Test
  def endpointThatFailsToParseIsAFailure(): Unit = {
    assertTrue(BrokerIdentity.from(5, """{"host":"10.0.0.6","endpoints":["no endpoint"]}""").isFailure)
  }
}
