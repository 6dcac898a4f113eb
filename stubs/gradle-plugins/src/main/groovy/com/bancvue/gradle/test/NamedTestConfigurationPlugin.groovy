/*
 * Stand-in for com.bancvue.gradle.test.NamedTestConfigurationPlugin (not served anywhere here):
 * a source set of the given name (src/<name>/java, groovy, resources) whose configurations extend
 * the test ones, and a Test task of the same name that runs its tests.
 */
package com.bancvue.gradle.test

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.testing.Test

class NamedTestConfigurationPlugin implements Plugin<Project> {
    private final String name

    NamedTestConfigurationPlugin(String name) {
        this.name = name
    }

    @Override
    void apply(Project project) {
        project.apply plugin: 'groovy'

        SourceSet main = project.sourceSets.main
        SourceSet test = project.sourceSets.test
        SourceSet sourceSet = project.sourceSets.create(name)
        sourceSet.compileClasspath += main.output + test.output
        sourceSet.runtimeClasspath += main.output + test.output
        project.configurations.getByName(sourceSet.compileConfigurationName).extendsFrom(project.configurations.testCompile)
        project.configurations.getByName(sourceSet.runtimeConfigurationName).extendsFrom(project.configurations.testRuntime)

        project.tasks.create(name: name, type: Test, group: 'Verification', description: "Runs the ${name} tests") {
            testClassesDirs = sourceSet.output.classesDirs
            classpath = sourceSet.runtimeClasspath
            mustRunAfter project.tasks.getByName('test')
        }
    }
}
