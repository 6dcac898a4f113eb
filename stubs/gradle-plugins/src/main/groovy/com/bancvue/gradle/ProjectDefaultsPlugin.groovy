/*
 * Stand-in for the com.bancvue.gradle project-defaults plugin (not served anywhere here): names
 * the jar after the project's artifactId once the build script has run.
 */
package com.bancvue.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class ProjectDefaultsPlugin implements Plugin<Project> {
    static final String PLUGIN_NAME = 'com.bancvue.project-defaults'

    @Override
    void apply(Project project) {
        project.afterEvaluate {
            if (project.hasProperty('artifactId') && project.tasks.findByName('jar')) {
                project.jar.baseName = project.artifactId
            }
        }
    }
}
