/*
 * Registers the linkage extension and, once the build script has run, declares its auxillary
 * dependencies in a configuration of their own.
 */
package com.privatix.gradle.support

import com.privatix.gradle.LinkageExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class ProjectSupportPlugin implements Plugin<Project> {
  static final String PLUGIN_NAME = 'project-support'
  static final String CONFIGURATION_NAME = 'auxillary'

  @Override
  void apply(Project project) {
    LinkageExtension linkage = project.extensions.create(LinkageExtension.NAME, LinkageExtension)
    project.configurations.create(CONFIGURATION_NAME)
    project.afterEvaluate {
      linkage.auxillaryDependencies.each { project.dependencies.add(CONFIGURATION_NAME, it) }
    }
  }
}
