/*
 * Periodically reports the state of every Kafka topic as a log event. A background loop asks the
 * metadata manager for topics. For each topic it builds JSON holding the partition distribution,
 * the topic config and summary statistics, then writes it Base64-encoded inside a "##"-delimited
 * event string through a named log4j logger. An MD5 of each topic's last full JSON is kept, so an
 * unchanged topic is sent as a heartbeat with empty sections instead of a full update. The loop
 * runs until close sets the shutdown flag or the thread is interrupted.
 */
package org.apache.kafka.monitor.metadata.runner

import java.nio.charset.StandardCharsets
import java.util.{Base64, UUID}

import org.apache.kafka.monitor.metadata.{MetadataManager, TopicIdentity, Utils}
import org.json4s.jackson.JsonMethods._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods
import org.json4s._
import org.json4s.scalaz.JsonScalaz._

import _root_.scalaz.syntax.applicative._

import scala.collection.JavaConverters._
import scala.collection.mutable

class KafkaTopicDetailPrinter(mdm: MetadataManager) extends Runnable with kafka.utils.Logging {

  private val metadataLogger = org.apache.log4j.Logger.getLogger("org.apache.kafka.monitor.metadata.MetadataManager.logger")

  /**
   * Volatile so that a close call from another thread is seen by the run loop, which checks the
   * flag only once per cycle, after the sleep.
   */
  @volatile private var shutdown: Boolean = false

  /**
   * Maps each topic name to the MD5 of its last full rendered JSON. Entries are never removed
   * here, deleted topics included.
   */
  private val topicInfoMd5 = new mutable.HashMap[String, String]()

  /**
   * Catches any Exception thrown while reporting one topic and prints it, so one failing topic
   * does not stop the rest of the cycle.
   */
  def wrapException(body: => Unit): Unit = {
    try {
      body
    } catch {
      case e: Exception => e.printStackTrace(System.err)
    }
  }

  override def run(): Unit = {
    try {
      while (!shutdown) {
        try {
          val tl = mdm.getTopics
          // Deleted topics are reported first with deleted=true and are then filtered out of the
          // live list, so each topic is reported once per cycle.
          tl.deleteSet.foreach { dt =>
            wrapException(metadataLogger.error(formatEvent(dt, true)))
          }

          tl.list.filter(!tl.deleteSet.contains(_)).foreach { t =>
            wrapException(metadataLogger.error(formatEvent(t, false)))
          }
        } catch {
          // An interrupt during a ZooKeeper call is kept, so the sleep below ends the loop.
          case e: InterruptedException => Thread.currentThread().interrupt()
          case e: Exception => e.printStackTrace(System.err)
        } finally {
          // The sleep runs even after a failed cycle. An InterruptedException thrown here escapes
          // the inner try and ends the loop through the outer catch.
          Thread.sleep(mdm.clientConfig.outputIntervalMs)
        }
      }
    } catch {
      case e: InterruptedException =>
        info("Kafka topic detail printer thread interrupted.")
    }
  }

