/*
 * Applies the Gradle FindBugs plugin with no source sets analyzed by default and its exclude
 * filter pointed at a file under the build directory. A generated task writes that file from a
 * bundled resource, and every FindBugs task depends on it, so the filter exists before analysis
 * runs; findbugsAll depends on each FindBugs task.
 */
package com.privatix.gradle

import com.bancvue.gradle.ResourceResolver
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.quality.FindBugs

class PrivatixFindbugsPlugin implements Plugin<Project> {
  static final String PLUGIN_NAME = 'com.privatix.findbugs'
  static final String EXCLUDE_FILTER_FILE_SOURCE_PATH = 'findbugs/excludeFilter.xml'
  static final String EXCLUDE_FILTER_FILE_DESTINATION_PATH = 'config/findbugs/excludeFilter.xml'

  private Project project

  @Override
  void apply(Project project) {
    // Stored first because every helper below reads this field.
    this.project = project

    applyFindbugsPlugin()
    createWriteExcludeFilterFileToBuildDirTask()
    createFindbugsAllTask()
  }

  private void applyFindbugsPlugin() {
    project.apply plugin: 'findbugs'
    project.findbugs {
      // no source set is analyzed by default
      sourceSets = []

      excludeFilter = getExcludeFilterFile()
    }
  }

  private void createWriteExcludeFilterFileToBuildDirTask() {
    Task writeExcludeFilterFileToBuildDirTask = project.tasks.create('writeFindbugsExcludeFilterFileToBuildDir')
    writeExcludeFilterFileToBuildDirTask.doLast {
      writeExcludeFilterFileToBuildDir()
    }

    // withType with a closure also reaches FindBugs tasks added later, so each one writes the
    // filter first.
    project.tasks.withType(FindBugs) { FindBugs findbugsTask ->
      findbugsTask.dependsOn writeExcludeFilterFileToBuildDirTask
    }
  }

  private void writeExcludeFilterFileToBuildDir() {
    File excludeFilterFile = getExcludeFilterFile()
    excludeFilterFile.parentFile.mkdirs()
    // Replaces any existing content on each run, so the file matches the bundled resource.
    excludeFilterFile.write(getExcludeFilterContent())
  }

  private String getExcludeFilterContent() {
    ResourceResolver
      .create(project)
      .getResourceContent(EXCLUDE_FILTER_FILE_SOURCE_PATH)
  }

  private File getExcludeFilterFile() {
    new File(project.buildDir, EXCLUDE_FILTER_FILE_DESTINATION_PATH)
  }

  private void createFindbugsAllTask() {
    Task findbugsAll = project.tasks.create(
      name: 'findbugsAll',
      group: 'Verification',
      description: 'Run all FindBugs tasks'
    )
    project.tasks.withType(FindBugs) { FindBugs findbugs ->
      findbugsAll.dependsOn findbugs
    }
  }
}
