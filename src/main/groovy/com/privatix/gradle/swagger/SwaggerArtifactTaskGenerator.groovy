/*
 * Registers Gradle tasks that build Swagger artifacts: a Javadoc task driven by a doclet that
 * emits Swagger docs, a zip of those docs shared as an artifact and optionally as a Maven
 * publication, a JavaExec run of a codegen CLI jar that builds a Java client from unzipped
 * templates, a delete task for the generated client, and a copy that pulls Swagger UI out of a
 * webjar. Most create methods register their task at once, so other tasks can depend on it by
 * reference, but read configuration only in afterEvaluate, once the build script has set its
 * values.
 */
package com.privatix.gradle.swagger

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.FileCopyDetails
import org.gradle.api.file.RelativePath
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.JavaExec
import org.gradle.api.tasks.bundling.Zip
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.external.javadoc.StandardJavadocDocletOptions

class SwaggerArtifactTaskGenerator {

    static final String SWAGGER_TASK_GROUP = 'Swagger'
    static final String GENERATE_REST_API_DOCS_TASK_NAME = 'generateSwaggerDocs'

    private Project project

    SwaggerArtifactTaskGenerator(Project project) {
        this.project = project
    }

    Task createGenerateSwaggerDocsTask(SwaggerDocConfiguration configuration) {
        // Created eagerly under a fixed name so other tasks and the build script can refer to it
        // before any configuration is applied.
        Javadoc generateSwaggerDocsTask = project.tasks.create(GENERATE_REST_API_DOCS_TASK_NAME, Javadoc)

        // Deferred because the configuration values are only final after the project has been
        // evaluated.
        project.afterEvaluate {
            initGenerateSwaggerDocsTask(generateSwaggerDocsTask, configuration)
        }

        generateSwaggerDocsTask
    }

    private void initGenerateSwaggerDocsTask(Javadoc task, SwaggerDocConfiguration configuration) {
        task.group = SWAGGER_TASK_GROUP
        task.description = 'Generate Swagger docs'

        task.source = configuration.source
        task.destinationDir = configuration.destinationDir

        def opts = task.options as StandardJavadocDocletOptions
        opts.doclet = configuration.doclet
        // The same files serve as classpath and docletpath, so javadoc can load the doclet class
        // and find its configuration.
        opts.classpath = configuration.docletConfigurationFiles
        opts.docletpath = configuration.docletConfigurationFiles
        opts.addStringOption('apiVersion', configuration.apiVersion)
        opts.addStringOption('docBasePath', configuration.docBasePath)
        opts.addStringOption('apiBasePath', configuration.apiBasePath)
        opts.addStringOption('stringTypePrefixes', configuration.stringTypePrefixes)
        opts.addBooleanOption('skipUiFiles', configuration.skipUiFiles)

        // Applied last so a user-supplied closure can override any setting above; Groovy truth
        // skips it when unset.
        if (configuration.javadocClosure) {
            task.configure(configuration.javadocClosure)
        }
    }

    Task createPublishSwaggerDocsTask(SwaggerDocConfiguration swaggerDocConfiguration) {
        // For an artifactId of "orders" this gives "orders-swagger", used both as the zip base
        // name and as the Maven artifactId.
        String swaggerArtifactId = "${project.artifactId}-swagger"

        // The closure runs at creation, so processResources must already exist or getByName
        // throws; only application.properties and the api-json files from its outputs go into the
        // zip.
        Task archiveSwaggerDocsTask = project.tasks.create(name: 'archiveSwaggerDocs', type: Zip) {
            def processResources = project.tasks.getByName("processResources")
            dependsOn processResources
            baseName = swaggerArtifactId
            from processResources.outputs
            include 'application.properties'
            include 'static/swagger/api-json/**'
        }

        // Adding the zip to the default configuration exposes it to any project that depends on
        // this project's default configuration.
        project.artifacts.add('default', archiveSwaggerDocsTask)

        project.afterEvaluate {
            // Checked after evaluation so the publication is added whether maven-publish was
            // applied before or after this task was created; without it the zip is only archived.
            if (project.plugins.hasPlugin('maven-publish')) {
                archiveSwaggerDocsTask.logger.info('maven-publish applied, adding publication')
                project.extensions.publishing.publications {
                    swaggerDocs(MavenPublication) {
                        artifactId swaggerArtifactId
                        artifact archiveSwaggerDocsTask
                    }
                }
            } else {
                archiveSwaggerDocsTask.logger.info('maven-publish not applied')
            }
        }

        archiveSwaggerDocsTask
    }

