/*
 * Runs Debian's Gradle 4.4.1 on small projects that apply kafka or hadoop from the freshly
 * compiled plugin classes, with the docker stand-in first on PATH.
 */
package com.privatix.gradle

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.privatix.gradle.GradleBuilds.*

class ExternalServicePluginsTest {
  // Each test gets a fresh root folder, deleted afterwards, so builds never share files or docker
  // records.
  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  // The escaped dollars stay literal in this Groovy string, so Gradle evaluates them. The task
  // prints what the service plugins wired into integrationTest: its task dependencies and its
  // system properties.
  private static final String PRINT_INTEGRATION_TEST = """
      task printIntegrationTest { doLast {
        println "dependsOn=\${integrationTest.taskDependencies.getDependencies(integrationTest)*.name}"
        println "properties=\${integrationTest.systemProperties}"
      } }
  """

  private File serviceProject(String plugin, String script) {
    File dir = project(folder.root, """
      ext.artifactId = 'svc'
      apply plugin: 'java'
      apply plugin: 'integration-test'
      apply plugin: 'ide-ext'
      apply plugin: '${plugin}'
      ${script}
      ${PRINT_INTEGRATION_TEST}
    """)
    // Writes one integration test source, so the project has something under src/integrationTest.
    file(dir, 'src/integrationTest/java/GreetingIntegrationTest.java', 'public class GreetingIntegrationTest { }')
    dir
  }

  @Test
  void kafkaStartsContainerCreatesTopicsAndWiresSecurity() {
    File dir = serviceProject('kafka', """
      dependencies { compile 'com.privatix:common-kafka:1.0.0' }
      kafka { topic 'greetings'; topic 'farewells' }
    """)

    // runGradle passes -q and merges stderr into the output, so the output is mostly what
    // printIntegrationTest prints.
    String output = gradle(dir, 'createTopics', 'ideaWorkspace', 'printIntegrationTest')

    // The docker command found first on PATH records under DOCKER_STUB_HOME, per container, what
    // it was asked to do. Here the topics appear in the order of the kafka block.
    assert new File(dir, '.docker-stub/kafka/topics').readLines() == ['greetings', 'farewells']
    assert new File(dir, 'build/kafka/kafka_client_jaas.conf').exists()
    assert new File(dir, 'build/kafka/kafka.server.truststore.local.jks').exists()
    String jaas = new File(dir, 'build/kafka/kafka_client_jaas.conf').absolutePath
    // The first check needs createTopics among integrationTest's dependencies. The second only
    // needs the task name somewhere in the output.
    assert output =~ /dependsOn=.*createTopics/ && output.contains('extractJaasConfiguration')
    assert output.contains("java.security.auth.login.config:${jaas}")
    // ideaWorkspace writes the workspace as <root project name>.iws. ide-ext puts each parameter
    // there as -Dkey=value.
    String workspace = new File(dir, 'svc.iws').text
    assert workspace.contains("-Djava.security.auth.login.config=${jaas}")
    assert workspace.contains('-Dkafka.sslTruststorePassword=Password0')
  }

  @Test
  void kafkaCreatesAnAssignedTopicListInTheConfiguredContainer() {
    // A custom container name and an assigned topicNames list replace the defaults, so the record
    // moves from kafka to broker.
    File dir = serviceProject('kafka', "kafka { dockerContainerName = 'broker'; topicNames = ['greetings'] }")

    gradle(dir, 'createTopics')

    assert new File(dir, '.docker-stub/broker/topics').readLines() == ['greetings']
  }

  @Test
  void hadoopStartsContainerWithPortsAndVolumesForDependentTasks() {
    // The script is empty, so only the hadoop plugin's defaults are exercised.
    File dir = serviceProject('hadoop', '')

    String output = gradle(dir, 'startHadoopPig', 'ideaWorkspace', 'printIntegrationTest')

    File container = new File(dir, '.docker-stub/hadoop-pig')
    assert new File(container, 'image').text.trim() == 'quay.io/example-org/hadoop-pig'
    // containsAll allows more published ports. Host port 9088 maps container port 8088.
    assert new File(container, 'ports').readLines().containsAll(['50070:50070', '9088:8088'])
    String input = new File(dir, 'build/hadoop/input').absolutePath
    // toString is needed because a GString never equals a String in List.contains.
    assert new File(container, 'volumes').readLines().contains("${input}:/mnt/input".toString())
    assert output =~ /dependsOn=.*startHadoopPig/
    assert output.contains("hadoop.dir.input:${input}")
    assert new File(dir, 'svc.iws').text.contains("-Dhadoop.dir.input=${input}")
  }
}
