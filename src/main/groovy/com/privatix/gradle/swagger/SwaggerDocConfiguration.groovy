/*
 * Holds the settings for producing Swagger API JSON with a Javadoc doclet, and finds or writes the
 * API listing file a caller asks for. The constructor first sets defaults from the project and
 * creates a doclet configuration that extends compile. It then runs the caller's closure against
 * this object, so its calls override the fields. Only after that does it add the doclet
 * dependencies. getApiFile resolves files under destinationDir; its combined case reads
 * service.json, which must already exist there.
 */
package com.privatix.gradle.swagger

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration

class SwaggerDocConfiguration {

  String swaggerDocletVersion = '1.1.2'

  String jaxRsVersion = '2.0'

  String doclet = 'com.carma.swagger.doclet.ServiceDoclet'

  String apiVersion = '1'

  String swaggerUiWebJarVersion = '2.1.4'

  String docBasePath = '/admin/swagger/api-json'

  String apiBasePath = '/'

  String stringTypePrefixes = 'java.net.URI'

  Boolean skipUiFiles = true

  File destinationDir

  Object source

  Closure javadocClosure

  private Configuration docletConfiguration

  SwaggerDocConfiguration(Project project, Closure configurationClosure) {
    source = project.sourceSets.main.allJava
    destinationDir = new File(project.buildDir, 'resources/main/static/swagger/api-json')
    docletConfiguration = project.configurations.create('docletConfig') { extendsFrom(project.configurations.compile) }

    // Delegating to this lets bare calls in the closure, such as apiVersion '2', reach the setter
    // methods below.
    configurationClosure.delegate = this
    configurationClosure.call()

    // This runs after the closure so the interpolated versions include overrides; for example,
    // swaggerDocletVersion '1.2.0' yields swagger-doclet:1.2.0.
    project.dependencies {
        docletConfig "com.carma:swagger-doclet:${swaggerDocletVersion}"
        docletConfig "javax.ws.rs:javax.ws.rs-api:${jaxRsVersion}"
    }
  }

  /**
   * Zero names gives service.json and one name gives users.json for 'users'; two or more names
   * write a new combined file.
   */
  File getApiFile(List<String> resourceNames) {
    if (resourceNames.size() == 0) {
      new File(destinationDir, 'service.json')
    } else if (resourceNames.size() == 1) {
      new File(destinationDir, "${resourceNames.first()}.json")
    } else {
      createCombinedApiFile(resourceNames)
    }
  }

  private File createCombinedApiFile(List<String> resourceNames) {
    // For example, ['users','groups'] writes users_groups.json listing /users.{format} and
    // /groups.{format}.
    File combinedFile = new File(destinationDir, "${resourceNames.join('_')}.json")

    String resourcePaths = resourceNames.collect {
      String resource -> "{ \"path\" : \"/${resource}.{format}\" } "
    }.join(', ')

    combinedFile.write(
        """{
  "swaggerVersion" : "${getSwaggerVersionFromSwaggerDocFile()}",
  "apiVersion" : "${apiVersion}",
  "basePath" : "${docBasePath}",
  "apis" : [ ${resourcePaths} ]
}"""
    )
    combinedFile
  }

  private String getSwaggerVersionFromSwaggerDocFile() {
    File serviceFile = new File(destinationDir, 'service.json')
    // The (?sm) flags let .* span lines so matches() can cover the whole file; the greedy leading
    // .* makes group 1 the last swaggerVersion value.
    def matcher = (serviceFile.text =~ /(?sm).*"swaggerVersion"\s*:\s*"(\S+)".*/)

    if (matcher.matches() == false) {
      throw new RuntimeException("Failed to resolve swaggerVersion from file=${serviceFile.absolutePath}, content=${serviceFile.text}")
    }

    matcher.group(1)
  }

  List getDocletConfigurationFiles() {
    // Reading files resolves the configuration, fetching the doclet dependencies if needed.
    return docletConfiguration.files as List
  }

  void javadoc(Closure javadocClosure) {
    this.javadocClosure = javadocClosure
  }

  void swaggerDocletVersion(String swaggerVersion){
    this.swaggerDocletVersion = swaggerVersion
  }
  void jaxRsVersion(String jaxRsVersion){
    this.jaxRsVersion = jaxRsVersion
  }
  void doclet(String doclet){
    this.doclet = doclet
  }
  void apiVersion(String apiVersion){
    this.apiVersion = apiVersion
  }
  void swaggerUiWebJarVersion(String swaggerUiWebJarVersion){
    this.swaggerUiWebJarVersion = swaggerUiWebJarVersion
  }
  void docBasePath(String docBasePath){
    this.docBasePath = docBasePath
  }
  void apiBasePath(String apiBasePath){
    this.apiBasePath = apiBasePath
  }
  /**
   * The varargs form joins with commas, so ('a.B','c.D') gives 'a.B,c.D'.
   */
  void stringTypePrefixes(String ... stringTypePrefixes){
    this.stringTypePrefixes = stringTypePrefixes.join(',')
  }
  void stringTypePrefixes(String stringTypePrefixes){
    this.stringTypePrefixes = stringTypePrefixes
  }
  void skipUiFiles(String skipUiFiles){
    this.skipUiFiles = Boolean.valueOf(skipUiFiles)
  }
}
