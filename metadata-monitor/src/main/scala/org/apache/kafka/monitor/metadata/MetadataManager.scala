/*
 * Keeps live in-memory views of a Kafka cluster's ZooKeeper metadata and serves them to monitoring
 * code. A started Curator client feeds a tree cache over the topics node and child caches over
 * broker ids, topic configs, the admin node and pending topic deletions. Listeners on three of
 * these caches record the last topic change, log partition reassignment start and end, and collect
 * deleted topic names. Query methods read the caches and the offset maps, except getTopics, which
 * asks ZooKeeper through KafkaZkClient. start opens the caches, attaches listeners, then starts
 * the offset cache and four background workers, and stop tears these down again.
 */
package org.apache.kafka.monitor.metadata

import java.util.concurrent.{LinkedBlockingQueue, ThreadPoolExecutor, TimeUnit}

import kafka.utils.Logging
import kafka.zk._
import org.apache.curator.framework.recipes.cache._
import org.apache.curator.framework.{CuratorFramework, CuratorFrameworkFactory}
import org.apache.curator.retry.BoundedExponentialBackoffRetry
import org.apache.kafka.common.security.JaasUtils
import org.apache.kafka.common.utils.Time
import org.apache.kafka.monitor.metadata.Utils.{asString, nodeFromPath}
import org.apache.kafka.monitor.metadata.runner._
import org.apache.log4j.Logger
import org.json4s.jackson.JsonMethods

import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext

class MetadataManager(curatorConfig: CuratorConfig, val config: ClusterConfig, val clientConfig: ClientConfig) extends Logging {

  /**
   * A separate named log4j logger that receives only the reassignment event lines, apart from the
   * Logging trait's logger.
   */
  private val metadataLogger = Logger.getLogger("org.apache.kafka.monitor.metadata.MetadataManager.logger")
  private val curator: CuratorFramework = CuratorFrameworkFactory.newClient(
    curatorConfig.zkConnect,
    new BoundedExponentialBackoffRetry(curatorConfig.baseSleepTimeMs, curatorConfig.maxSleepTimeMs, curatorConfig.zkMaxRetry)
  )
  // Curator is started at construction so the caches below can be built on it; the caches
  // themselves start only in start().
  curator.start()
  /**
   * A second ZooKeeper connection, separate from curator, with 30000 ms session and connection
   * timeouts; getTopics and adminZkClient use it.
   */
  val zkClient = KafkaZkClient(curatorConfig.zkConnect,
    JaasUtils.isZkSecurityEnabled(), 30000, 30000,Int.MaxValue, Time.SYSTEM)
  val adminZkClient = new AdminZkClient(zkClient)

  private val waiter = new ContextWaiter()
  /**
   * Caches the whole topics subtree, so partition state nodes two levels below each topic node can
   * be read from memory.
   */
  private val topicsTreeCache = new TreeCache(curator, TopicsZNode.path)
  /**
   * The true flag caches node data, so each broker's registration JSON is available from
   * ChildData.getData.
   */
  private val brokersPathCache = new PathChildrenCache(curator, BrokerIdsZNode.path, true)
  private val topicsConfigPathCache = new PathChildrenCache(curator, ConfigZNode.path + "/topics", true)
  private val adminPathCache = new PathChildrenCache(curator, AdminZNode.path, true)
  private val deleteTopicsPathCache = new PathChildrenCache(curator, DeleteTopicsZNode.path, true)

  /**
   * Topic name to its latest offsets capture, read by getTopicPartitionOffsetsNotFuture; a
   * TrieMap, so reads need no lock against writers on other threads.
   */
  var kafkaTopicOffsetCaptureMap = new TrieMap[String, PartitionOffsetsCapture]()
  /**
   * Guarded by lock: the delete-topics listener adds names and getTopics drains them.
   */
  private val deletedTopics = new mutable.HashSet[String]
  private val lock = new Object

