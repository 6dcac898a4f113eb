/*
 * Publishes the project's java component with maven-publish, under group com.privatix and the
 * project's artifactId.
 */
package com.privatix.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.publish.maven.MavenPublication

class ReleasePlugin implements Plugin<Project> {
  static final String PLUGIN_NAME = 'com.privatix.release'
  static final String GROUP = 'com.privatix'

  @Override
  void apply(Project project) {
    project.apply plugin: 'maven-publish'
    project.group = GROUP
    project.publishing {
      publications {
        mavenJava(MavenPublication) {
          groupId GROUP
          artifactId project.artifactId
          from project.components.java
        }
      }
    }
  }
}
