/*
 * Stand-in for the com.bancvue.gradle jacoco-ext plugin (not served anywhere here): applies
 * jacoco, so the project has its `jacoco` extension.
 */
package com.bancvue.gradle.test

import org.gradle.api.Plugin
import org.gradle.api.Project

class JacocoExtPlugin implements Plugin<Project> {
    static final String PLUGIN_NAME = 'com.bancvue.jacoco-ext'

    @Override
    void apply(Project project) {
        project.apply plugin: 'jacoco'
    }
}
