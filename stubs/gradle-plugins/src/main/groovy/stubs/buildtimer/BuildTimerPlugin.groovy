/*
 * Stand-in for the net.jokubasdargis.build-timer plugin (not served anywhere here): times each
 * task of the project it is applied to and prints the times when the build ends.
 */
package stubs.buildtimer

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.execution.TaskExecutionListener
import org.gradle.api.tasks.TaskState

class BuildTimerPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        Map<String, Long> started = [:]
        Map<String, Long> took = [:]
        project.gradle.addListener(new TaskExecutionListener() {
            void beforeExecute(Task task) {
                started[task.path] = System.currentTimeMillis()
            }

            void afterExecute(Task task, TaskState state) {
                if (task.project == project) {
                    took[task.path] = System.currentTimeMillis() - started[task.path]
                }
            }
        })
        project.gradle.buildFinished {
            if (took) {
                println "Task times of ${project.path}:"
                took.sort { -it.value }.each { String path, Long millis -> println "  ${millis} ms  ${path}" }
            }
        }
    }
}
