/*
 * Defines an actor combining BaseActor with LongRunningPoolActor, overriding the pool
 * configuration, queue-full hook and the request and response handlers from those traits.
 */
package org.apache.kafka.monitor.metadata

class ZookeeperClientActor extends BaseActor with LongRunningPoolActor {
  override protected def longRunningPoolConfig: LongRunningPoolConfig = null

  override protected def longRunningQueueFull(): Unit = {

  }

  override def processActorRequest(request: ActorRequest): Unit = {

  }

  override def processActorResponse(response: ActorResponse): Unit = {

  }
}
