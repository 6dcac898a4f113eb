/*
 * Applies a second integration-test plugin only when src/integrationTest exists, then always
 * registers tasks that stage test dependencies and project files under build/stage and zip that
 * directory. DependencySupport splits the dependency files into the privatixLibs and libs
 * folders, and zipIntegrationTests depends on both staging branches, so the zip runs after them.
 */
package com.privatix.gradle.integrationTest

import com.privatix.gradle.support.DependencySupport
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.bundling.Zip

public class IntegrationTestPlugin implements Plugin<Project> {

  static final String PLUGIN_NAME = 'integration-test'

  private Project project

  @Override
  public void apply(Project project) {
    this.project = project

    if (projectHasIntegrationTestModule()) {
      // Referenced by fully qualified name because it shares its simple name with this class.
      project.apply plugin: com.bancvue.gradle.test.IntegrationTestPlugin.PLUGIN_NAME
    }

    addZipIntegrationTestsTask()
  }

  private void addZipIntegrationTestsTask() {
    def dependencySupport = new DependencySupport(project)

    project.tasks.create(name: "copyPrivatixTestDependenciesToStage", type: Copy) {
      // The closure defers resolving dependency files until the copy runs.
      from {
        project.files(dependencySupport.getPrivatixDependencyFiles())
      }
      into "${project.buildDir}/stage/privatixLibs"
    }

    project.tasks.create(name: "copyNonPrivatixTestDependenciesToStage", type: Copy) {
      from {
        project.files(dependencySupport.getNonPrivatixDependencyFiles())
      }
      into "${project.buildDir}/stage/libs"
    }

    // Has no actions of its own and only groups the two dependency copies.
    project.tasks.create(name: "copyTestDependenciesToStage",
        dependsOn: ['copyPrivatixTestDependenciesToStage', 'copyNonPrivatixTestDependenciesToStage'])

    project.tasks.create(name: "copyTestSourcesToStage", type: Copy) {
      from "${project.projectDir}"
      into "${project.buildDir}/stage/"
      exclude '.tmp', 'build', 'buildSrc', 'coverage', 'dist', 'out', 'templates', '*gradle*', 'README.md', '*.i*'
      // Makes the exclude patterns match names in any letter case.
      caseSensitive = false
      includeEmptyDirs = false
    }

    project.tasks.create(name: "zipIntegrationTests", type: Zip,
        dependsOn: ["copyTestDependenciesToStage", "copyTestSourcesToStage"]) {
      // Lifts the plain zip limits on entry count and size.
      zip64 true
      // The artifact is a zip of all the staged stuff
      from "${project.buildDir}/stage"
      baseName "${project.artifactId}-integration-test"
    }
  }

  private boolean projectHasIntegrationTestModule() {
    return new File(project.projectDir, "src/integrationTest").exists()
  }
}
