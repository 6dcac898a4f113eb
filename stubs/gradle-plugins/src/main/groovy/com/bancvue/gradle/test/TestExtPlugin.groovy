/*
 * Stand-in for the com.bancvue.gradle test-ext plugin (not served anywhere here): applies java
 * and makes test failures print their full exceptions.
 */
package com.bancvue.gradle.test

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test

class TestExtPlugin implements Plugin<Project> {
    static final String PLUGIN_NAME = 'com.bancvue.test-ext'

    @Override
    void apply(Project project) {
        project.apply plugin: 'java'
        project.tasks.withType(Test) { Test task ->
            task.testLogging.exceptionFormat = 'full'
        }
    }
}
