/*
 * Starts a loopback ZooKeeper and broker, fills them with the topic orders and the groups skipped
 * and readers, then starts one MetadataManager whose metadata logger appends each rendered event
 * to the events list. Tests poll that list through awaitEvent, which decodes each line into its
 * kind and its JSON. Tests that start a manager of their own count the threads named Kafka* or
 * pool-* beforehand and spin until the count returns, so no thread outlives its test. stopCluster
 * stops the shared manager, consumer, broker and ZooKeeper after all tests.
 */
package org.apache.kafka.monitor.metadata

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.Duration
import java.util.{Base64, Collections, Properties}
import java.util.concurrent.CopyOnWriteArrayList

import kafka.admin.RackAwareMode
import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.RetryOneTime
import org.apache.kafka.clients.consumer.{KafkaConsumer, OffsetAndMetadata}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.{KafkaException, TopicPartition}
import org.apache.kafka.common.network.ListenerName
import org.apache.kafka.common.utils.Exit
import org.apache.log4j.{AppenderSkeleton, Logger}
import org.apache.log4j.spi.LoggingEvent
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._

/**
 * Runs the monitor against one ZooKeeper and one Kafka 2.4.1 broker on 127.0.0.1, shared by the
 * class, and reads the events that its metadata logger receives.
 */
class MetadataManagerTest {
  import MetadataManagerTest._

  @Test
  def topicUpdateCarriesDistributionAndLogEndOffsetThenHeartbeat(): Unit = {
    // The predicate needs log end offset 3, the number of records sent in startCluster, so the
    // matched update carries the topic's offsets.
    val update = awaitEvent("TopicInfo") { j =>
      j \ "topic.name" == JString("orders") && j \ "data.type" == JString("UPDATE") &&
        (j \ "distribution").children.exists(_ \ "log.end.offset" == JInt(3))
    }
    // orders has one partition, so head is partition 0; with broker 0 as the only broker, it is
    // the leader, the only replica and the only ISR member, hence preferred and not
    // under-replicated.
    val partition = (update \ "distribution").children.head
    assertEquals(JInt(0), partition \ "partition")
    assertEquals(JInt(0), partition \ "leader")
    assertEquals(JArray(List(JInt(0))), partition \ "replicas")
    assertEquals(JArray(List(JInt(0))), partition \ "isr")
    assertEquals(JBool(true), partition \ "preferred.leader")
    assertEquals(JBool(false), partition \ "under.replicated")
    awaitEvent("TopicInfo")(j => j \ "topic.name" == JString("orders") && j \ "data.type" == JString("HEARTBEAT"))
  }

  @Test
  def deletedTopicIsReported(): Unit = {
    mdm.adminZkClient.createTopic("doomed", 1, 1, new Properties, RackAwareMode.Disabled)
    // Waiting for the first report makes sure the monitor has listed the topic before it is
    // deleted.
    awaitEvent("TopicInfo")(j => j \ "topic.name" == JString("doomed"))
    mdm.adminZkClient.deleteTopic("doomed")
    awaitEvent("TopicInfo")(j => j \ "topic.name" == JString("doomed") && j \ "topic.deleted" == JBool(true))
  }

  @Test
  def consumerGroupOffsetsLagAndOwnerAreReportedAndExcludedGroupIsNot(): Unit = {
    val event = awaitEvent("ConsumerGroupInfo") { j =>
      j \ "consumer.group" == JString("readers") && j \ "data.type" == JString("UPDATE")
    }
    val topic = (event \ "topic.desc").children.head
    assertEquals(JString("orders"), topic \ "topic")
    val row = (topic \ "consume.desc").children.head
    // orders holds 3 records and readers committed offset 2, so the lag is 3 - 2 = 1.
    assertEquals(JInt(3), row \ "log.end.offset")
    assertEquals(JInt(0), row \ "partition")
    assertEquals(JInt(2), row \ "consume.offset")
    assertEquals(JInt(1), row \ "lag")
    // The owner is a member id, which the broker builds from the client id reader-1, a dash and a
    // unique suffix.
    assertTrue((row \ "consumer.instance.owner").values.toString.startsWith("reader-1-"))
    // skipped committed offset 1 but is the group name that newManager passes in its ClientConfig,
    // so no ConsumerGroupInfo event may name it.
    assertFalse(events.asScala.exists(e => e.contains("##ConsumerGroupInfo##") && decode(e)._2 \ "consumer.group" == JString("skipped")))
    // One pass per output interval, as for the topics.
    val (groupPasses, topicPasses) = (passes("readers"), passes("orders"))
    Thread.sleep(5000)
    // Over the 5 s wait, readers must gain at least as many events as orders, less a slack of 2
    // for passes under way when either count is taken.
    assertTrue(passes("readers") - groupPasses >= passes("orders") - topicPasses - 2)
  }

