package com.privatix.gradle.kafka

import com.privatix.gradle.ide.IdeExtPlugin
import com.privatix.gradle.ide.IdeaExtExtension
import com.privatix.gradle.support.CopyExt
import com.privatix.gradle.support.ExternalServiceTaskManager
import com.privatix.gradle.support.ExtractResourceTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.Exec

/**
 * Gradle plugin that runs Kafka in a Docker container for the build, waits for it to come up,
 * creates the configured topics, and wires the client security files and system properties into
 * the tasks that use the service and into the IDEA run configurations.
 */
class KafkaPlugin implements Plugin<Project> {

  static final String PLUGIN_NAME = 'kafka'

  private Project project
  /**
   * Set in apply before any helper runs; the wait and topic tasks are registered with it, and its
   * serviceDependentTasks receive the security settings.
   */
  private ExternalServiceTaskManager externalServiceTaskManager

  @Override
  void apply(Project project) {
    this.project = project

    project.apply plugin: IdeExtPlugin.PLUGIN_NAME

    KafkaExtension extension = project.extensions.create(KafkaExtension.NAME, KafkaExtension)
    // Dependent task names are passed as a closure rather than a value, so they are read when the
    // manager calls it, not when the plugin is applied.
    externalServiceTaskManager = new ExternalServiceTaskManager(project, "kafka", { extension.dependentTaskNames })

    createKafkaDockerContainer()
    // The wait task must exist before the topic task, which depends on it.
    Task waitForKafkaInitTask = createWaitForKafkaInitializationTask()
    createCreateTopicTask(waitForKafkaInitTask)
    copyProfileScriptFromCommonKafkaAndUpdateJarFile()
    setupJaasConfiguration()
  }

  /**
   * Looked up by name on each use, so it only works after apply has created the extension.
   */
  private KafkaExtension getPluginExtension() {
    return project.extensions.getByName(KafkaExtension.NAME)
  }

  private void createKafkaDockerContainer() {
    project.apply plugin: 'docker'

    // Deferred until the build script has run, so a container name or image set there is used.
    project.afterEvaluate {
      project.docker {
        container {
          name pluginExtension.dockerContainerName
          imageName pluginExtension.dockerImageName
          publish '8081:8081'
          publish '2181:2181'
          publish '9092:9092'
          publish '9096:9096'
        }
      }
    }
  }

  private Task createWaitForKafkaInitializationTask() {
    File waitForKafkaScript = new File("${project.buildDir}/kafka/wait_for_kafka.sh")

    Task extractWaitForKafkaScript = project.tasks.create(name: 'extractWaitForKafkaScript', type: ExtractResourceTask) {
      resourcePath 'kafka/wait_for_kafka.sh'
      targetFile waitForKafkaScript
      executable true
    }

    Task waitForKafkaInit = project.tasks.create(name: 'waitForKafkaInitialization', type: Exec, {
      dependsOn extractWaitForKafkaScript
      commandLine waitForKafkaScript.absolutePath
    })

    project.afterEvaluate {
      // With BUILD_NUMBER set and container name "kafka" this resolves to "refreshKafka",
      // otherwise "startKafka"; getByName fails the build if no such task exists.
      String startKafkaTaskName = ((System.getenv("BUILD_NUMBER") ? "refresh" : "start") + pluginExtension.dockerContainerName.capitalize())
      Task startKafka = project.tasks.getByName(startKafkaTaskName)
      waitForKafkaInit.dependsOn startKafka
      waitForKafkaInit.environment 'KAFKA_CONTAINER', pluginExtension.dockerContainerName
    }

    externalServiceTaskManager.addExternalServiceInitializationTask(waitForKafkaInit)

    waitForKafkaInit
  }

  private void createCreateTopicTask(Task waitForKafkaInitTask) {
    def createKafkaTopic = { String topic ->
      project.exec {
        // --if-not-exists lets reruns pass for topics that are already there.
        commandLine('docker', 'exec', pluginExtension.dockerContainerName, 'kafka-topics',
                '--create',
                '--topic', topic,
                '--partitions', pluginExtension.topicPartitions,
                '--replication-factor', pluginExtension.topicReplicationFactor,
                '--if-not-exists',
                '--zookeeper', 'localhost:2181')
      }
    }

    // The left-shift adds an execution-time action that creates topics one docker exec at a time,
    // in list order, reading the list then; an empty list makes the task do nothing.
    Task createTopicsTask = project.tasks.create(name: 'createTopics') << {
      pluginExtension.topicNames.each { String topic ->
        createKafkaTopic(topic)
      }
    }
    createTopicsTask.dependsOn(waitForKafkaInitTask)
    externalServiceTaskManager.addExternalServiceInitializationTask(createTopicsTask)
  }

