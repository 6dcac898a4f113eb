/*
 * Sets up a local Hadoop service in Docker for a Gradle build, with host input, output and script
 * directories under build/hadoop. The extension is created first, and the task manager's closure
 * and every later step read it. The directory defaults are set at apply time, so the build script
 * can override them. Two afterEvaluate blocks then read the final values: one passes the paths as
 * system properties to dependent tasks, and one configures the container.
 */
package com.privatix.gradle.hadoop

import com.privatix.gradle.ide.IdeExtPlugin
import com.privatix.gradle.ide.IdeaExtExtension
import com.privatix.gradle.support.ExternalServiceTaskManager
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

class HadoopPlugin implements Plugin<Project> {
    static final String PLUGIN_NAME = 'hadoop'

    private Project project
    private HadoopExtension extension
    private ExternalServiceTaskManager externalServiceTaskManager

    @Override
    void apply(Project project) {
        this.project = project

        extension = project.extensions.create(HadoopExtension.NAME, HadoopExtension)

        // The closure is passed instead of the list, so dependentTaskNames is read whenever the
        // manager calls it, not now.
        externalServiceTaskManager = new ExternalServiceTaskManager(project, 'hadoop', { extension.dependentTaskNames })

        initDefaultHadoopHostDirs()
        setupHadoopHostDirProperties()
        createHadoopDockerContainer()
    }

    private void initDefaultHadoopHostDirs() {
        // For a buildDir of build, the defaults come out as build/hadoop/input,
        // build/hadoop/output and build/hadoop/scripts.
        File hostBuildDir = new File(project.buildDir, 'hadoop')
        extension.hostInputDir = new File(hostBuildDir, 'input')
        extension.hostOutputDir = new File(hostBuildDir, 'output')
        extension.hostScriptDir = new File(hostBuildDir, 'scripts')
    }

    private void setupHadoopHostDirProperties() {
        // This is deferred until evaluation ends so that overridden property names and directories
        // are used; systemProperty is resolved against each task, so those tasks need that method,
        // as Test and JavaExec have.
        project.afterEvaluate {
            externalServiceTaskManager.serviceDependentTasks.each { Task task ->
                task.configure {
                    systemProperty extension.hostInputPathProperty, extension.hostInputDir.absolutePath
                    systemProperty extension.hostOutputPathProperty, extension.hostOutputDir.absolutePath
                    systemProperty extension.hostScriptPathProperty, extension.hostScriptDir.absolutePath
                }
            }
        }

        // hasPlugin checks only what is applied at this moment, so the IDE plugin must be applied
        // before this one for the VM parameters to be added.
        if (project.pluginManager.hasPlugin(IdeExtPlugin.PLUGIN_NAME)) {
            IdeaExtExtension ideaExtension = IdeaExtExtension.getInstance(project)

            // Each parameter is wrapped in a closure, so the string is not built at apply time.
            [
                { "${extension.hostInputPathProperty}=${extension.hostInputDir.absolutePath}" },
                { "${extension.hostOutputPathProperty}=${extension.hostOutputDir.absolutePath}" },
                { "${extension.hostScriptPathProperty}=${extension.hostScriptDir.absolutePath}" }
            ]
                .each { vmParameter ->
                    ideaExtension.testConfigurationVmParameter vmParameter
                    ideaExtension.applicationConfigurationVmParameter vmParameter
                }
        }
    }

    private void createHadoopDockerContainer() {
        // The docker plugin is applied immediately, but its container is configured after
        // evaluation, once the ports and directories are final.
        project.apply plugin: 'docker'

        project.afterEvaluate {
            project.docker {
                container {
                    name extension.dockerContainerName
                    imageName extension.dockerImageName
                    // Each publish maps a configurable host port to a fixed container port; a
                    // hdfsNameNodeWebAppPort of 51070 yields 51070:50070.
                    publish "${extension.hdfsNameNodeWebAppPort}:50070"
                    publish "${extension.hdfsDataNodeWebAppPort}:50075"
                    publish "${extension.hdfsDataNodeDataTransferPort}:50010"
                    publish "${extension.hdfsDataNodeMetadataOperationsPort}:50020"
                    publish "${extension.hdfsSecondaryNameNodePort}:50090"
                    publish "${extension.mapReduceJobHistoryWebAppPort}:19888"
                    publish "${extension.yarnResourceManagerSchedulePort}:8030"
                    publish "${extension.yarnResourceManagerResourceTrackerPort}:8031"
                    publish "${extension.yarnResourceManagerPort}:8032"
                    publish "${extension.yarnResourceManagerAdminPort}:8033"
                    publish "${extension.yarnResourceManagerWebAppPort}:8088"
                    publish "${extension.yarnNodeManagerLocalizerPort}:8040"
                    publish "${extension.yarnNodeManagerWebAppPort}:8042"
                    // These mounts use the same host directories passed as system properties
                    // above, so tests and the container see the same files.
                    volume "${extension.hostInputDir.absolutePath}:/mnt/input"
                    volume "${extension.hostOutputDir.absolutePath}:/mnt/output"
                    volume "${extension.hostScriptDir.absolutePath}:/mnt/scripts"
                }
            }

            // refresh the container when BUILD_NUMBER is set, otherwise start it
            String startHadoopTaskName = (System.getenv('BUILD_NUMBER') ? 'refresh' : 'start') + 'HadoopPig'
            // getByName throws if no task of that name exists by the end of evaluation.
            Task startHadoop = project.tasks.getByName(startHadoopTaskName)

            externalServiceTaskManager.addExternalServiceInitializationTask(startHadoop)
        }
    }
}
