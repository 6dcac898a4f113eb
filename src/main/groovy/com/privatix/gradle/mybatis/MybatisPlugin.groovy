/*
 * Adds a Gradle plugin that runs the MyBatis generator for a project. Applying it creates the
 * extension and two dependency configurations, adds src/main/java as a resource directory, and
 * defines two tasks. Dependencies are added after evaluation so they use the versions set in the
 * extension. mybatisGenerate depends on copyPostgresDriver, so the driver jar is copied into the
 * build directory before the generator runs.
 */
package com.privatix.gradle.mybatis

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.JavaExec

public class MybatisPlugin implements Plugin<Project> {
  static final String PLUGIN_NAME = 'mybatis'
  private Project project
  private MybatisExtension extension
  private Configuration postgresDriverConfiguration
  private Configuration mybatisGeneratorConfiguration

  @Override
  public void apply(Project project) {
    this.project = project

    // add the extension that will store build configuration.
    this.extension = project.extensions.create(MybatisExtension.NAME, MybatisExtension)

    // create configurations for dependency assignment.
    this.postgresDriverConfiguration = project.configurations.create('postgresDriver')
    // The dependencies block below refers to these configurations by name, so renaming one here
    // means renaming it there too.
    this.mybatisGeneratorConfiguration = project.configurations.create('mybatisGenerator')

    addMapperFilesAsResources()
    createMybatisGenerateTask()
  }

  /**
   * add java directory as resources as mapper files will live there along with the classes.
   */
  private void addMapperFilesAsResources() {
    project.sourceSets {
      main {
        resources {
          srcDir('src/main/java')
          // Only non-Java files such as mapper XML become resources; the .java sources stay out.
          exclude('**/*.java')
        }
      }
    }
  }

  /**
   * create the copyPostgresDriver task and the mybatisGenerate task, which runs the mybatis generator
   * with the configured generator config file.
   */
  private void createMybatisGenerateTask() {
    // add depends to mybatis generator and postgres driver.
    project.afterEvaluate {
      // Inside afterEvaluate the build script has already set the extension versions, so these
      // strings pick up its values.
      project.dependencies {
        postgresDriver "org.postgresql:postgresql:$extension.postgresVersion"
        mybatisGenerator "org.mybatis.generator:mybatis-generator-core:$extension.mybatisVersion"
        // The '.+' suffix is a Gradle dynamic version: it resolves to the newest release whose
        // version starts with the MyBatis version.
        mybatisGenerator "com.privatix:mybatis-generator:${extension.mybatisVersion}.+"
      }
    }

    Task copyPostgresDriverTask = project.tasks.create(name: 'copyPostgresDriver', type: Copy) {
      doFirst {
        // Resolving the configuration inside doFirst delays dependency resolution until the task
        // runs. The first file whose name starts with 'postgresql' is used.
        from(postgresDriverConfiguration.files.find {
          driverFile ->
            println driverFile.absolutePath
            driverFile.name.startsWith('postgresql')
        })
      }

      // also copy the project build.gradle into the build directory
      from(new File(project.projectDir, 'build.gradle'))

      into project.buildDir
      // Only the driver jar is renamed; build.gradle keeps its name.
      rename(/postgresql.*\.jar/, 'postgresql.jar')
    }

    project.tasks.create(name: 'mybatisGenerate', type: JavaExec,
                         dependsOn: copyPostgresDriverTask) {
      doFirst {
        // Inside doFirst, generatorConfigPath is read at run time. A relative path resolves
        // against the project directory.
        classpath = mybatisGeneratorConfiguration
        main = 'org.mybatis.generator.api.ShellRunner'
        args = [
            '-configFile', project.file(extension.generatorConfigPath).absolutePath,
            '-overwrite'
        ]
      }
    }
  }
}
