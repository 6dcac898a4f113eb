/*
 * Applies a fixed set of build, test, coverage, IDE, quality and release plugins to a Gradle
 * project and adjusts the jar it builds. apply() stores the project in a field and calls private
 * helpers in a set order. The artifact id default is written before the defaults plugin runs and
 * is read again when deciding on release. Jar changes are made either straight away or in an
 * afterEvaluate hook. The hook is for the case where the task it needs may only exist after the
 * build script has run.
 */
package com.privatix.gradle

import com.bancvue.gradle.JavaExtPlugin
import com.bancvue.gradle.ProjectDefaultsPlugin
import com.bancvue.gradle.pmd.CpdPlugin
import com.bancvue.gradle.test.ComponentTestPlugin
import com.bancvue.gradle.test.JacocoExtPlugin
import com.bancvue.gradle.test.TestExtPlugin
import com.privatix.gradle.ide.IdeExtPlugin
import com.privatix.gradle.sonar.SonarPropertiesPlugin
import com.privatix.gradle.support.GitSupport
import com.privatix.gradle.support.ManifestAugmentor
import com.privatix.gradle.support.ProjectSupportPlugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

class PrivatixInternalPlugin implements Plugin<Project> {
  static final String PLUGIN_NAME = 'privatix-internal'
  private static final String ARTIFACT_ID_KEY = 'artifactId'
  /**
   * Placeholder artifact id, used as a marker that the build never set a real one.
   */
  private static final String DEFAULT_ARTIFACT_ID = 'default-artifact-id'
  private static final String JACOCO_VERSION = '0.7.5.201505241946'

  private Project project
  private GitSupport gitSupport

  @Override
  void apply(Project project) {
    // Every helper reads these fields, so they must be set before any helper runs.
    this.project = project
    this.gitSupport = new GitSupport(project)

    applyJavaExtPlugin()
    applyGroovyPlugin()

    // The artifactId default is written inside this helper, which runs before the release check at
    // the end reads it.
    applyProjectDefaultsPlugin()

    applyTestExtPlugin()
    applyComponentTestPlugin()
    applyJacocoExtPlugin()

    applySonarPropertiesPlugin()
    applyIdeExtPlugin()

    applyProjectSupportPlugin()

    applyBuildTimerPlugin()

    addBootRepackageFinalizerToJar()

    augmentArtifactManifest()

    addApplicationDescriptorToJar()

    // Example: version '1.0' with no artifactId set gets the placeholder earlier in apply(), so
    // the release plugin is skipped.
    if (shouldApplyReleasePlugin()) {
      applyReleasePlugin()
    }

    applyPmdPlugin()
    applyCpdPlugin()
    applyFindbugsPlugin()
  }

  // Release only when a version is set and the artifact id is a real one, not the placeholder default
  private boolean shouldApplyReleasePlugin() {
    project.version != Project.DEFAULT_VERSION && project.hasProperty(ARTIFACT_ID_KEY) && project.ext."${ARTIFACT_ID_KEY}" != DEFAULT_ARTIFACT_ID
  }

  private void applyJavaExtPlugin() {
    project.apply plugin: JavaExtPlugin.PLUGIN_NAME
  }

  private void applyGroovyPlugin() {
    project.apply plugin: 'groovy'
  }

  private void applyIdeExtPlugin() {
    project.apply plugin: IdeExtPlugin.PLUGIN_NAME
  }

  private void applyTestExtPlugin() {
    project.apply plugin: TestExtPlugin.PLUGIN_NAME
  }

  private void applyComponentTestPlugin() {
    project.apply plugin: ComponentTestPlugin.PLUGIN_NAME
  }

  private void applyJacocoExtPlugin() {
    project.apply plugin: JacocoExtPlugin.PLUGIN_NAME
    // Set after the plugin is applied, because the jacoco extension only exists once a plugin has
    // added it.
    project.jacoco.toolVersion = JACOCO_VERSION
  }

  private void applySonarPropertiesPlugin() {
    project.apply plugin: SonarPropertiesPlugin.PLUGIN_NAME
  }

  private void applyProjectSupportPlugin() {
    project.apply plugin: ProjectSupportPlugin.PLUGIN_NAME
  }

  private void applyBuildTimerPlugin() {
    project.apply plugin: 'net.jokubasdargis.build-timer'
  }

  private void applyProjectDefaultsPlugin() {
    setDefaultArtifactIdIfNotSet()
    project.apply plugin: ProjectDefaultsPlugin.PLUGIN_NAME
  }

  private void setDefaultArtifactIdIfNotSet() {
    // Only fills a missing value, so an artifactId set by the build is kept.
    if (project.hasProperty(ARTIFACT_ID_KEY) == false) {
      project.ext."${ARTIFACT_ID_KEY}" = DEFAULT_ARTIFACT_ID
    }
  }

  private void applyReleasePlugin() {
    project.apply plugin: ReleasePlugin.PLUGIN_NAME
  }

  private void addBootRepackageFinalizerToJar() {
    // Deferred so that a bootRepackage task added later by the build script or another plugin can
    // still be found. If none exists, the jar is left as is.
    project.afterEvaluate {
      Task bootRepackage = project.tasks.findByName('bootRepackage')
      if (bootRepackage) {
        Task jar = project.tasks.findByName('jar')
        // Running jar then also triggers bootRepackage after it.
        jar.finalizedBy(bootRepackage)
      }
    }
  }

  private void applyPmdPlugin() {
    project.apply plugin: 'pmd'
  }

  private void applyCpdPlugin() {
    project.apply plugin: CpdPlugin.PLUGIN_NAME
  }

  private void applyFindbugsPlugin() {
    project.apply plugin: PrivatixFindbugsPlugin.PLUGIN_NAME
  }

  private void augmentArtifactManifest() {
    ManifestAugmentor augmentor = new ManifestAugmentor(project)
    augmentor.addGitShaToArtifactManifest()
  }

  private void addApplicationDescriptorToJar() {
    // Resolved against the project directory. If the file is absent, the jar is not changed.
    File appDescriptor = new File(project.projectDir, 'src/deploy/cloudfoundry/app-descriptor.yml')
    if (appDescriptor.exists()) {
       // The groovy plugin applied earlier brings in the java plugin, so a jar task is present
       // here.
       project.tasks.getByName('jar').configure {
           metaInf {
               from appDescriptor.absolutePath
           }
       }
    }
  }
}
