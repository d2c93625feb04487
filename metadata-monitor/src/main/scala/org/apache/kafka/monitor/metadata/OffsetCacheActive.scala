package org.apache.kafka.monitor.metadata

import java.nio.ByteBuffer
import java.time.Duration
import java.util.Properties

import _root_.metadata._
import kafka.coordinator.group.{GroupMetadataKey, GroupMetadataManager, GroupTopicPartition, OffsetKey, Utils => GroupUtils}
import kafka.utils.Logging
import org.apache.curator.framework.CuratorFramework
import org.apache.kafka.clients.consumer.{ConsumerRecord, KafkaConsumer}
import org.apache.kafka.clients.consumer.internals.ConsumerProtocol
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.WakeupException
import org.apache.kafka.common.internals.Topic

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
 * Reads the consumer offsets topic from its beginning until stop(): the offsets that each group
 * commits, and from each group's metadata the member that owns each assigned partition. The
 * reader runs on the given ExecutionContext; a failure that ends it goes to the waiter.
 *
 * The reader needs the waiter, the cluster's security protocol, the topic descriptions, the extra
 * consumer properties and the broker list; it reads none of the other arguments (the monitor passes
 * null for unusedRef and -1 for both Ints).
 */
class OffsetCacheActive(waiter: () => ContextWaiter,
                        curator: CuratorFramework,
                        unusedRef: AnyRef,
                        config: ClusterConfig,
                        partitionLeaders: String => Option[List[(Int, Option[BrokerIdentity])]],
                        topicDescriptions: (String, Boolean) => Option[TopicDescription],
                        unusedInt1: Int,
                        unusedInt2: Int,
                        kafkaVersion: KafkaVersion,
                        consumerProperties: Option[Properties],
                        brokerList: () => BrokerList)
                       (implicit ec: ExecutionContext) extends OffsetCache with Logging {

  @volatile private var shutdown = false
  @volatile private var consumer: KafkaConsumer[Array[Byte], Array[Byte]] = null

  // group -> committed offset of each topic partition
  private val groupOffsets = new TrieMap[String, Map[TopicPartition, Long]]
  // group -> member id that owns each assigned topic partition
  private val groupOwners = new TrieMap[String, Map[TopicPartition, String]]

  private def props: Properties = {
    val props = new Properties()
    props.put("bootstrap.servers", brokerList().list.map(b => b.host + ":" + b.endpoints(config.securityProtocol)).mkString(","))
    props.put("security.protocol", config.securityProtocol.stringId)
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    props.put("enable.auto.commit", "false")
    props.put("auto.offset.reset", "earliest")
    consumerProperties.foreach(cp => props.putAll(cp))
    props
  }

  override def start(): Unit = {
    // The failure is reported from the reader's own task, as the pool takes no task after stop.
    Future {
      Try {
        consumer = new KafkaConsumer[Array[Byte], Array[Byte]](props)
        try {
          assignAll()
          while (!shutdown) {
            consumer.poll(Duration.ofSeconds(1)).asScala.foreach { record =>
              Try(read(record)).logError(s"Failed to decode ${record.topic}-${record.partition} offset ${record.offset}")
            }
          }
        } catch {
          case _: WakeupException if shutdown =>
        } finally {
          consumer.close()
        }
      }.failed.foreach { e =>
        error("Offset cache reader failed", e)
        waiter().notifyError(e)
      }
    }
  }

  // Waits until the offsets topic exists, then takes all its partitions.
  private def assignAll(): Unit = {
    var partitions = Seq.empty[TopicPartition]
    while (!shutdown && partitions.isEmpty) {
      partitions = Option(consumer.partitionsFor(Topic.GROUP_METADATA_TOPIC_NAME)).map(_.asScala).getOrElse(Nil)
        .map(p => new TopicPartition(p.topic, p.partition))
      if (partitions.isEmpty) Thread.sleep(1000)
    }
    consumer.assign(partitions.asJava)
  }

  private def read(record: ConsumerRecord[Array[Byte], Array[Byte]]): Unit = {
    val value = Option(record.value).map(ByteBuffer.wrap)
    GroupMetadataManager.readMessageKey(ByteBuffer.wrap(record.key)) match {
      case OffsetKey(_, GroupTopicPartition(group, tp)) =>
        val offsets = groupOffsets.getOrElse(group, Map.empty[TopicPartition, Long])
        value match {
          case Some(v) => groupOffsets.put(group, offsets + (tp -> GroupMetadataManager.readOffsetMessageValue(v).offset))
          case None =>
            val left = offsets - tp
            if (left.isEmpty) groupOffsets.remove(group) else groupOffsets.put(group, left)
        }
      case GroupMetadataKey(_, group) =>
        value match {
          case Some(v) =>
            val (_, members) = GroupUtils.readGroupMessageValue(group, v)
            groupOwners.put(group, members.flatMap { m =>
              ConsumerProtocol.deserializeAssignment(ByteBuffer.wrap(m.assignment)).partitions.asScala.map(tp => (tp, m.memberId))
            }.toMap)
          case None => groupOwners.remove(group)
        }
      case _ =>
    }
  }

  override def stop(): Unit = {
    shutdown = true
    Option(consumer).foreach(_.wakeup())
  }

  override def getConsumerList(): ConsumerList =
    ConsumerList((groupOffsets.keySet ++ groupOwners.keySet).toIndexedSeq.sorted.map(ConsumerNameAndType(_, KafkaManagedConsumer)))

  override def getConsumerDescription(consumer: String, consumerType: ConsumerType): ConsumerDescription = {
    val offsets = groupOffsets.getOrElse(consumer, Map.empty[TopicPartition, Long])
    val owners = groupOwners.getOrElse(consumer, Map.empty[TopicPartition, String])
    val topics = (offsets.keySet ++ owners.keySet).map(_.topic).map { topic =>
      def ofTopic[V](m: Map[TopicPartition, V]): Map[Int, V] = m.collect { case (tp, v) if tp.topic == topic => (tp.partition, v) }
      (topic, ConsumedTopicDescription(Some(ofTopic(owners)), Some(ofTopic(offsets)), topicDescriptions(topic, false)))
    }.toMap
    ConsumerDescription(consumer, topics, consumerType)
  }
}
