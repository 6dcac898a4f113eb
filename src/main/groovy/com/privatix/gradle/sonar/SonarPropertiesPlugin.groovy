/*
 * Registers, on the root project only, an extension holding candidate source, test, binary and
 * report paths, and a task that writes a SonarQube Scanner properties file into the root
 * directory. When the task runs, a map is filled in four passes: project identity, sources, tests
 * and coverage reports. Every value is then converted to a string and stored as a Java properties
 * file. Each candidate directory or report path is kept only if it exists under the root directory
 * at execution time. Every populate step reads the extension, so it must already exist when the
 * task runs.
 */
package com.privatix.gradle.sonar

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Plugin used to generate sonar properties for a project. Only applicable
 * on the root project.
 */
class SonarPropertiesPlugin implements Plugin<Project> {
    static final String PLUGIN_NAME = "sonar-properties"

    private Project project

    @Override
    void apply(Project project) {
        this.project = project

        // Subprojects get neither the extension nor the task, so applying the plugin to them does
        // nothing.
        if (project == project.rootProject) {
            addPluginExtension()
            addPropertiesGenerationTask()
        }
    }

    private void addPropertiesGenerationTask() {
        // The leftShift operator adds the closure as a task action, so properties are computed
        // when the task executes, after build scripts have configured the extension.
        project.task(group: 'Verification',
                description: 'Generates properties file used to configure the SonarQube Scanner plugin in Jenkins.',
                'generateSonarPropertiesFile') << {
            generateSonarProperties()
        }
    }

    private void addPluginExtension() {
        project.extensions.create(SonarPropertiesExtension.NAME, SonarPropertiesExtension)
    }

    private SonarPropertiesExtension getPluginExtension() {
        project.extensions.getByName(SonarPropertiesExtension.NAME)
    }

    private void generateSonarProperties() {
        def properties = [:]
        populateSonarProperties(properties)
        writePropertiesToFile(properties)
    }

    private void populateSonarProperties(HashMap properties) {
        populateSonarProjectProperties(properties)
        populateSonarSourceProperties(properties)
        populateSonarTestProperties(properties)
        populateSonarCoverageReportProperties(properties)
    }

    private void writePropertiesToFile(HashMap properties) {
        Properties props = new Properties()
        props.putAll(properties)

        String filepath = "${project.rootDir.absolutePath}/${SonarConstants.SONAR_PROJECT_PROPERTIES_FILENAME}"
        // Properties.store needs String values, but project.version can be any object, so each
        // value is replaced by its toString form before storing.
        props.each { key, value -> return props[key] = value.toString() }

        // The file is rewritten from scratch on every run, and its header comment names the root
        // project.
        new FileWriter(filepath).withWriter { writer ->
            props.store(writer, "Auto-generated Sonar Scanner configuration for ${project.name}".toString())
        }
    }

    private void populateSonarProjectProperties(HashMap properties) {
        properties[SonarConstants.SONAR_PROJECT_NAME] = project.name
        properties[SonarConstants.SONAR_PROJECT_VERSION] = project.version
        properties[SonarConstants.SONAR_PROJECT_KEY] = project.name
    }

    private void populateSonarSourceProperties(HashMap properties) {
        def srcDirs = getProjectSourceDirectories()
        properties[SonarConstants.SONAR_SOURCES] = srcDirs.join(',')

        // A language's binary setting is added only when at least one of its configured source
        // directories exists. For example, if only the Java directory exists, the Java binaries
        // are set and the Groovy ones are not. Both languages share the same binaries list, which
        // is not filtered for existence.
        if (pluginExtension.projectGroovySourceDirectoryPaths.findAll { srcDirs.contains(it) }.size() > 0) {
            properties[SonarConstants.SONAR_GROOVY_BINARIES] = pluginExtension.projectSourceBinariesPaths.join(',')
        }

        if (pluginExtension.projectJavaSourceDirectoryPaths.findAll { srcDirs.contains(it) }.size() > 0) {
            properties[SonarConstants.SONAR_JAVA_BINARIES] = pluginExtension.projectSourceBinariesPaths.join(',')
        }

        if (pluginExtension.projectJsSourceDirectoryPaths.findAll { srcDirs.contains(it) }.size() > 0) {
            properties[SonarConstants.SONAR_EXCLUSIONS] = pluginExtension.uiProjectSourceExclusions.join(',')
        }
    }

    private void populateSonarTestProperties(HashMap properties) {
        properties[SonarConstants.SONAR_TESTS] = getProjectTestDirectories().join(',')
        properties[SonarConstants.SONAR_JAVA_TEST_BINARIES] = getProjectTestBinaryDirectories().join(',')
        // The exclusion is fixed and matches geb directories under any src subdirectory whose name
        // ends in "est", such as test.
        properties[SonarConstants.SONAR_TEST_EXCLUSIONS] = 'src/*est/**/geb'
    }

    private void populateSonarCoverageReportProperties(HashMap properties) {
        String filepath = project.rootDir.absolutePath

        // One merged JaCoCo file is reported under both the Groovy and Java integration-test keys,
        // and only when it exists.
        String jacocoRelPath = pluginExtension.jacocoAllMergePath
        if (projectHasFile(jacocoRelPath)) {
            properties[SonarConstants.GROOVY_JACOCO_IT_REPORT_PATH] = "${filepath}/${jacocoRelPath}"
            properties[SonarConstants.JACOCO_IT_REPORT_PATH] = "${filepath}/${jacocoRelPath}"
        }

        String lcovIntegrationRelPath = pluginExtension.lcovIntegrationTestReportPath
        if (projectHasFile(lcovIntegrationRelPath)) {
            properties[SonarConstants.JS_LCOV_IT_REPORT_PATH] = "${filepath}/${lcovIntegrationRelPath}"
        }

        String lcovUnitRelPath = pluginExtension.lcovUnitTestReportPath
        if (projectHasFile(lcovUnitRelPath)) {
            properties[SonarConstants.JS_LCOV_REPORT_PATH] = "${filepath}/${lcovUnitRelPath}"
        }
    }

    private List<String> getProjectSourceDirectories() {
        // The order is Groovy, then Java, then JavaScript, and it carries through to the sources
        // value. Paths repeated across the lists are not removed.
        List possibleSourceDirectories = pluginExtension.projectGroovySourceDirectoryPaths +
                pluginExtension.projectJavaSourceDirectoryPaths +
                pluginExtension.projectJsSourceDirectoryPaths
        getExistingProjectDirectories(possibleSourceDirectories)
    }

    private List<String> getProjectTestDirectories() {
        getExistingProjectDirectories(pluginExtension.testPaths)
    }

    private List<String> getProjectTestBinaryDirectories() {
        getExistingProjectDirectories(pluginExtension.projectTestBinariesPaths)
    }

    private List<String> getExistingProjectDirectories(List<String> possibleDirs) {
        // The input order is kept, and an empty result joins to an empty string.
        possibleDirs.findAll { projectHasFile(it) }
    }

    private boolean projectHasFile(String filepath) {
        // Paths are resolved against the root directory, not the directory of the current project.
        String absolutePath = "${project.rootDir.absolutePath}/${filepath}"
        return new File(absolutePath).exists()
    }
}