    Task createGenerateSwaggerClientTask(SwaggerClientConfiguration configuration) {
        JavaExec generateSwaggerClientTask = project.tasks.create('generateSwaggerClient', JavaExec) {
            group SWAGGER_TASK_GROUP
            description 'Generate swagger client jar'
        }

        Task unzipClientTemplatesTask = createUnzipSwaggerClientTemplatesTask(configuration)
        generateSwaggerClientTask.dependsOn unzipClientTemplatesTask

        project.afterEvaluate {
            // Resolved here because the configuration decides which docs task produces the JSON
            // that the client is generated from.
            generateSwaggerClientTask.dependsOn configuration.resolveGenerateSwaggerDocsTask()
            initGenerateSwaggerClientTask(generateSwaggerClientTask, configuration)
        }

        // Disabling happens at execution time; if both tasks are requested, mustRunAfter makes
        // this one run first, so the flag is already false when generateSwaggerClient would
        // execute.
        Task disableGenerateSwaggerClientTask = project.tasks.create('disableGenerateSwaggerClient') {
            group SWAGGER_TASK_GROUP
            description 'Disable swagger client generation - useful for speeding up the build when the resource or model has not changed'
            doLast {
                generateSwaggerClientTask.enabled = false
            }
        }

        generateSwaggerClientTask.mustRunAfter disableGenerateSwaggerClientTask

        generateSwaggerClientTask
    }

    private void initGenerateSwaggerClientTask(JavaExec task, SwaggerClientConfiguration configuration) {
        task.configure {
            // With '-jar' as the main class, the first argument becomes the jar to run, giving
            // "java -jar <cli jar> generate ...".
            main = '-jar'

            // Arguments are built in doFirst so the configuration values are read at execution
            // time rather than when the task is configured.
            doFirst {
                // Output goes to the project directory itself, which is why the codegen's pom.xml
                // has to be removed afterwards.
                args = [
                    configuration.swaggerCodegenCliJar,
                    'generate',
                    '-l', 'java',
                    '-o', project.projectDir,
                    '-c', configuration.swaggerConfigFile,
                    '-i', configuration.serviceJsonFile,
                    '-t', configuration.clientTemplatesDir
                ]
            }

            doLast {
                // Remove the pom.xml file from the project dir after the client generation

                new File(project.projectDir, 'pom.xml').delete()
            }
        }
    }

    private Task createUnzipSwaggerClientTemplatesTask(SwaggerClientConfiguration configuration) {
        Copy unzipSwaggerClientTemplatesTask = project.tasks.create('unzipSwaggerClientTemplates', Copy)
        project.afterEvaluate {
            initUnzipSwaggerClientTemplatesTask(unzipSwaggerClientTemplatesTask, configuration)
        }
        unzipSwaggerClientTemplatesTask
    }

    private void initUnzipSwaggerClientTemplatesTask(Copy task, SwaggerClientConfiguration configuration) {
        task.configure {
            // The zip is opened as a file tree and its entries are copied as-is into the templates
            // directory that the generate task later passes with -t.
            from project.zipTree(configuration.swaggerClientTemplatesZipFile)
            into configuration.clientTemplatesDir

            doFirst {
                // Create the templates directory before copying
                configuration.clientTemplatesDir.mkdir()
            }
        }
    }

