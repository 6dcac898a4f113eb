/*
 * Reads the git commit SHA of the repository that holds the project, by running the git command
 * in the project directory.
 */
package com.privatix.gradle.support

import org.gradle.api.Project

class GitSupport {
  private Project project

  GitSupport(Project project) {
    this.project = project
  }

  String getCommitSha() {
    ByteArrayOutputStream out = new ByteArrayOutputStream()
    project.exec {
      workingDir project.projectDir
      commandLine 'git', 'rev-parse', 'HEAD'
      standardOutput = out
    }
    out.toString().trim()
  }
}
