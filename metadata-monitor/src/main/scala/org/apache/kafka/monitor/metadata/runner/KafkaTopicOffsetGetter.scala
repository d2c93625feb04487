/*
 * Polls the latest end offset of each partition of every topic found in a cached topics tree and
 * publishes them to the metadata manager. A background loop builds a fresh consumer and asks the
 * cluster for topic metadata. It looks up end offsets topic by topic, stores them in
 * kafkaTopicOffsetMap, then rebuilds kafkaTopicOffsetCaptureMap with the capture time. The
 * consumer is closed and rebuilt after every pass, and the loop sleeps between passes until close
 * sets the flag.
 */
package org.apache.kafka.monitor.metadata.runner

import java.net.InetAddress
import java.util.Properties

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.monitor.metadata.{MetadataManager, PartitionOffsetsCapture}
import kafka.utils.Logging
import kafka.zk.TopicsZNode

import scala.collection.JavaConverters._
import scala.util.Try
import scala.util.control.Breaks._

/**
 * For getting offsets from kafka
 * @param mdm MetadataManager
 */
class KafkaTopicOffsetGetter(mdm: MetadataManager) extends Runnable with Logging
{
  /**
   * Volatile so that run(), on its own thread, sees the flag set by close() from another thread.
   */
  @volatile private var shutdown = false

  private val brokerUrl = mdm.getBrokerList.list.map(b => b.host + ":" + b.endpoints(mdm.config.securityProtocol)).mkString(",")
  private var consumer:KafkaConsumer[String, String] = null

  private val props:Properties = {
    val props = new Properties()
    val hostname = InetAddress.getLocalHost.getHostName
    props.put("group.id", "KMOffsetCapture-" + hostname)
    props.put("bootstrap.servers", brokerUrl)
    props.put("exclude.internal.topics", "false")
    props.put("session.timeout.ms", "30000")
    props.put("enable.auto.commit", "false")
    props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer")
    props.put("auto.offset.reset", "latest")
    // Client consumer properties are applied after the defaults and override them, but
    // security.protocol is set afterwards and always wins.
    mdm.clientConfig.consumerProperties.foreach( cp => props.putAll(cp) )
    props.put("security.protocol", mdm.config.securityProtocol.stringId )
    // Wrapping the logging in Try keeps a logging failure from stopping consumer setup.
    Try {
      info("Constructing new kafka consumer client using these properties: ")
      props.asScala.foreach({ case (k, v) =>
        // values of secret settings stay out of the log
        val shown = if (k.toLowerCase.contains("password") || k.toLowerCase.contains("jaas")) "********" else v
        info( k + "=" + shown)})
    }
    props
  }

  /**
   * close and reconstruct consumer; once shutdown is requested, only close it
   */
  def updateConsumer() = {
    if (consumer != null) {
      consumer.close()
      consumer = null
    }

    if (!shutdown) consumer = new KafkaConsumer[String, String](props)
  }

  override def run(): Unit = {
    updateConsumer()
    while(!shutdown) {
      try  {
        // When the cache yields nothing, the pass does no work but the consumer is still rebuilt
        // in finally.
        mdm.withTopicsTreeCache(_.getCurrentChildren(TopicsZNode.path)).fold {} { data =>
          breakable {
            val topicInfos = consumer.listTopics()
            data.asScala.keys.toIndexedSeq.foreach(topic => {
              // leaves run() entirely once shutdown is requested
              if (shutdown) {
                return
              }
              try {
                // A topic missing from the cluster metadata gives an empty partition list.
                val partitions = topicInfos.asScala
                  .filter(e => e._1.equals(topic))
                  .flatMap(m => m._2.asScala
                    .map(t => new TopicPartition(m._1, t.partition)
                    )
                  )
                val offsets =
                  consumer
                    .endOffsets(partitions.toList.asJava)
                    .asScala
                    .toMap
                    .map(e => (e._1.partition, e._2.longValue))
                mdm.kafkaTopicOffsetMap += (topic -> offsets)
              } catch {
                // A failing topic is only logged, and its earlier offsets stay in the map.
                case e: Exception => error("Failed to get offsets for topic " + topic, e)
              }
            })
          }

          // Every topic in the offset map gets the current timestamp, including topics whose
          // lookup failed this pass.
          mdm.kafkaTopicOffsetCaptureMap =
            mdm.kafkaTopicOffsetMap.map(e => (e._1, new PartitionOffsetsCapture(System.currentTimeMillis(), e._2)))

        }
      } catch {
        case e: Exception => error("KafkaTopicOffsetGetter exception", e)
      } finally {
        // Runs on success, on failure and on the early return, so a requested shutdown closes the
        // consumer here.
        updateConsumer()
      }

      if (!shutdown){
        // The setting is in seconds, so a value of 60 sleeps 60000 ms, and close() takes effect
        // only after waking.
        Thread.sleep(mdm.clientConfig.partitionOffsetCacheTimeoutSecs * 1000)
      }
    }
    updateConsumer()
    info("KafkaTopicOffsetGetter exit" )
  }

  // The consumer is not thread safe, so run() closes it on its own thread once it sees the flag.
  def close() = {
    shutdown = true
  }
}
