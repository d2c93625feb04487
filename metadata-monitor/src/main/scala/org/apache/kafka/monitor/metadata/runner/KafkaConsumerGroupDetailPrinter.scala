/*
 * Runs a polling loop that, on each pass, fetches the consumer groups from the metadata manager's
 * offset cache, minus configured exclusions, and logs one event line per group. Each event wraps a
 * JSON description of every partition's consumed offset, log end offset, lag and owner. The JSON
 * builder keeps a per-group MD5 of the topic section, so an unchanged group is sent as a heartbeat
 * with an empty topic list and a new or changed group as an update. A volatile flag stops the
 * loop, and an interrupt during the sleep ends it. A separate method writes the same rows as a
 * text table at error level.
 */
package org.apache.kafka.monitor.metadata.runner

import java.nio.charset.StandardCharsets
import java.util
import java.util.Base64

import kafka.utils.Logging
import org.apache.kafka.monitor.metadata.{ConsumerDescription, MetadataManager, Utils}
import org.apache.log4j.Logger
import org.json4s.JsonAST.{JArray, JInt, JLong, JObject, JString}

import scala.collection.JavaConverters._
import scala.collection.mutable

class KafkaConsumerGroupDetailPrinter(mdm: MetadataManager)
  extends Runnable with Logging {

  private val metadataLogger = Logger.getLogger("org.apache.kafka.monitor.metadata.MetadataManager.logger")

  /**
   * Keyed by group name and written only from formatJson; entries are never removed, so a group
   * that disappears and returns is compared against its last stored hash.
   */
  private val consumerGroupInfoMd5: mutable.HashMap[String, String] = new mutable.HashMap()

  /**
   * Names are matched exactly after splitting on commas, so spaces around a comma stay part of the
   * name.
   */
  private val excludeConsumerGroups = mdm.clientConfig.excludeConsumerGroups.split(",").toList

  @volatile private var shutdown: Boolean = false

  override def run(): Unit = {
    try {
      while (!shutdown) {
        try {
          mdm.offsetCache.getConsumerList().list.filterNot(consumer => excludeConsumerGroups.contains(consumer.name)).foreach { consumer =>
            val consumerDesc = mdm.offsetCache.getConsumerDescription(consumer.name, consumer.consumerType)
            val event = formatEvent(consumerDesc)
            metadataLogger.info(event)
          }
        } catch {
          // A failed pass is only printed, and the finally still sleeps, so a persistent error
          // does not make the loop spin.
          case e: Exception => e.printStackTrace(System.err)
        } finally {
          Thread.sleep(mdm.clientConfig.outputIntervalMs)
        }
      }
    } catch {
      case e: InterruptedException => {
        info("Kafka consumer group detail printer thread interrupted.")
      }
    }
  }

  def formatPrint(consumerDesc: ConsumerDescription) {
    val topicTables = consumerDesc.topics.map { case (topic, ctd) =>
      // All three lists are sorted by partition because zip pairs them by position and stops at
      // the shortest list.
      val partitionOwners = ctd.partitionOwners.map(_.toList.sortWith(_._1 <= _._1)).getOrElse(List.empty)
      val partitionOffsets = ctd.partitionOffsets.map(_.toList.sortWith(_._1 <= _._1)).getOrElse(List.empty)
      val logEndOffsets = ctd.topicDescription.map(t => t.partitionOffsets.offsetsMap.toList.sortWith(_._1 <= _._1)).getOrElse(List.empty)
      // Each row becomes (partition, owner, consumed offset, log end offset).
      val rows = partitionOwners.zip(partitionOffsets).zip(logEndOffsets)
        .map(a => (a._1._1._1, a._1._1._2, a._1._2._2, a._2._2))
        .map(item => {
          // Lag is log end minus consumed, e.g. 120 - 100 = 20.
          s"""
           |     ${item._1}          ${item._3}               ${item._4}          ${item._4 - item._3}     ${item._2}"""
        }).mkString("\n")
      s"""
         |  topic: $topic
         |     partition  consumeOffset   logSize   lag    Consumer Instance Owner
                   $rows
         """.stripMargin
    }.mkString("\n")
    error(s"""
consumer group: ${consumerDesc.consumer}
              ${topicTables}
       """.stripMargin)
  }

  def formatJson(consumerDesc: ConsumerDescription): String = {
    import org.json4s.JsonDSL._
    import org.json4s.jackson.JsonMethods._
    var json = ("consumer.group" -> JString(consumerDesc.consumer)) ~
      ("consumer.type" -> JString(consumerDesc.consumerType.toString))
    val topicDescArray = new util.ArrayList[JObject]()
    consumerDesc.topics.foreach { case (topic, ctd) =>
      val partitionOwners = ctd.partitionOwners.map(_.toList.sortWith(_._1 <= _._1)).getOrElse(List.empty)
      val consumeOffset = ctd.partitionOffsets.map(_.toList.sortWith(_._1 <= _._1)).getOrElse(List.empty)
      val partitionOffsets = ctd.topicDescription.map(t => t.partitionOffsets.offsetsMap.toList.sortWith(_._1 <= _._1)).getOrElse(List.empty)
      val consumeDescArray = new util.ArrayList[JObject]()
      // Assumes owners, consumed offsets and log end offsets cover the same partitions; otherwise
      // rows pair mismatched entries or are dropped.
      partitionOwners.zip(consumeOffset).zip(partitionOffsets).map(a => (a._1._1._1, a._1._1._2, a._1._2._2, a._2._2))
        .foreach(z => {
          val consumeDescMap = ("partition" -> JInt(z._1)) ~
            ("consume.offset" -> JLong(z._3)) ~
            ("log.end.offset" -> JLong(z._4)) ~
            ("lag" -> JLong(z._4 - z._3)) ~
            ("consumer.instance.owner" -> JString(z._2))
          consumeDescArray.add(consumeDescMap)
        })
      val topicDescJson = ("topic" -> JString(topic)) ~
        ("consume.desc" -> JArray(consumeDescArray.asScala.toList))
      topicDescArray.add(topicDescJson)
    }
    val topicDescJsonArray = JArray(topicDescArray.asScala.toList)
    // Full topic description only when it changed since the last output, otherwise a heartbeat
    if (consumerGroupInfoMd5.contains(consumerDesc.consumer)) {
      val preMd5 = consumerGroupInfoMd5(consumerDesc.consumer)
      val currentMd5 = Utils.md5(compact(render(topicDescJsonArray)))
      // Equal hashes mean nothing changed, so only the group fields and an empty topic list are
      // sent.
      if (preMd5 == currentMd5) {
        json = json ~ ("topic.desc" -> JArray(List.empty)) ~
          ("data.type" -> JString("HEARTBEAT"))
      } else {
        consumerGroupInfoMd5.put(consumerDesc.consumer, currentMd5)
        json = json ~ ("topic.desc" -> topicDescJsonArray) ~
          ("data.type" -> JString("UPDATE"))
      }
    } else {
      consumerGroupInfoMd5.put(consumerDesc.consumer, Utils.md5(compact(render(topicDescJsonArray))))
      json = json ~ ("topic.desc" -> topicDescJsonArray) ~
        ("data.type" -> JString("UPDATE"))
    }
    compact(render(json))
  }

  // event: EVENT##E-uuid##timestamp##KAFKA##ConsumerGroupInfo##base64(content)
  def formatEvent(consumerDesc: ConsumerDescription): String = {
    val timestamp = System.currentTimeMillis();
    val uuid = java.util.UUID.randomUUID
    val content = formatJson(consumerDesc)
    // UTF-8 bytes are base64-encoded so the JSON cannot clash with the ## field separators.
    val base64Content = Base64.getEncoder.encodeToString(content.getBytes(StandardCharsets.UTF_8))
    s"EVENT##E-$uuid##$timestamp##KAFKA##ConsumerGroupInfo##$base64Content"
  }

  def close() {
    // The loop checks this flag only between passes, after the sleep.
    shutdown = true
  }
}
