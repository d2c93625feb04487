/*
 * Lists six singleton replica assignment strategies under one sealed trait, so the compiler can
 * warn when a match over strategies misses a case.
 */
package kafka.admin.balancer.v1

/**
 * Empty marker trait; being sealed, it can only be extended in this file.
 */
sealed trait ReplicationAssignmentStrategy {}
object ReplicationAssignmentStrategy {
  case object Disabled extends ReplicationAssignmentStrategy
  case object DeploymentSetThenRackDisabled extends ReplicationAssignmentStrategy
  case object DeploymentSetThenRackEnforced extends ReplicationAssignmentStrategy
  case object RackEnforced extends ReplicationAssignmentStrategy
  case object DeploymentSetThenRackSafe extends ReplicationAssignmentStrategy
  case object RackSafe extends ReplicationAssignmentStrategy
}