  @Test
  def reassignmentStartsUpdatesAndEnds(): Unit = {
    mdm.adminZkClient.createTopic("moving", 1, 1, new Properties, RackAwareMode.Disabled)
    awaitEvent("TopicInfo")(j => j \ "topic.name" == JString("moving"))
    val throttle = new Properties
    throttle.put("leader.replication.throttled.rate", "1000")
    // The throttle of 1000 set on broker 0 must come back as the string "1000" in the UPDATE
    // event.
    mdm.adminZkClient.changeBrokerConfig(Seq(0), throttle)
    // Broker 1 does not exist, so the reassignment stays until the node is deleted.
    mdm.zkClient.createPartitionReassignment(Map(new TopicPartition("moving", 0) -> Seq(0, 1)))
    awaitEvent("ReassignInfo")(j => j \ "data.type" == JString("START"))
    val update = awaitEvent("ReassignInfo")(j => j \ "data.type" == JString("UPDATE"))
    // moving-0 is the only partition in the reassignment and cannot finish, so exactly one
    // remains.
    assertEquals(JInt(1), update \ "remain.partitions")
    assertEquals(JString("1000"), update \ "throttle")
    assertEquals(JString("moving"), (update \ "details").children.head \ "topic")
    // Deleting the reassignment node ends the reassignment, and the monitor must then emit END.
    mdm.zkClient.deletePath(mdm.REASSIGN_PARTITIONS_PATH)
    awaitEvent("ReassignInfo")(j => j \ "data.type" == JString("END"))
  }

  @Test
  def mainWithoutArgumentExitsWithUsage(): Unit = {
    // The exit procedure throws instead of ending the JVM, carrying the code, so the test can
    // check it; the finally block restores the default.
    Exit.setExitProcedure((code, _) => throw new IllegalStateException(s"exit $code"))
    try {
      EmrKafkaMetadataMain.main(Array())
      fail("main went on without its properties file")
    } catch {
      case e: IllegalStateException => assertEquals("exit 1", e.getMessage)
    } finally Exit.resetExitProcedure()
  }

  @Test(timeout = 60000)
  def awaitTerminationStopsAfterTimeout(): Unit = {
    // Threads counted before start, so the test can wait until this manager's threads have ended.
    val before = workers
    val second = newManager(zkConnect)
    second.start()
    assertTrue(workers > before)
    val started = System.currentTimeMillis
    // Nothing stops this manager, so the call returns only once the full 1500 ms have passed.
    second.awaitTerminationOrTimeout(1500)
    assertTrue(System.currentTimeMillis - started >= 1500)
    // The printers are joined and the executor shut down by stop(); the offset getter ends after
    // its current sleep.
    while (workers != before) Thread.sleep(100)
  }

