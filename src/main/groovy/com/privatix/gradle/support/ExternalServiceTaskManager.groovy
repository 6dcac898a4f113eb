/*
 * Ties an external service (a Docker container) to the tasks that need it: every task that
 * initializes the service is recorded, and each service-dependent task named by the closure
 * depends on all of them, also on those recorded after the build script has run.
 */
package com.privatix.gradle.support

import org.gradle.api.Project
import org.gradle.api.Task

class ExternalServiceTaskManager {
  private Project project
  private String name
  private Closure dependentTaskNames
  private List<Task> externalServiceInitializationTasks = []

  ExternalServiceTaskManager(Project project, String name, Closure dependentTaskNames) {
    this.project = project
    this.name = name
    this.dependentTaskNames = dependentTaskNames
    project.afterEvaluate {
      // The closure is resolved when the task graph is built, so a task recorded later still counts.
      serviceDependentTasks.each { Task task -> task.dependsOn { externalServiceInitializationTasks } }
    }
  }

  void addExternalServiceInitializationTask(Task task) {
    externalServiceInitializationTasks << task
  }

  List<Task> getServiceDependentTasks() {
    dependentTaskNames.call().collect { project.tasks.findByName(it as String) }.findAll()
  }
}
