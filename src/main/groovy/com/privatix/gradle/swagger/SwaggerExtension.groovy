/*
 * Gradle DSL extension that turns a build script's `generateDocs` or `generateClient` block into a
 * configuration object, asks the artifact task generator for the matching tasks, and hooks them
 * into the Java build. Docs generation runs after Swagger UI extraction and before
 * processResources. Client generation runs before compileJava, and its cleanup runs with clean.
 */
package com.privatix.gradle.swagger

import org.gradle.api.Project
import org.gradle.api.Task

class SwaggerExtension {

  static final String NAME = "swagger"

  SwaggerDocConfiguration swaggerDocConfiguration

  private Project project
  private SwaggerArtifactTaskGenerator restArtifactTaskGenerator

  SwaggerExtension(Project project) {
    this.project = project
    restArtifactTaskGenerator = new SwaggerArtifactTaskGenerator(project)
  }

  /**
   * Lets a script write `generateDocs` with no block: Groovy property access lands here and runs
   * generateDocs with an empty closure.
   */
  def getGenerateDocs() {
    return generateDocs { }
  }

  void generateDocs(Closure closure) {
    swaggerDocConfiguration = new SwaggerDocConfiguration(project, closure)

    Task generateApiDocsTask = restArtifactTaskGenerator.createGenerateSwaggerDocsTask(swaggerDocConfiguration)

    Task publishApiDocsTask = restArtifactTaskGenerator.createPublishSwaggerDocsTask(swaggerDocConfiguration)

    Task extractSwaggerUiTask = restArtifactTaskGenerator.createExtractSwaggerUiTask(swaggerDocConfiguration)

    // This ordering makes the UI extraction run before doc generation, and resource processing
    // wait for the generated docs.
    generateApiDocsTask.dependsOn(extractSwaggerUiTask)
    project.tasks.getByName("processResources").dependsOn(generateApiDocsTask)
  }

  def getGenerateClient() {
    return generateClient { }
  }

  void generateClient(Closure closure) {
    SwaggerClientConfiguration swaggerClientConfiguration = new SwaggerClientConfiguration(project, closure)

    Task generateRestClientTask = restArtifactTaskGenerator.createGenerateSwaggerClientTask(swaggerClientConfiguration)
    // Generated client sources must exist before Java compilation starts.
    project.tasks.getByName("compileJava").dependsOn(generateRestClientTask)

    Task cleanGeneratedRestClientTask = restArtifactTaskGenerator.createCleanGeneratedSwaggerClientTask(swaggerClientConfiguration)
    project.tasks.getByName("clean").dependsOn(cleanGeneratedRestClientTask)
  }
}
