/*
 * Stand-in for the com.bancvue.gradle cpd plugin (not served anywhere here): a `cpd` task that
 * runs PMD's copy-paste detector over the main Java sources, part of `check`.
 */
package com.bancvue.gradle.pmd

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

class CpdPlugin implements Plugin<Project> {
    static final String PLUGIN_NAME = 'com.bancvue.cpd'

    @Override
    void apply(Project project) {
        project.apply plugin: 'java'
        project.configurations.create('cpd')
        project.dependencies.add('cpd', 'net.sourceforge.pmd:pmd-java:5.8.1')

        File report = new File(project.buildDir, 'reports/cpd/cpd.xml')
        Task cpd = project.tasks.create(name: 'cpd', group: 'Verification', description: 'Runs copy-paste detection over the main sources')
        cpd.inputs.files project.sourceSets.main.java
        cpd.outputs.file report
        cpd.doLast {
            report.parentFile.mkdirs()
            project.ant.taskdef(name: 'cpd', classname: 'net.sourceforge.pmd.cpd.CPDTask', classpath: project.configurations.cpd.asPath)
            project.ant.cpd(minimumTokenCount: 100, format: 'xml', outputFile: report) {
                project.sourceSets.main.java.srcDirs.findAll { it.exists() }.each { File dir ->
                    fileset(dir: dir, includes: '**/*.java')
                }
            }
        }
        project.tasks.getByName('check').dependsOn cpd
    }
}
