/*
 * Holds defaults for running a Kafka Docker container and creating its topics; topic names are
 * collected through repeated topic calls.
 */
package com.privatix.gradle.kafka

class KafkaExtension {
  static final String NAME = 'kafka'

  String dockerImageName = 'quay.io/privatix/kafka-cluster'
  String dockerContainerName = 'kafka'
  String topicPartitions = '3'
  String topicReplicationFactor = '1'
  String sslTrustStorePassword = 'Password0'

  List<String> dependentTaskNames = ['bootRun', 'componentTest', 'integrationTest']
  List<String> topicNames = []

  /**
   * Appends the name as given, with no duplicate or null check, so repeating a name lists it
   * twice.
   */
  void topic(String topic) {
    topicNames << topic
  }
}
