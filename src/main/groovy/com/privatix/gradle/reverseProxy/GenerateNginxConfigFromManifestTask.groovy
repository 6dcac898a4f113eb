/*
 * Generates nginx config from a YAML manifest of service names, for the environment set by env.
 * Each service name is mapped to an artifact through the bundled service-descriptor.yml bindings,
 * falling back to the name itself. For each distinct artifact, the task resolves its swagger
 * dependency through a dedicated configuration and hands it to a builder, whose result is rendered
 * as either a standard or a local-proxy config.
 */
package com.privatix.gradle.reverseProxy

import org.gradle.api.tasks.TaskAction
import org.yaml.snakeyaml.Yaml

class GenerateNginxConfigFromManifestTask extends NginxConfigGeneratorBaseTask {

  File manifest
  def manifest(File manifest) {
    this.manifest = manifest
  }

  String env

  /**
   * Every service name gets the same environment, so all routes share it.
   */
  @Override
  String environmentForServiceName(String serviceName) {
    return env
  }

  @Override
  String environmentForLoginService() {
    return env
  }

  def env(String env) {
    this.env = env
  }

  boolean isLocalProxy = false
  def isLocalProxy(boolean isLocalProxy) {
    this.isLocalProxy = isLocalProxy
  }

  Map parseServiceDescriptors(Object manifestContent) {

    def serviceDescriptor = null
    getClass().getClassLoader().getResource("service-descriptor.yml").withInputStream {
      serviceDescriptor = new Yaml().load(it)
    }
    Map namesToArtifacts = [:]

    // Later bindings with a duplicate name overwrite earlier ones.
    serviceDescriptor["service-bindings"].each {
      namesToArtifacts.put(it["name"], it["artifactId"])
    }

    // services without a binding map to an artifact of the same name
    for (String serviceName : manifestContent["services"]) {
      if (namesToArtifacts[serviceName] == null) {
        namesToArtifacts[serviceName] = serviceName
      }
    }

    return namesToArtifacts
  }

  @TaskAction
  def generateNginxConf() {
    def validEnvs = ["token", "dev-apps", "local", "docker", "ansible", "local-ui", "sandbox"]
    if (!(env in validEnvs)) {
      throw new RuntimeException("unknown environment token ${env}".toString())
    }

    def manifestContent = new Yaml().load(manifest.text)

    Map serviceMap = parseServiceDescriptors(manifestContent)

    // Map keys deduplicate artifacts: services a and b both bound to artifact x produce one key x,
    // so only one dependency is added.
    Map uniqueArtifacts = [:]
    manifestContent["services"].each {
      uniqueArtifacts.put(serviceMap[it], 1)
    }

    def reverseProxyConfigBuilder = new ReverseProxyConfigBuilder(project)

    uniqueArtifacts.keySet().each {
      def config = project.configurations.create("gNCFMT#${new Random().nextInt()}")
      // '+' picks the latest version, and non-transitive resolution keeps only the swagger
      // artifact itself.
      project.getDependencies().add(config.name, "com.privatix:${it}-swagger:+") {
        transitive = false
      }
      reverseProxyConfigBuilder.addServiceConfig(config, it)
    }

    if (!isLocalProxy) {
      return generateNginxConfigFromBuilderMap(reverseProxyConfigBuilder.build())
    } else {
      return generateNginxConfigForLocalProxyFromBuilderMap(reverseProxyConfigBuilder.build())
    }

  }

}
