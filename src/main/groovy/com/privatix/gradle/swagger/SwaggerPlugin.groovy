/*
 * Applies the java plugin first, so the tasks the extension wires into exist, then registers the
 * `swagger` extension.
 */
package com.privatix.gradle.swagger

import org.gradle.api.Plugin
import org.gradle.api.Project

class SwaggerPlugin implements Plugin<Project> {

  static final String PLUGIN_NAME = "com.privatix.swagger"

  @Override
  void apply(Project project) {
    project.apply plugin: 'java'

    project.extensions.create(SwaggerExtension.NAME, SwaggerExtension.class, project)
  }
}
