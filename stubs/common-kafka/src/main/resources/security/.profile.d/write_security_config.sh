#!/bin/sh
# Stand-in for common-kafka's start-up script: writes the Kafka client's JAAS configuration
# from KAFKA_USERNAME / KAFKA_PASSWORD into $HOME/kafka and points the JVM at it.
KAFKA_CONFIG_DIR="${HOME}/kafka"
mkdir -p "${KAFKA_CONFIG_DIR}"
cat > "${KAFKA_CONFIG_DIR}/kafka_client_jaas.conf" <<JAAS
KafkaClient {
  org.apache.kafka.common.security.plain.PlainLoginModule required
  username="${KAFKA_USERNAME:-client}"
  password="${KAFKA_PASSWORD:-client-secret}";
};
JAAS
export JAVA_OPTS="${JAVA_OPTS} -Djava.security.auth.login.config=${KAFKA_CONFIG_DIR}/kafka_client_jaas.conf"