  private void copyProfileScriptFromCommonKafkaAndUpdateJarFile() {
    // Extract the profile script from common-kafka and add it to the executable jar.

    Task copyProfileScript = project.tasks.create(name: 'copyProfileScript', type: CopyExt) {
      // Wrapping zipTree in a closure defers resolving the compile configuration until the copy
      // runs.
      from({ project.zipTree(getCommonKafkaArtifact(project)) }, {
        include 'security/.profile.d/*'
      })
      into project.buildDir
      flattenInto '.profile.d'
    }

    Task updateJar = project.tasks.create(name: 'updateJarWithProfileScript', type: Exec, dependsOn: copyProfileScript) {
      workingDir project.buildDir.path
      // Setting the command line in doFirst reads the jar path at execution time, after it has
      // been configured.
      doFirst {
        // Runs from buildDir, so the updated jar entry is stored under the relative path
        // .profile.d/write_security_config.sh.
        commandLine('zip', '-u', project.jar.archivePath, '.profile.d/write_security_config.sh')
      }
    }

    project.afterEvaluate {
      copyProfileScript.dependsOn project.tasks.getByName('processResources')
      // Without a bootRepackage task, updateJar is not attached and runs only when asked for
      // directly.
      project.tasks.findByName('bootRepackage')?.finalizedBy(updateJar)
    }
  }

  private static File getCommonKafkaArtifact(Project project) {
    // Takes the first compile file whose name starts with common-kafka; find returns null when
    // none matches, which becomes the exception below.
    File commonKafka = project.configurations.compile.files.find { it.name.startsWith("common-kafka") }
    if (commonKafka == null) {
      throw new RuntimeException("Failed to locate common-kafka artifact")
    }
    commonKafka
  }

  private void setupJaasConfiguration() {
    File kafkaDir = new File(project.buildDir, 'kafka')
    File kafkaClientJaasConfig = new File(kafkaDir, 'kafka_client_jaas.conf')
    File kafkaServerTruststore = new File(kafkaDir, 'kafka.server.truststore.local.jks')

    // Extract Jaas Configuration from common-kafka
    Task extractJaasConfig = project.tasks.create(name: 'extractJaasConfiguration', type: CopyExt) {
      from({ project.zipTree(getCommonKafkaArtifact(project)) }, {
        include 'security/**'
      })
      into kafkaDir
      // Flattening places every file under security/ directly in kafkaDir, which is where the jaas
      // and truststore paths above point.
      flatten()
    }

    project.afterEvaluate {
      // Each task must accept systemProperty, as Test and JavaExec tasks do, or configuring it
      // fails.
      externalServiceTaskManager.serviceDependentTasks.each { Task task ->
        task.dependsOn extractJaasConfig
        task.configure {
          systemProperty 'java.security.auth.login.config', kafkaClientJaasConfig.absolutePath
          systemProperty 'kafka.sslTruststoreLocation', kafkaServerTruststore.absolutePath
          systemProperty 'kafka.sslTruststorePassword', pluginExtension.sslTrustStorePassword
        }
      }
    }

    // The plugin id is applied in apply, so this holds on that path; only idea tasks that already
    // exist at this point get the dependency.
    if (project.pluginManager.hasPlugin(IdeExtPlugin.PLUGIN_NAME)) {
      // Ensure that IDEA tasks have the extracted Jaas configuration as a dependency
      project.tasks.findAll { Task task -> task.name.startsWith("idea") }.each { Task task ->
        task.dependsOn extractJaasConfig
      }

      // Add the Kafka security settings as VM parameters of the IDEA test and application configurations
      IdeaExtExtension ideaExtExtension = IdeaExtExtension.getInstance(project)
      // The password entry is a closure, unlike the two path strings, so the password is not read
      // while the plugin is being applied.
      [
              "java.security.auth.login.config=${kafkaClientJaasConfig.absolutePath}",
              "kafka.sslTruststoreLocation=${kafkaServerTruststore.absolutePath}",
              { "kafka.sslTruststorePassword=${pluginExtension.sslTrustStorePassword}" }
      ].each { vmParameter ->
        ideaExtExtension.testConfigurationVmParameter vmParameter
        // Every parameter is added to both the test and the application configurations.
        ideaExtExtension.applicationConfigurationVmParameter vmParameter
      }
    }
  }

}
