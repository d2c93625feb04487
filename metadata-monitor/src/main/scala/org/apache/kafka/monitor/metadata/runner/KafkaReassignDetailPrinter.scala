/*
 * Watches the ZooKeeper partition-reassignment node on a worker thread and writes each observed
 * state to a dedicated log4j logger as a base64-wrapped event line. The MetadataManager's shared
 * reassignInProgress flag decides each pass: while it is set the node is re-read and summarised as
 * UPDATE, otherwise a HEARTBEAT is logged. The companion object turns the node's JSON into
 * remaining partition and topic counts, a progress percentage and a throttle rate taken from
 * broker dynamic config. close only sets a flag that the loop checks once per pass, so the thread
 * stops after its current sleep.
 */
package org.apache.kafka.monitor.metadata.runner

import java.nio.charset.StandardCharsets
import java.util
import java.util.Base64

import kafka.admin.ConfigCommand
import kafka.server.DynamicConfig
import kafka.utils.Logging
import kafka.zk.{AdminZkClient, KafkaZkClient}
import org.apache.kafka.monitor.metadata.MetadataManager
import org.apache.log4j.Logger
import org.apache.zookeeper.data.Stat
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._

import scala.collection.JavaConverters._

class KafkaReassignDetailPrinter(private[this] val mdm: MetadataManager)
  extends Runnable with Logging {

  private val metadataLogger = Logger.getLogger("org.apache.kafka.monitor.metadata.MetadataManager.logger")

  /**
   * Volatile so that a close call from another thread is seen by the polling loop.
   */
  @volatile private var shutdown: Boolean = false

  override def run() {
    try {
      // The first read runs outside the inner try, so parse or lookup errors here end run; only
      // InterruptedException is caught at this level.
      val (data: Option[Array[Byte]], stat: Stat) = mdm.zkClient.getDataAndStat(mdm.REASSIGN_PARTITIONS_PATH)

      if (data.isDefined && !mdm.reassignInProgress) {
        metadataLogger.info(KafkaReassignDetailPrinter.formatEvent(new String(data.get, "UTF-8"), stat, mdm, "UPDATE"))
        mdm.reassignInProgress = true
      }

      while (!shutdown) {
        try {
          if (mdm.reassignInProgress) { // rebalancing
            val (data2: Option[Array[Byte]], stat2: Stat) = mdm.zkClient.getDataAndStat(mdm.REASSIGN_PARTITIONS_PATH)
            if (data2.isDefined) { // in progress
              metadataLogger.info(KafkaReassignDetailPrinter.formatEvent(new String(data2.get, "UTF-8"), stat2, mdm, "UPDATE"))
            }
          } else {  // no rebalancing
            metadataLogger.info(KafkaReassignDetailPrinter.formatEvent(KafkaReassignDetailPrinter.HEARTBEAT_REASSIGN_MSG))
          }
        } catch {
          // An interrupt during a ZooKeeper call is kept, so the sleep below ends the loop.
          case e: InterruptedException => Thread.currentThread().interrupt()
          case e: Exception => e.printStackTrace(System.err)
        } finally {
          // Runs after every pass, even a failed one; a pending or new interrupt makes sleep
          // throw, which reaches the outer catch and ends run.
          Thread.sleep(mdm.clientConfig.outputIntervalMs)
        }
      }
    } catch {
      case e: InterruptedException => info("Kafka consumer group detail printer thread interrupted.")
    }
  }

  def close(): Unit = {
    shutdown = true
  }

}

object KafkaReassignDetailPrinter {

  val HEARTBEAT_REASSIGN_MSG = """{"data.type": "HEARTBEAT"}"""

  val END_REASSIGN_MSG = """{"start.time": %s, "end.time": %s, "progress": 100.0, "data.type": "END"}"""

