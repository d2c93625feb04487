/*
 * Small string, byte and lock helpers for the monitor.
 */
package org.apache.kafka.monitor.metadata

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.locks.ReentrantLock

object Utils {
  def md5(s: String) =
    // Hashes the Base64 text of the UTF-8 bytes, giving 32 lowercase hex characters.
    MessageDigest.getInstance("MD5").digest(Base64.getEncoder.encodeToString(s.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)).map(0xFF & _).map { "%02x".format(_) }.foldLeft(""){_ + _}

  def withLock(lock: ReentrantLock, body: => Unit): Unit = {
    try {
      lock.lock()
      body
    } finally {
      lock.unlock()
    }
  }

  def asString(ba: Array[Byte]): String = new String(ba, StandardCharsets.UTF_8)
  def nodeFromPath(s: String): String = {
    val l = s.lastIndexOf("/")
    // With no slash, lastIndexOf returns -1, so the whole string comes back; a trailing slash
    // yields an empty string.
    s.substring(l+1)
  }
  def asByteArray(str: String) = str.getBytes(StandardCharsets.UTF_8)
}
