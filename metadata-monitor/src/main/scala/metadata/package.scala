/*
 * Adds logError to any Try, logging a Failure with its exception and returning the same Try.
 */
import kafka.utils.Logging

import scala.util.{Failure, Try}

package object metadata {

  implicit class TryLogErrorHelper[T](t: Try[T]) extends Logging {
    /**
     * Because s is by-name, the message is only built when t is a Failure.
     */
    def logError(s: => String) : Try[T] = {
      t match {
        case Failure(e) => error(s, e)
        case _ => Unit // Do nothing
      }
      t
    }
  }

}
