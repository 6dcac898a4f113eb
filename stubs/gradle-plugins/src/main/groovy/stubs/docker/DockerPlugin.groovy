/*
 * Stand-in for the `docker` Gradle plugin (not served anywhere here): a `docker` extension whose
 * container { name; imageName; publish; volume } blocks each make a start<Name> task, which runs
 * the container unless it already runs, and a refresh<Name> task, which removes and runs it again,
 * both through the `docker` command.
 */
package stubs.docker

import org.gradle.api.Plugin
import org.gradle.api.Project

class DockerPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.extensions.create('docker', DockerExtension, project)
    }

    static class DockerExtension {
        private Project project

        DockerExtension(Project project) {
            this.project = project
        }

        void container(Closure closure) {
            Container container = new Container()
            project.configure(container, closure)
            String taskSuffix = container.name.split('-').collect { it.capitalize() }.join('')
            project.tasks.create(name: "start${taskSuffix}", group: 'Docker', description: "Starts the ${container.name} container") {
                doLast {
                    String running = new ByteArrayOutputStream().withStream { out ->
                        project.exec { commandLine 'docker', 'ps', '-q', '--filter', "name=${container.name}"; standardOutput = out }
                        out.toString().trim()
                    }
                    if (!running) {
                        project.exec { commandLine container.runCommand() }
                    }
                }
            }
            project.tasks.create(name: "refresh${taskSuffix}", group: 'Docker', description: "Runs the ${container.name} container anew") {
                doLast {
                    project.exec { commandLine 'docker', 'rm', '-f', container.name; ignoreExitValue = true }
                    project.exec { commandLine container.runCommand() }
                }
            }
        }
    }

    static class Container {
        String name
        String imageName
        List<String> ports = []
        List<String> volumes = []

        void name(String name) { this.name = name }

        void imageName(String imageName) { this.imageName = imageName }

        void publish(Object port) { ports << port.toString() }

        void volume(Object volume) { volumes << volume.toString() }

        List<String> runCommand() {
            ['docker', 'run', '-d', '--name', name] + ports.collectMany { ['-p', it] } + volumes.collectMany { ['-v', it] } + [imageName]
        }
    }
}
