package org.apache.kafka.monitor.metadata

import org.json4s.jackson.JsonMethods.parse
import org.json4s.scalaz.JsonScalaz._

import _root_.scalaz.syntax.validation._

import scala.util.Try

/**
 * A registered broker: its host and the port of each of its security protocols.
 */
case class BrokerIdentity(id: Int, host: String, endpoints: Map[SecurityProtocol, Int])

object BrokerIdentity {
  private val EndPoint = """(.+)://(.*):(\d+)""".r

  /**
   * Parses a broker's registration JSON under /brokers/ids. Each endpoint is
   * "LISTENER://host:port"; a listener name that is not a protocol is looked up in
   * listener_security_protocol_map. The host is the registration's host, or the first endpoint's
   * where that is null.
   */
  def from(id: Int, config: String): Result[BrokerIdentity] =
    Try(parse(config)).fold(e => (UncategorizedError("broker", s"Broker $id registration is not JSON: ${e.getMessage}", Nil): Error).failureNel, json => {
      val protocols = field[Map[String, String]]("listener_security_protocol_map")(json).getOrElse(Map.empty)
      field[List[String]]("endpoints")(json).andThen { endpoints =>
        val parsed = endpoints.collect { case EndPoint(listener, host, port) =>
          (SecurityProtocol(protocols.getOrElse(listener, listener)), host, port.toInt)
        }
        if (parsed.isEmpty || parsed.size != endpoints.size)
          (UncategorizedError("endpoints", s"Broker $id has endpoints that do not parse: $endpoints", Nil): Error).failureNel
        else {
          val host = field[String]("host")(json).getOrElse(parsed.head._2)
          BrokerIdentity(id, host, parsed.map(e => (e._1, e._3)).toMap).successNel
        }
      }
    })
}
