package org.apache.kafka.monitor.metadata

/**
 * An actor of the monitor: it handles the requests and responses sent to it.
 */
abstract class BaseActor {
  def processActorRequest(request: ActorRequest): Unit

  def processActorResponse(response: ActorResponse): Unit
}