    Task createCleanGeneratedSwaggerClientTask(SwaggerClientConfiguration configuration) {
        Delete cleanGeneratedRestClientTask = project.tasks.create('cleanGeneratedSwaggerClient', Delete)

        project.afterEvaluate {
            initCleanGeneratedSwaggerClientTask(cleanGeneratedRestClientTask, configuration)
        }

        cleanGeneratedRestClientTask
    }

    private void initCleanGeneratedSwaggerClientTask(Delete task, SwaggerClientConfiguration configuration) {
        task.configure {
            // The closure is handed to Delete and evaluated lazily, so clientTargetDir is read
            // when the task deletes, not when it is configured.
            delete {
                configuration.clientTargetDir
            }
        }
    }

    Task createExtractSwaggerUiTask(SwaggerDocConfiguration swaggerDocConfiguration) {
        // Runs at task creation, so the webjar is on the compile configuration before
        // extractSwaggerUi looks for it.
        addSwaggerUiWebjarDependency(swaggerDocConfiguration)

        return project.tasks.create('extractSwaggerUi', Copy) {
            // Wrapping the lookup in a closure defers resolving the compile configuration until
            // the copy source is needed.
            from {
                File swaggerUiJarFile = findSwaggerUiJarFile()
                project.zipTree(swaggerUiJarFile)
            }
            into "$project.buildDir/resources/main/static/swagger"
            // Excluded webjar folders would otherwise be recreated as empty directories in the
            // output.
            includeEmptyDirs = false

            eachFile { FileCopyDetails fcp ->
                remapSwaggerUiFilesToRootDir(fcp, swaggerDocConfiguration)
            }

            doLast {
                replaceIndexHtmlPetstoreUrlWithLocal()
            }
        }
    }

    private void addSwaggerUiWebjarDependency(SwaggerDocConfiguration swaggerDocConfiguration) {
        project.dependencies {
            compile "org.webjars:swagger-ui:$swaggerDocConfiguration.swaggerUiWebJarVersion"
        }
    }

    private File findSwaggerUiJarFile() {
        // Takes the first resolved file whose absolute path contains 'swagger-ui'; the regex match
        // is true when found anywhere in the path.
        File swaggerUiJarFile = project.configurations.compile.find { File jarFile ->
            jarFile.absolutePath =~ 'swagger-ui'
        }
        if (!swaggerUiJarFile) {
            throw new GradleException('Swagger UI jar file not found')
        }
        swaggerUiJarFile
    }

    private void remapSwaggerUiFilesToRootDir(FileCopyDetails fcp, SwaggerDocConfiguration swaggerDocConfiguration) {
        // A file at META-INF/resources/webjars/swagger-ui/<version>/lib/ui.js has segments 0 to 4
        // dropped, leaving lib/ui.js; the boolean marks files as opposed to directories.
        if (fcp.relativePath.pathString.startsWith("META-INF/resources/webjars/swagger-ui/$swaggerDocConfiguration.swaggerUiWebJarVersion/")) {
            // Remove META-INF/resources/webjars/swagger-ui/<version>/ from path, leaving only the files we care about
            fcp.relativePath = new RelativePath(!fcp.file.isDirectory(), fcp.relativePath.segments[5..-1] as String[])
        } else {
            // Entries outside the configured version's folder, such as the manifest, are not
            // copied at all.
            fcp.exclude()
        }
    }

    private void replaceIndexHtmlPetstoreUrlWithLocal() {
        File indexHtmlFile = new File("$project.buildDir/resources/main/static/swagger/index.html")
        // When the webjar has no index.html nothing is rewritten, and the task completes without
        // error.
        if (indexHtmlFile.exists()) {
            // The demo spec URL is swapped for the service's own JSON, served under the api-json
            // path that the archive task packs.
            def updatedContent = indexHtmlFile
                    .text
                    .replaceAll('http://petstore.swagger.io/v2/swagger.json',
                            '/admin/swagger/api-json/service.json')
            indexHtmlFile.write(updatedContent)
        }
    }
}