  def formatJson(data: String, stat: Stat, mdm: MetadataManager, eventType: String): String = {
    val dataJson: JValue = parse(data)

    // These pattern matches throw MatchError when partitions is not an array or a topic is not a
    // string.
    val JArray(partitions) = dataJson \ "partitions"
    val numPartitions = partitions.length
    val topics = partitions.map(p => {
      p \ "topic" match {
        case JString(topic) => topic
      }
    }).distinct

    // Sums the current partition counts of every topic named in the node; an unknown topic throws.
    val totalPartitions = topics.map(topic => mdm.getTopicDescription(topic, interactive = false))
      .map(topic => {
        if (topic.isDefined) topic.get.partitionState.get.size
        else throw new Exception("Can not find information for topic " + topic)
    }).sum

    val throttle = if (numPartitions > 0) {
      // the throttle rate is taken from the first replica broker of the first partition that has one set
      // if the value is not Nothing then we will use it
      if (partitions.head \ "replicas" != JNothing) {
        partitions.head \ "replicas" match {
          case JArray(replicas) =>
            // replica.values turns JInt(3) into BigInt 3, giving broker id "3"; find yields
            // Option[Option[String]], which flatten collapses before the "-1" default.
            replicas.map(replica => retrieveBrokerConfig(replica.values.toString, DynamicConfig.Broker.LeaderReplicationThrottledRateProp, mdm.zkClient, mdm.adminZkClient))
              .find(config => config.isDefined)
              .flatten.getOrElse("-1")
        }
      } else {
        "-1"
      }
    } else "-1"

    // Progress example: 5 listed of 20 total partitions gives 100 - 500/20.0 = 75.0, rounded to
    // three decimals; an empty list gives 0/0.0, which is NaN.
    var json = ("data.type" -> JString(eventType)) ~
    ("remain.partitions" -> JInt(numPartitions)) ~
    ("remain.topics" -> JInt(topics.length)) ~
    ("start.time" -> JString(stat.getCtime.toString)) ~
    ("end.time" -> JString("")) ~
    ("progress" -> JDouble("%.3f".format(100 - 100 * numPartitions / (totalPartitions * 1.0)).toDouble)) ~
    ("throttle" -> JString(throttle))

    val detailsArray = new util.ArrayList[JObject]()
    // Builds one details entry per topic holding the count of its partitions still listed in the
    // node.
    partitions.map(p =>
      p \ "topic" match {
        case JString(topic) => (topic, p)
      }
    )
      .groupBy(_._1)
      .foreach {
        case (topic, topicPartitions) =>
          val detail = ("topic" -> JString(topic)) ~
            ("remain.partitions" -> JInt(topicPartitions.length))
          detailsArray.add(detail)
      }

    json = json ~ ("details" -> JArray(detailsArray.asScala.toList))

    compact(render(json))
  }

  def formatEvent(data: String, stat: Stat, mdm: MetadataManager, eventType: String): String = {
    val content = formatJson(data, stat, mdm, eventType)
    formatEvent(content)
  }

  /**
   * Line layout is EVENT##E-uuid##epoch-millis##KAFKA##ReassignInfo##base64(JSON), with the JSON
   * encoded as UTF-8.
   */
  def formatEvent(content: String): String = {
    val timestamp = System.currentTimeMillis
    val uuid = java.util.UUID.randomUUID
    val base64Content = Base64.getEncoder.encodeToString(content.getBytes(StandardCharsets.UTF_8))
    s"EVENT##E-$uuid##$timestamp##KAFKA##ReassignInfo##$base64Content"
  }

  /**
   * The return inside the foreach lambda exits this method with the first matching entity's value;
   * None means no entity holds the key.
   */
  def retrieveBrokerConfig(brokerId: String, configName: String, zkClient: KafkaZkClient, adminZkClient: AdminZkClient): Option[String] = {
      val configEntity = ConfigCommand.ConfigEntity(ConfigCommand.Entity("brokers", Some(brokerId)), None)
      val entities = configEntity.getAllEntities(zkClient)
      entities.foreach(entity =>
        {
          val configs = adminZkClient.fetchEntityConfig(entity.root.entityType, entity.fullSanitizedName)
          if (!configs.isEmpty && configs.containsKey(configName)) {
            return Some(configs.get(configName).toString)
          }
        })
      None
  }
}
