/*
 * Adds build information to the manifest of the jar the project builds.
 */
package com.privatix.gradle.support

import org.gradle.api.Project
import org.gradle.api.tasks.bundling.Jar

class ManifestAugmentor {
  static final String GIT_SHA_ATTRIBUTE = 'Git-Commit-SHA'

  private Project project

  ManifestAugmentor(Project project) {
    this.project = project
  }

  void addGitShaToArtifactManifest() {
    GitSupport gitSupport = new GitSupport(project)
    // The SHA is read when the jar runs, so configuring a build outside a repository still works.
    project.tasks.withType(Jar) { Jar jar ->
      jar.doFirst {
        jar.manifest.attributes((GIT_SHA_ATTRIBUTE): gitSupport.commitSha)
      }
    }
  }
}
