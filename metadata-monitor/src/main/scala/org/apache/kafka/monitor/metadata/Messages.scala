/*
 * Defines the message types sent to and from an actor: query and command requests, their
 * responses, and an error reply.
 */
package org.apache.kafka.monitor.metadata

import java.util
import kafka.coordinator.group.GroupSummary

trait CommandRequest extends ActorRequest
trait CommandResponse extends ActorResponse
trait QueryRequest extends ActorRequest
trait QueryResponse extends ActorResponse
trait ActorRequest
trait ActorResponse
/**
 * throwableOption defaults to None, so an error can be sent with only a message.
 */
case class ActorErrorResponse(msg: String, throwableOption: Option[Throwable] = None) extends ActorResponse

case class UpdateBrokerList(bl: BrokerList) extends QueryRequest
/**
 * Along with the group ids, carries a caller-owned java.util.Queue whose elements are (group id,
 * GroupSummary) pairs.
 */
case class GetGroupSummary(groupList: Seq[String], enqueue: util.Queue[(String, GroupSummary)]) extends QueryRequest
case object GetBrokers extends QueryRequest