  def formatJson(topic: String, deleted: Boolean): String = {
    var numPartitions = -1
    var replicationFactor = -1
    val numUsingBrokers = new mutable.HashSet[Int]()
    val brokerToLeaders = new mutable.HashMap[Int, Int]()
    var numUnderReplicated = 0
    var numPreferredReplica = 0
    var json =
      ("topic.name" -> JString(topic)) ~
        ("topic.deleted" -> JBool(deleted))
    if (deleted) {
      json = json ~
        ("summary" -> JArray(Nil)) ~
        ("config" -> JArray(Nil)) ~
        ("distribution" -> JArray(Nil))
    } else {
      val topicDesc = mdm.getTopicDescription(topic, false)
        .getOrElse(throw new Exception(s"Can not find information for topic $topic"))
      // Sorted by numeric partition id so that it lines up by position with the equally sorted
      // partitionState when the two are zipped.
      val partitionReplicas = TopicIdentity.getPartitionReplicaMap(topicDesc).toArray
        .map(e => (e._1.toInt, e._2.toArray))
        .sortBy(_._1)
      // Each state string is parsed as JSON for "leader" and "isr", and a parse failure throws.
      // With no offsets the offset is 0, otherwise it is looked up by partition id. Without any
      // partition state, placeholders (id, -1, no ISR, -1) are made for ids 0 to n-1.
      val partitionState = (
        if (topicDesc.partitionState.isDefined) {
          topicDesc.partitionState.get
            .map { case (partition, state) =>
              val leaderAndIsr = Some(state)
                .map { j =>
                  (j, parse(j))
                }
                .map { case (_, parsedJson) =>
                  (field[Int]("leader")(parsedJson) |@| field[List[Int]]("isr")(parsedJson)) {
                    (leader: Int, isr: Seq[Int]) => (leader, isr)
                  }.getOrElse(throw new Exception("Failed to get leader and isr information."))
                }
              val offsetsMap = topicDesc.partitionOffsets.offsetsMap
              val offset = if (offsetsMap.isEmpty) 0L else offsetsMap(partition.toInt)
              (partition.toInt, leaderAndIsr.get._1, leaderAndIsr.get._2.toArray, offset)
            }.toArray
        } else Array.tabulate(partitionReplicas.length)(t => (t, -1, Array[Int](), -1L))
      ).sortBy(_._1)

      numPartitions = partitionReplicas.length

      val distributionArray = new java.util.ArrayList[JValue]

      // zip pairs entries by position and stops at the shorter array. It relies on both sides
      // holding the same partition ids.
      partitionReplicas.zip(partitionState).foreach(e => {
        val partition = e._1._1
        val leader = e._2._2
        val replicas = e._1._2
        val isr = e._2._3
        val endOffset = e._2._4
        // Ends up as the replica count of the last partition, or stays -1 if there are no
        // partitions.
        replicationFactor = replicas.length

        replicas.foreach(numUsingBrokers.add)

        // Counts partitions led by each broker. The -1 placeholder leader is counted like a
        // broker.
        if (brokerToLeaders.contains(leader)) {
          val pre = brokerToLeaders(leader)
          brokerToLeaders.put(leader, pre + 1)
        } else {
          brokerToLeaders.put(leader, 1)
        }

        // A partition is on its preferred leader when the leader is the first replica, e.g.
        // replicas [3,1,2] with leader 3.
        val preferredLeader = if (leader != -1 && replicas.nonEmpty) {
          if (leader == replicas(0)) {
            numPreferredReplica += 1
            true
          } else {
            false
          }
        } else {
          false
        }

        // Under-replicated whenever the ISR size differs from the replica count, e.g. 2 in sync
        // out of 3.
        val underReplicated = if (isr.size != replicas.length) {
          numUnderReplicated += 1
          true
        } else false

        val distributionObject: JObject =
          ("partition" -> JInt(partition)) ~
            ("log.end.offset" -> JLong(endOffset)) ~
            ("leader" -> JInt(leader)) ~
            ("replicas" -> JArray(replicas.map(JInt(_)).toList)) ~
            ("isr" -> JArray(isr.map(JInt(_)).toList)) ~
            ("preferred.leader" -> JBool(preferredLeader)) ~
            ("under.replicated" -> JBool(underReplicated))
        distributionArray.add(distributionObject)
      })

      json = json ~ ("distribution" -> JArray(distributionArray.asScala.toList))

      if (topicDesc.config.isDefined) {
        val configArray = new java.util.ArrayList[JValue]

        // The stored config string must be JSON with a "config" object of string values. Any parse
        // failure throws.
        val config = field[Map[String, String]]("config")(parse(topicDesc.config.get._2))
        config.fold(e => throw new Exception(s"Failed to parse topic config $e"), _.foreach(e => {
          configArray.add(
            ("key" -> JString(e._1)) ~
              ("value" -> JString(e._2))
          )
        }))
        json = json ~ ("config" -> JArray(configArray.asScala.toList))
      } else {
        json = json ~ ("config" -> JArray(Nil))
      }

      val summaryArray = new java.util.ArrayList[JValue]

      val numBrokers = numUsingBrokers.size
      // Example: 6 partitions over 4 brokers gives ceil(1.5) = 2, so a broker leading 3 partitions
      // counts as skewed. Then 1 skewed broker of 4 gives an integer result of 25.
      val avgPartitionsPerBroker = Math.ceil(1.0 * numPartitions / numBrokers)
      val skewLeaderBrokers = brokerToLeaders.count(_._2 > avgPartitionsPerBroker)
      val skewLeaderBrokersPercentage = if (numBrokers > 0) (100 * skewLeaderBrokers / numBrokers) else 0

      summaryArray.add(
        ("key" -> JString("num.partitions")) ~
          ("value" -> JInt(numPartitions))
      )
      summaryArray.add(
        ("key" -> JString("replication.factor")) ~
          ("value" -> JInt(replicationFactor))
      )
      summaryArray.add(
        ("key" -> JString("num.using.brokers")) ~
          ("value" -> JInt(numUsingBrokers.size))
      )
      // With zero partitions, this division and the next give NaN.
      summaryArray.add(
        ("key" -> JString("under.replicated.percentage")) ~
          ("value" -> JDouble(numUnderReplicated * 100.0 / numPartitions.toDouble))
      )
      summaryArray.add(
        ("key" -> JString("preferred.replicas.percentage")) ~
          ("value" -> JDouble(numPreferredReplica * 100.0 / numPartitions.toDouble))
      )
      summaryArray.add(
        ("key" -> JString("brokers.leader.skew.percentage")) ~
          ("value" -> JInt(skewLeaderBrokersPercentage))
      )

      json = json ~ ("summary" -> JArray(summaryArray.asScala.toList))
    }

    // Hashed before "data.type" is added, so an unchanged topic state produces the same hash each
    // cycle.
    val currentInfo = JsonMethods.compact(JsonMethods.render(json))
    val currentMd5 = Utils.md5(currentInfo)
    if (topicInfoMd5.contains(topic)) {
      val preMd5 = topicInfoMd5(topic)
      // On a match the stored hash is left as it is and only the heartbeat is sent.
      if (preMd5.equals(currentMd5)) {
        // unchanged since the last report: send only a heartbeat with empty sections
        json =
          ("topic.name" -> JString(topic)) ~
            ("topic.deleted" -> JBool(deleted)) ~
            ("summary" -> JArray(Nil)) ~
            ("config" -> JArray(Nil)) ~
            ("distribution" -> JArray(Nil)) ~
            ("data.type" -> JString("HEARTBEAT"))
      } else {
        topicInfoMd5.put(topic, currentMd5)
        json = json ~ ("data.type" -> JString("UPDATE"))
      }
    } else {
      topicInfoMd5.put(topic, currentMd5)
      json = json ~ ("data.type" -> JString("UPDATE"))
    }

    compact(JsonMethods.render(json))
  }

  def formatEvent(topic: String, deleted: Boolean): String = {
    val timestamp = System.currentTimeMillis()
    val uuid = UUID.randomUUID()
    val content = formatJson(topic, deleted)
    val base64Content = Base64.getEncoder.encodeToString(content.getBytes(StandardCharsets.UTF_8))

    // The fields, separated by "##", are an event id prefixed "E-", the time in milliseconds, the
    // fixed tags KAFKA and TopicInfo, and the Base64 payload.
    s"EVENT##E-$uuid##$timestamp##KAFKA##TopicInfo##$base64Content"
  }

  def close() {
    // Takes effect only after the current cycle and its sleep finish.
    shutdown = true
  }

  /**
   * Appends a {"key", "value"} object with a double value, the same shape as the summary entries.
   */
  def putIntoJsonArray(ja: java.util.ArrayList[JValue], key: String, value: Double) {
    val jsonObject: JObject = ("key" -> JString(key)) ~
      ("value" -> JDouble(value))
    ja.add(jsonObject)
  }
}