  /**
   * The timeout bounds the final loop, which spins until the thread count is back to its starting
   * value.
   */
  @Test(timeout = 60000)
  def stopEndsThePrintersWhileZooKeeperIsAway(): Unit = {
    val before = workers
    val dir = Files.createTempDirectory("monitor-away").toFile
    // A second ZooKeeper on its own temporary directory and a free port, so it can be shut down
    // without touching the shared one.
    val away = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10)
    away.startup(new ZooKeeperServer(dir, dir, 500))
    val manager = newManager("127.0.0.1:" + away.getLocalPort)
    manager.start()
    // From here the manager has no ZooKeeper to reach.
    away.shutdown()
    // The topic printer's next pass waits in a ZooKeeper call, where stop() interrupts it.
    Thread.sleep(1500)
    // stop() must still end every thread this manager started, even with ZooKeeper gone.
    manager.stop()
    while (workers != before) Thread.sleep(100)
  }

  @Test(timeout = 60000)
  def brokerThatFailsToParseIsSkippedAndTheOffsetCacheErrorStopsTheMonitor(): Unit = {
    val before = workers
    val curator = CuratorFrameworkFactory.newClient(zkConnect, new RetryOneTime(100))
    curator.start()
    // Under /broken the monitor finds the topic config and topic deletion paths, and one broker,
    // id 7, whose registration is not JSON.
    Seq("/broken/config/topics", "/broken/admin/delete_topics").foreach(curator.create().creatingParentsIfNeeded().forPath(_))
    curator.create().creatingParentsIfNeeded().forPath("/broken/brokers/ids/7", "{not json".getBytes(StandardCharsets.UTF_8))
    curator.close()
    // Appending /broken to the connect string makes it this manager's ZooKeeper root.
    val broken = newManager(zkConnect + "/broken")
    broken.start()
    // With its only broker skipped, the offset cache's consumer has nothing to connect to.
    assertTrue(broken.getBrokerList.list.isEmpty)
    try {
      // Without a timeout the call waits until the monitor ends, so it must rethrow the error the
      // offset cache reported; an empty broker list gives the consumer an empty bootstrap.servers,
      // and construction fails.
      broken.awaitTerminationOrTimeout()
      fail("the offset cache's error was not reported")
    } catch {
      case e: KafkaException => assertEquals("Failed to construct kafka consumer", e.getMessage)
    }
    while (workers != before) Thread.sleep(100)
  }
}

object MetadataManagerTest {
  private var zookeeper: ServerCnxnFactory = _
  private var broker: KafkaServer = _
  private var bootstrap: String = _
  private var reader: KafkaConsumer[String, String] = _
  private var mdm: MetadataManager = _
  /**
   * Written by the monitor's threads while tests iterate it; a copy-on-write list lets both happen
   * without locking.
   */
  private val events = new CopyOnWriteArrayList[String]

  private def zkConnect = "127.0.0.1:" + zookeeper.getLocalPort

  // The monitor's own threads and its executor's.
  private def workers = Thread.getAllStackTraces.keySet.asScala.count(_.getName.matches("Kafka.*|pool-.*"))

  /**
   * Counts events of any kind whose topic or consumer group is name.
   */
  private def passes(name: String) =
    events.asScala.map(decode).count(e => e._2 \ "topic.name" == JString(name) || e._2 \ "consumer.group" == JString(name))

  /**
   * The connect string is retried 3 times, with back-off from 100 ms up to 1000 ms;
   * KafkaVersion("2.4.1") gives Kafka_2_4_1, and PLAINTEXT picks the broker port that the offset
   * cache's consumer connects to.
   */
  private def newManager(connect: String) = new MetadataManager(CuratorConfig(connect, 3, 100, 1000),
    ClusterConfig("test", true, KafkaVersion("2.4.1"), false, None, None, false, true, true, false, true, false, SecurityProtocol("PLAINTEXT")),
    ClientConfig(Some(new Properties), 1, "skipped", 500))

  /**
   * Both serializers and deserializers are set, so one set serves the producer and the consumers;
   * extra pairs such as group.id are added last.
   */
  private def clientProps(extra: (String, String)*): Properties = {
    val props = new Properties
    props.put("bootstrap.servers", bootstrap)
    props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
    props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer")
    extra.foreach { case (k, v) => props.put(k, v) }
    props
  }

  private def decode(line: String): (String, JValue) = {
    // Splitting on ## puts the event kind in the fifth field and its Base64 UTF-8 JSON in the
    // sixth; a line with fewer fields throws.
    val fields = line.split("##")
    (fields(4), parse(new String(Base64.getDecoder.decode(fields(5)), StandardCharsets.UTF_8)))
  }

