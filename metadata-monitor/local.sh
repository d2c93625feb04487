#!/usr/bin/env bash
# Runs one of these on 127.0.0.1 only, from the monitor's own Maven dependencies:
#   zookeeper  ZooKeeper 3.5.7 on port 2181
#   broker     a single Kafka 2.4.1 broker on port 9092
#   monitor    the metadata monitor with the shipped settings
# Build first with `mvn -B verify` at the root. Data goes under metadata-monitor/target/local.
set -euo pipefail
cd "$(dirname "$0")"
cp="target/classes:$(cat target/classpath.txt)"
mkdir -p target/local
case "${1:-}" in
  zookeeper)
    cat > target/local/zookeeper.properties <<EOF
dataDir=$PWD/target/local/zookeeper
clientPort=2181
clientPortAddress=127.0.0.1
admin.enableServer=false
EOF
    exec java -cp "$cp" org.apache.zookeeper.server.ZooKeeperServerMain target/local/zookeeper.properties ;;
  broker)
    cat > target/local/server.properties <<EOF
broker.id=0
listeners=PLAINTEXT://127.0.0.1:9092
log.dirs=$PWD/target/local/kafka-logs
zookeeper.connect=127.0.0.1:2181
zookeeper.connection.timeout.ms=30000
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
EOF
    exec java -cp "$cp" kafka.Kafka target/local/server.properties ;;
  monitor)
    exec java -cp "$cp" org.apache.kafka.monitor.metadata.EmrKafkaMetadataMain src/main/resources/kafka-metadata-monitor.properties ;;
  *)
    echo "Usage: $0 zookeeper|broker|monitor" >&2
    exit 1 ;;
esac