  var reassignInProgress: Boolean = false
  val REASSIGN_PARTITIONS_PATH = ReassignPartitionsZNode.path
  /**
   * Fixed pool of four threads with a queue of 100; once the queue is full, the executor's default
   * policy rejects further tasks with RejectedExecutionException.
   */
  protected val longRunningExecutor = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue[Runnable](100))
  protected val longRunningExecutionContext = ExecutionContext.fromExecutor(longRunningExecutor)

  /**
   * Written from Curator's event thread; volatile makes the newest value visible to other threads.
   */
  @volatile private var topicsTreeCacheLastUpdateMillis: Long = System.currentTimeMillis()

  /**
   * Reacts only to the reassign child of the admin node: its creation logs a START line with the
   * node's JSON and stat and sets reassignInProgress, and its removal clears the flag and logs the
   * end. Updates to the node are ignored.
   */
  private val reassignPathCacheListener = new PathChildrenCacheListener() {
    override def childEvent(client: CuratorFramework, event: PathChildrenCacheEvent): Unit =  {
      event.getType() match {
        case PathChildrenCacheEvent.Type.CHILD_ADDED =>
          val childPath = event.getData().getPath()
          // Cached child paths are full paths, so the match is against the full znode path, not
          // the child name.
          if (childPath == REASSIGN_PARTITIONS_PATH) {
            val data = new String(event.getData().getData(), "UTF-8")
            metadataLogger.info(KafkaReassignDetailPrinter.formatEvent(data, event.getData().getStat(), getMetadataManager(), "START"))
            reassignInProgress = true
          }
        case PathChildrenCacheEvent.Type.CHILD_REMOVED =>
          val childPath = event.getData().getPath()
          if (childPath == REASSIGN_PARTITIONS_PATH) {
            reassignInProgress = false
            // The removed node's ctime is when the reassignment node was created, so the end
            // message spans from that creation time to now.
            val content = KafkaReassignDetailPrinter.END_REASSIGN_MSG.format(event.getData().getStat().getCtime, System.currentTimeMillis)
            metadataLogger.info(KafkaReassignDetailPrinter.formatEvent(content))
          }
        case _ =>
      }
    }
  }

  private val deleteTopicsPathCacheListener = new PathChildrenCacheListener() {
    override def childEvent(client: CuratorFramework, event: PathChildrenCacheEvent): Unit =  {
      event.getType() match {
        case PathChildrenCacheEvent.Type.CHILD_REMOVED =>
          // the last path segment of the removed node is the deleted topic's name
          lock.synchronized {
            val childPath = event.getData().getPath()
            val splits = childPath.split("/")
            // For example, a removed child at "/admin/delete_topics/orders" adds "orders".
            deletedTopics += splits(splits.length - 1)
          }
        case _ =>
      }
    }
  }

  /**
   * Records only when topic data last changed; the INITIALIZED event counts as a change, so the
   * stamp also moves when the tree cache finishes its first load.
   */
  private val topicsTreeCacheListener = new TreeCacheListener {
    override def childEvent(client: CuratorFramework, event: TreeCacheEvent): Unit = {
      val eventType = event.getType
      eventType match {
        case TreeCacheEvent.Type.INITIALIZED | TreeCacheEvent.Type.NODE_ADDED | TreeCacheEvent.Type.NODE_REMOVED |
             TreeCacheEvent.Type.NODE_UPDATED =>
          topicsTreeCacheLastUpdateMillis = System.currentTimeMillis
          debug(s"topic data update at $topicsTreeCacheLastUpdateMillis")
        case _ =>
      }
    }
  }

  var kafkaTopicOffsetMap = new TrieMap[String, Map[Int, Long]]
  private var kafkaTopicOffsetGetter: Option[KafkaTopicOffsetGetter] = None
  private var kafkaConsumerGroupDetailPrinterThread: Thread = null
  private var kafkaTopicDetailPrinterThread: Thread = null
  private var kafkaReassignDetailPrinterThread: Thread = null

  def getMetadataManager():MetadataManager = {
    this
  }

  /**
   * Returns None when the topic's partitions node is not cached. Partitions without a cached state
   * node are dropped, and a leader is None when its id matches no registered broker. For example,
   * a state of {"leader":2} with brokers 1, 2 and 3 yields (partition, Some(broker 2)).
   */
  def getPartitionLeaders(topic: String): Option[List[(Int, Option[BrokerIdentity])]] = {
    import org.json4s.scalaz.JsonScalaz._
    val partitionsPath = "%s/%s/partitions".format(TopicsZNode.path, topic)
    // getCurrentChildren returns null for a path the cache does not hold, and Option turns that
    // into None.
    val partitions = Option(topicsTreeCache.getCurrentChildren(partitionsPath)).map(
      _.asScala.toMap
    )
    val states: Option[Iterable[(String, String)]] = partitions.map { partMap => partMap.flatMap { case (part, _) =>
      val statePath = s"$partitionsPath/$part/state"
      Option(topicsTreeCache.getCurrentData(statePath)).map(cd => (part, asString(cd.getData)))
    }}
    // The broker list is read once per call rather than once per partition.
    val targetBrokers: IndexedSeq[BrokerIdentity] = getBrokers

    states.map(_.map { case (part, state) =>
      val partition = part.toInt
      val descJson = JsonMethods.parse(state)
      // An unparsable state logs an error and falls back to leader id 0.
      val leaderID = field[Int]("leader")(descJson).fold({ e =>
        error(s"[topic=$topic] Failed to get partitions from topic json $state")
        0
      }, identity)
      val leader = targetBrokers.find(_.id == leaderID)
      (partition, leader)
    }.toList)
  }

  /**
   * Builds each broker from the last path segment as its id and the node data as JSON, drops
   * entries that fail to parse after logging them, and sorts by id, so children "/brokers/ids/3"
   * and "/brokers/ids/1" come out as ids 1, 3.
   */
  private def getBrokers: IndexedSeq[BrokerIdentity] = {
    val data: mutable.Buffer[ChildData] = brokersPathCache.getCurrentData.asScala
    data.map {
      cd => BrokerIdentity.from(nodeFromPath(cd.getPath).toInt, asString(cd.getData))
    }.filter { v =>
      v match {
        case scalaz.Failure(nel) =>
          error(s"Failed to parse broker config $nel")
          false
        case _ => true
      }
    }.collect { case scalaz.Success(bi) => bi }.toIndexedSeq.sortBy(_.id)
  }

  /**
   * Active topics come straight from ZooKeeper, not the tree cache. Each deleted name is reported
   * by exactly one call, because the set is emptied as it is read.
   */
  def getTopics: TopicList = {
    // hand out the topics deleted since the last call and forget them
    val deleteSet: Set[String] = lock.synchronized {
      // Copying under the lock before clearing keeps a name added by the listener from being lost
      // between the copy and the clear.
      val deleteClone = deletedTopics.toIterator.toSet
      deletedTopics.clear()
      deleteClone
    }

    val activeTopics = zkClient.getAllTopicsInCluster.toIndexedSeq
    TopicList(activeTopics, deleteSet)
  }

  /**
   * Chains the topic node's (version, JSON), its cached partition children, each partition's state
   * JSON, the offsets capture and the topic config into one TopicDescription. The result is None
   * when the topic node or its partitions node is not in the tree cache.
   */
  def getTopicDescription(topic: String, interactive: Boolean): Option[TopicDescription] = {
    getTopicZookeeperData(topic).map {
      description =>
        ("%s/%s/partitions".format(TopicsZNode.path, topic), description)
    }.flatMap {
      case (partitionsPath, description) =>
        Option(topicsTreeCache.getCurrentChildren(partitionsPath)).map(
          _.asScala.toMap
        )
      .withFilter(_ != null)
      .map((description, partitionsPath, _))
    }.map {
      case (description, partitionsPath, partitions) =>
        val states = partitions.flatMap { case (part, _) =>
          val statePath = s"$partitionsPath/$part/state"
          Option(topicsTreeCache.getCurrentData(statePath)).map(cd => (part, asString(cd.getData)))
        }

        val partitionOffsets: PartitionOffsetsCapture = getTopicPartitionOffsetsNotFuture(topic, interactive)

        val topicConfig: Option[(Int, String)] = getTopicConfigString(topic)

        (description, partitions, states, partitionOffsets, topicConfig)
    }.map {
      case (description, partitions, states, partitionOffsets, topicConfig)
        if Option(partitions).isDefined && Option(states).isDefined =>
        TopicDescription(topic, description, Option(states),
          partitionOffsets, topicConfig)
    }
  }

  /**
   * Pairs the topic znode's data version with its JSON text, or None when the cache does not hold
   * the node.
   */
  def getTopicZookeeperData(topic: String): Option[(Int, String)] = {
    val topicPath = "%s/%s".format(TopicsZNode.path, topic)
    Option(topicsTreeCache.getCurrentData(topicPath)).map {
      childData => (childData.getStat.getVersion, asString(childData.getData))
    }
  }

  /**
   * Matching on "/" plus the topic keeps a short name from matching the tail of a longer one:
   * "/config/topics/orders" matches "orders" but not "ders".
   */
  private def getTopicConfigString(topic: String):  Option[(Int, String)] = {
    val data: mutable.Buffer[ChildData] = topicsConfigPathCache.getCurrentData.asScala
    val result: Option[ChildData] = data.find {
      p: ChildData => {
        p.getPath.endsWith("/" + topic)
      }
    }

    result.map {
      cd => (cd.getStat.getVersion, asString(cd.getData))
    }
  }

  /**
   * Falls back to an empty capture stamped with the current time, so callers never get null for a
   * topic with no recorded offsets.
   */
  def getTopicPartitionOffsetsNotFuture(topic:String, interactive: Boolean): PartitionOffsetsCapture = {
    var partitionOffsets = PartitionOffsetsCapture(System.currentTimeMillis, Map())
    if(kafkaTopicOffsetCaptureMap.contains(topic)) {
      partitionOffsets = kafkaTopicOffsetCaptureMap(topic)
    }
    partitionOffsets
  }

  def getBrokerList: BrokerList = {
    BrokerList(getBrokers)
  }

  /**
   * Built on first access, which start triggers; it is handed this manager's partition-leader,
   * topic-description and broker-list functions, so it reads through the same caches, and it runs
   * its work on longRunningExecutionContext.
   */
  lazy val offsetCache: OffsetCache = new OffsetCacheActive(
    () => waiter,
    curator,
    null,
    config,
    getPartitionLeaders,
    getTopicDescription,
    -1,
    -1,
    Kafka_2_4_1,
    None,
    () => getBrokerList
  )(longRunningExecutionContext)

  /**
   * Option turns a null result from fn into None.
   */
  def withTopicsTreeCache[T](fn: TreeCache => T): Option[T] = {
    Option(fn(topicsTreeCache))
  }

  /**
   * The getter is kept so stopTopicOffsetGetter can close it; the thread running it is not kept.
   */
  def startTopicOffsetGetter() = {
    info("Starting kafka managed Topic Offset Getter ...")
    kafkaTopicOffsetGetter = Option(new KafkaTopicOffsetGetter(this))
    val topicOffsetGetterThread = new Thread(kafkaTopicOffsetGetter.get, "KafkaTopicOffsetGetter")
    topicOffsetGetterThread.start()
  }

  def stopTopicOffsetGetter() = {
    kafkaTopicOffsetGetter.foreach {
      // Try swallows any exception from close so shutdown can carry on.
      kto => scala.util.Try {
        info("Stopping kafka managed Topic Offset Getter ...")
        kto.close()
      }
    }
  }

  def startKafkaConsumerGroupDetailPrinter() = {
    info("Starting kafka consumer group detail printer ...")
    kafkaConsumerGroupDetailPrinterThread = new Thread(new KafkaConsumerGroupDetailPrinter(this),
      "KafkaConsumerGroupDetailPrinter")
    kafkaConsumerGroupDetailPrinterThread.start()
  }

  /**
   * interrupt followed by join blocks the caller until the printer thread's run returns.
   */
  def stopKafkaConsumerGroupDetailPrinter() = {
    info("Stopping kafka consumer group detail printer ...")
    kafkaConsumerGroupDetailPrinterThread.interrupt()
    kafkaConsumerGroupDetailPrinterThread.join()
  }

  def startKafkaTopicDetailPrinter() = {
    info("Starting kafka topic detail printer ...")
    kafkaTopicDetailPrinterThread = new Thread(new KafkaTopicDetailPrinter(this),
      "KafkaTopicDetailPrinter")
    kafkaTopicDetailPrinterThread.start()
  }

  def stopKafkaTopicDetailPrinter() = {
    info("Stopping kafka topic detail printer ...")
    kafkaTopicDetailPrinterThread.interrupt()
    kafkaTopicDetailPrinterThread.join()
  }

  def startReassignDetailPrinter() = {
    info("Starting kafka reassign detail printer ...")
    kafkaReassignDetailPrinterThread = new Thread(new KafkaReassignDetailPrinter(this),
      "KafkaReassignDetailPrinterThread")
    kafkaReassignDetailPrinterThread.start()
  }

  def stopReassignDetailPrinter() = {
    info("Stopping kafka reassign detail printer ...")
    kafkaReassignDetailPrinterThread.interrupt()
    kafkaReassignDetailPrinterThread.join()
  }

  /**
   * Child caches use BUILD_INITIAL_CACHE, so they hold current data when their start returns, and
   * Curator posts no add events for that initial data; a reassignment or deletion already present
   * at startup therefore produces no listener event. Workers start last so they find the caches
   * and offset cache running.
   */
  def start() = {
    info("Starting topics tree cache...")
    topicsTreeCache.start()

    info("Starting topics config path cache...")
    topicsConfigPathCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE)

    info("Starting brokers path cache...")
    brokersPathCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE)

    info("Starting admin path cache...")
    adminPathCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE)

    info("Starting delete topics path cache...")
    deleteTopicsPathCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE)

    info("Adding topics tree cache listener...")
    topicsTreeCache.getListenable().addListener(topicsTreeCacheListener)

    adminPathCache.getListenable.addListener(reassignPathCacheListener)

    deleteTopicsPathCache.getListenable.addListener(deleteTopicsPathCacheListener)

    info("Starting offset cache...")
    offsetCache.start()

    startTopicOffsetGetter()

    startKafkaConsumerGroupDetailPrinter()

    startKafkaTopicDetailPrinter()

    startReassignDetailPrinter()
  }

  /**
   * Each step runs in its own Try so one failure does not skip later ones. Workers stop first,
   * then the offset cache and executor, then the caches, and curator closes last because the
   * caches run on it.
   */
  def stop(): Unit = {
    scala.util.Try {
      stopTopicOffsetGetter()
    }

    scala.util.Try {
      stopKafkaConsumerGroupDetailPrinter()
    }

    scala.util.Try {
      stopKafkaTopicDetailPrinter()
    }

    scala.util.Try {
      stopReassignDetailPrinter()
    }

    info("Stopping offset cache...")
    scala.util.Try {
      offsetCache.stop()
    }

    info("Shutting down long running executor...")
    scala.util.Try {
      // shutdown lets queued tasks finish but accepts no new ones, and returns without waiting for
      // them.
      longRunningExecutor.shutdown()
    }

    info("Removing topics tree cache listener...")
    scala.util.Try {
      topicsTreeCache.getListenable().removeListener(topicsTreeCacheListener)
    }

    info("Shutting down delete topics path cache...")
    scala.util.Try {
      deleteTopicsPathCache.close()
    }

    info("Shutting down admin path cache...")
    scala.util.Try {
      adminPathCache.close()
    }

    info("Shutting down brokers path cache...")
    scala.util.Try {
      brokersPathCache.close()
    }

    info("Shutting down topics config path cache...")
    scala.util.Try {
      topicsConfigPathCache.close()
    }

    info("Shutting down topics tree cache...")
    scala.util.Try {
      topicsTreeCache.close()
    }

    info("Closing ZooKeeper clients...")
    scala.util.Try {
      zkClient.close()
    }

    scala.util.Try {
      curator.close()
    }
  }

  def awaitTerminationOrTimeout(timeout: Long = -1): Unit = {
    // Blocks on the waiter until it reports a stop, an error or the timeout, and runs stop on
    // every exit, including an exception.
    try waiter.waitForStopOrError(timeout) finally stop()
  }
}
