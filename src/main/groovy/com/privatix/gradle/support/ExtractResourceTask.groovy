/*
 * Copies a resource of the plugin jar to a file, made executable when asked.
 */
package com.privatix.gradle.support

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

class ExtractResourceTask extends DefaultTask {
  @Input
  String resourcePath
  @OutputFile
  File targetFile
  @Input
  boolean executable = false

  /**
   * The one-argument setters let a build script write `resourcePath 'x'` without an equals sign.
   */
  void resourcePath(String resourcePath) { this.resourcePath = resourcePath }

  void targetFile(File targetFile) { this.targetFile = targetFile }

  void executable(boolean executable) { this.executable = executable }

  @TaskAction
  void extract() {
    // A class-loader lookup starts at the classpath root, so the path must not begin with a slash.
    InputStream resource = ExtractResourceTask.classLoader.getResourceAsStream(resourcePath)
    if (resource == null) {
      throw new GradleException("Resource not found in the plugin jar: ${resourcePath}")
    }
    targetFile.parentFile.mkdirs()
    // withStream closes the resource even when writing the file fails.
    resource.withStream { targetFile.bytes = it.bytes }
    // This also runs for false, so a file left executable by an earlier run loses the owner's
    // execute bit.
    targetFile.setExecutable(executable)
  }
}
