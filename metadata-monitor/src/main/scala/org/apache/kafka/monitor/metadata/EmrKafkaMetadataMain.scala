/*
 * Reads a properties file named by the first argument and builds ZooKeeper, cluster and client
 * settings from it, using defaults for absent keys. It then starts a MetadataManager and blocks
 * until it ends. Every property is copied into one Properties object for lookup. Keys starting
 * with consumer. also go into a separate set that is handed to the client config.
 */
package org.apache.kafka.monitor.metadata

import java.util.Properties

import org.apache.kafka.common.utils.{Exit, Utils}

import scala.collection.JavaConverters._

object EmrKafkaMetadataMain {
  def main(args: Array[String]): Unit = {
    if (args.length < 1) {
      println("Usage: org.apache.kafka.monitor.metadata.EmrKafkaMetadataMain kafka-metadata-monitor.properties")
      Exit.exit(1)
    }
    val propsFile = args(0)
    val props: collection.Map[String, String] =
      // An empty path argument yields no properties, so every setting falls back to its default.
      if (propsFile.isEmpty) Map.empty
      else org.apache.kafka.common.utils.Utils.propsToStringMap(org.apache.kafka.common.utils.Utils.loadProps(propsFile)).asScala

    val monitorProps: Properties = new Properties()
    props.foreach(kv => monitorProps.put(kv._1, kv._2))

    // Defaults apply only when a key is absent, not when its value is empty.
    val zkConnect: String = monitorProps.getProperty("curator.zookeeper.connect", "zk-node-1.example:2181,zk-node-2.example:2181,zk-node-3.example:2181")
    val zkMaxRetry: String = monitorProps.getProperty("curator.zookeeper.retry.max", "10")
    val baseSleepTimeMs: String = monitorProps.getProperty("curator.zookeeper.sleep.base.timeMs", "100")
    val maxSleepTimeMs: String = monitorProps.getProperty("curator.zookeeper.sleep.max.timeMs", "1000")
    // Numeric values are parsed with toInt, so a non-numeric value throws NumberFormatException
    // and stops startup.
    val curatorConfig = CuratorConfig(zkConnect = zkConnect, zkMaxRetry = zkMaxRetry.toInt, baseSleepTimeMs = baseSleepTimeMs.toInt, maxSleepTimeMs = maxSleepTimeMs.toInt)

    val clusterBizId: String = monitorProps.getProperty("cluster.bizId", "default")
    val kafkaVersion: String = monitorProps.getProperty("cluster.kafka.version","unknown")
    val securityProtocol: String = monitorProps.getProperty("cluster.security.protocol","PLAINTEXT")
    val clusterConfig = ClusterConfig(name = clusterBizId,
      enabled = true,
      version = KafkaVersion(kafkaVersion),
      jmxEnabled = false,
      jmxUser = None,
      jmxPass = None,
      jmxSsl = false,
      pollConsumers = true,
      filterConsumers = true,
      logkafkaEnabled = false,
      activeOffsetCacheEnabled = true,
      displaySizeEnabled = false,
      securityProtocol = SecurityProtocol(securityProtocol))

    val consumerProps: Properties = new Properties()
    // Keys keep their consumer. prefix, and consumer.groups.excluded also lands in this set.
    props.filter(kv => kv._1.startsWith("consumer.")).foreach(kv => consumerProps.put(kv._1, kv._2))
    val partitionOffsetCacheTimeoutSecs: String = monitorProps.getProperty("partition.offset.cache.timeout.Secs", "10")
    val excludeConsumerGroups: String = monitorProps.getProperty("consumer.groups.excluded", "_emr-client-metrics-handler-group")
    val outputIntervalMs: String = monitorProps.getProperty("metadata.output.interval.ms", "30000")
    // Arguments after the first are positional, matching the case class field order.
    val clientConfig = ClientConfig(consumerProperties = Some(consumerProps), partitionOffsetCacheTimeoutSecs.toInt, excludeConsumerGroups, outputIntervalMs.toInt)

    val mm = new MetadataManager(curatorConfig, clusterConfig, clientConfig)
    mm.start()
    mm.awaitTerminationOrTimeout()

  }
}
