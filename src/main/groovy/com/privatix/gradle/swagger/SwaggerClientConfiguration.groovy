/*
 * Holds the settings for generating a Swagger client in one project and wires them into Gradle.
 * The constructor sets defaults, creates two dependency configurations, applies the user's
 * closure, and then declares the codegen CLI, the template zip and the template libs as
 * dependencies. Generation code later asks it for the resolved jar and zip, the task that writes
 * the API docs in swaggerDocProject, and the service JSON file.
 */
package com.privatix.gradle.swagger

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration

class SwaggerClientConfiguration {
    private Project project
    private Configuration swaggerCodegenCliConfiguration
    private Configuration swaggerClientTemplateZipConfiguration

    //This is the project who's task will generate the swagger service.json file used to generate this client
    Project swaggerDocProject
    File clientTargetDir
    File swaggerConfigFile
    File clientTemplatesDir
    /**
     * Gradle dynamic versions, so the newest 0.x release is resolved unless the closure sets
     * another version.
     */
    String swaggerCodegenCliVersion = '0.+'
    String swaggerClientTemplatesVersion = '0.+'
    String targetConfiguration = 'compile'

    File serviceJsonFile

    List<String> resourcePathNames = []

    SwaggerClientConfiguration(Project project, Closure configurationClosure) {
        this.project = project
        clientTargetDir = project.file("src/main/java")
        clientTemplatesDir = new File(project.buildDir, 'swaggerClientTemplates')
        swaggerConfigFile = new File(project.projectDir, 'src/main/resources/swagger-gen-config.json')
        //Default the swagger doc project to the parent project
        swaggerDocProject = project.parent

        // Gradle's create fails if a configuration of this name already exists, so one instance
        // per project.
        swaggerCodegenCliConfiguration = project.configurations.create('swaggerCodegenCli')
        swaggerClientTemplateZipConfiguration = project.configurations.create('swaggerClientTemplatesZip')
        // With the delegate set to this object, closure calls such as `swaggerCodegenCliVersion
        // '1.2'` reach the setter methods below.
        configurationClosure.delegate = this
        configurationClosure.call()

        // Declared after the closure so that versions and targetConfiguration set there are used.
        project.dependencies {
            swaggerCodegenCli "com.privatix:swagger-codegen-cli:${swaggerCodegenCliVersion}"
            swaggerClientTemplatesZip "com.privatix:swagger-client-templates:${swaggerClientTemplatesVersion}"
            "${targetConfiguration}" "com.privatix:swagger-client-templates-libs:${swaggerClientTemplatesVersion}"
        }
    }

    File getSwaggerCodegenCliJar() {
        // Resolving here downloads the dependency, and only the first file of the configuration is
        // returned.
        return swaggerCodegenCliConfiguration.getFiles().first()
    }

    File getSwaggerClientTemplatesZipFile() {
        return swaggerClientTemplateZipConfiguration.getFiles().first()
    }

    Task resolveGenerateSwaggerDocsTask() {
        // findByName gives null for a missing task, which is turned into an error naming the
        // extension block that creates it.
        Task generateSwaggerDocsTask = swaggerDocProject.tasks.findByName(SwaggerArtifactTaskGenerator.GENERATE_REST_API_DOCS_TASK_NAME)
        if( generateSwaggerDocsTask == null ) {
            throw new GradleException("Configured swaggerDocProject (${swaggerDocProject}) declares no task with name '${SwaggerArtifactTaskGenerator.GENERATE_REST_API_DOCS_TASK_NAME}'.  " +
                    "The task is created via the rest extension (e.g. rest { generateApiDocs {} })")
        }
        return generateSwaggerDocsTask
    }

    /**
     * This getter shadows the property, so an explicit serviceJsonFile wins and otherwise the path
     * comes from the doc project's extension for resourcePathNames.
     */
    File getServiceJsonFile() {
        File serviceFile = serviceJsonFile
        if( serviceFile == null ) {
            serviceFile = resolveSwaggerDocConfiguration().getApiFile(resourcePathNames)
        }
        return serviceFile
    }

    private SwaggerDocConfiguration resolveSwaggerDocConfiguration() {
        return resolveSwaggerExtension().swaggerDocConfiguration
    }

    private SwaggerExtension resolveSwaggerExtension() {
        SwaggerExtension restExtension = swaggerDocProject.extensions.findByType(SwaggerExtension.class)
        if( restExtension == null ) {
            throw new GradleException("Configured swaggerDocProject (${swaggerDocProject}) has not applied the ${SwaggerPlugin.PLUGIN_NAME} plugin")
        }
        return restExtension
    }

    void swaggerDocProject(Project swaggerDocProject) {
        this.swaggerDocProject = swaggerDocProject
    }

    void swaggerCodegenCliVersion(String swaggerCodegenCliVersion) {
        this.swaggerCodegenCliVersion = swaggerCodegenCliVersion
    }

    void swaggerClientTemplatesVersion(String swaggerClientTemplatesVersion) {
        this.swaggerClientTemplatesVersion = swaggerClientTemplatesVersion
    }

    void clientTargetDir(String path) {
        // The path is resolved against the project directory, not the working directory.
        clientTargetDir = project.file(path)
    }

    void clientTargetDir(File clientTargetDir) {
        this.clientTargetDir = clientTargetDir
    }

    void swaggerConfigFile(File swaggerConfigFile) {
        this.swaggerConfigFile = swaggerConfigFile
    }

    void serviceJsonFile(File serviceJsonFile) {
        this.serviceJsonFile = serviceJsonFile
    }

    void resourcePathNames(String... resourcePathNames) {
        // Replaces any earlier names instead of appending.
        this.resourcePathNames = resourcePathNames as List
    }

    void clientTemplatesDir(File clientTemplatesDir) {
        this.clientTemplatesDir = clientTemplatesDir
    }
}