  /** The first event of the kind that matches, waiting up to a minute for it. */
  private def awaitEvent(kind: String)(matches: JValue => Boolean): JValue = {
    val deadline = System.currentTimeMillis + 60000
    while (System.currentTimeMillis < deadline) {
      // Every try decodes the whole list, so an event logged before the call still matches; the
      // return inside foreach leaves awaitEvent at once.
      events.asScala.map(decode).find(e => e._1 == kind && matches(e._2)).foreach(e => return e._2)
      Thread.sleep(200)
    }
    // After 60 s without a match, the test fails here.
    throw new AssertionError(s"No matching $kind event")
  }

  @BeforeClass
  def startCluster(): Unit = {
    val dir = Files.createTempDirectory("monitor-test").toFile
    // Port 0 lets the system choose free ports; zkConnect and bootstrap read back the bound ones.
    zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100)
    zookeeper.startup(new ZooKeeperServer(dir, dir, 500))
    val props = new Properties
    props.put("broker.id", "0")
    props.put("listeners", "PLAINTEXT://127.0.0.1:0")
    props.put("log.dirs", dir.getPath + "/kafka")
    props.put("zookeeper.connect", zkConnect)
    // One broker can hold only one replica, and one partition keeps the offsets topic small for
    // the offset cache's reader.
    props.put("offsets.topic.replication.factor", "1")
    props.put("offsets.topic.num.partitions", "1")
    // Lets the readers group finish joining without the initial rebalance delay.
    props.put("group.initial.rebalance.delay.ms", "0")
    // With controlled shutdown off, broker.shutdown() in stopCluster does not wait on a controlled
    // shutdown first.
    props.put("controlled.shutdown.enable", "false")
    broker = new KafkaServer(KafkaConfig.fromProps(props))
    broker.startup()
    // The listener was bound to port 0, so the real port is read from the broker.
    bootstrap = "127.0.0.1:" + broker.boundPort(ListenerName.normalised("PLAINTEXT"))

    val metadataLogger = Logger.getLogger("org.apache.kafka.monitor.metadata.MetadataManager.logger")
    // Additivity is off, so events go only to this appender and not to the root logger's
    // appenders.
    metadataLogger.setAdditivity(false)
    metadataLogger.addAppender(new AppenderSkeleton {
      override def append(event: LoggingEvent): Unit = events.add(event.getRenderedMessage)
      override def close(): Unit = {}
      override def requiresLayout(): Boolean = false
    })
    // Built first so its admin client can create orders; started only at the end, once the topic,
    // records and groups exist.
    mdm = newManager(zkConnect)
    mdm.adminZkClient.createTopic("orders", 1, 1, new Properties, RackAwareMode.Disabled)
    // Each send waits on get(), so all three records are written, giving log end offset 3, before
    // any group commits.
    val producer = new KafkaProducer[String, String](clientProps())
    (1 to 3).foreach(i => producer.send(new ProducerRecord("orders", s"k$i", s"v$i")).get())
    producer.close()

    val orders = new TopicPartition("orders", 0)
    // skipped never subscribes and only commits offset 1 for orders-0, so the group has an offset
    // but no members.
    val skipped = new KafkaConsumer[String, String](clientProps("group.id" -> "skipped"))
    skipped.commitSync(Collections.singletonMap(orders, new OffsetAndMetadata(1)))
    skipped.close()
    reader = new KafkaConsumer[String, String](clientProps("group.id" -> "readers", "client.id" -> "reader-1"))
    reader.subscribe(Collections.singletonList("orders"))
    // Polls until the join completes and orders-0 is assigned, so readers has a member that owns
    // it.
    while (reader.assignment.isEmpty) reader.poll(Duration.ofMillis(100))
    // Commits 2 of the 3 records, which gives the lag of 1 that the consumer group test checks.
    reader.commitSync(Collections.singletonMap(orders, new OffsetAndMetadata(2)))
    mdm.start()
  }

  @AfterClass
  def stopCluster(): Unit = {
    // Stops the monitor first, then the consumer, the broker and finally the ZooKeeper they all
    // use.
    mdm.stop()
    reader.close()
    broker.shutdown()
    zookeeper.shutdown()
  }
}
