/*
 * Stand-in for the com.bancvue.gradle java-ext plugin (not served anywhere here): applies java.
 */
package com.bancvue.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class JavaExtPlugin implements Plugin<Project> {
    static final String PLUGIN_NAME = 'com.bancvue.java-ext'

    @Override
    void apply(Project project) {
        project.apply plugin: 'java'
    }
}
