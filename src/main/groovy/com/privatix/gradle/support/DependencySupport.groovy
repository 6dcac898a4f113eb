/*
 * Gathers dependency and artifact information from every project in the build. The constructor
 * captures the root project and all its subprojects. getDependencyConfigurations collects their
 * configurations, skipping analysis and tooling ones. getPrivatixDependencyConfigurations derives
 * filtered copies of those configurations. The public file and Gav queries build on these two
 * helpers. Each call recomputes its result from the live projects and resolves configurations, so
 * callers should query only after dependencies are declared.
 */
package com.privatix.gradle.support

import groovy.transform.EqualsAndHashCode
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.ExternalModuleDependency
import org.gradle.api.artifacts.PublishArtifact

/**
 * Helper to provide easy access to project dependency information that might not be readily available.
 */
public class DependencySupport {

  /**
   * Holds the root project and all of its subprojects, so the results are the same whichever
   * project this was constructed with.
   */
  private Set<Project> projects

  public DependencySupport(Project project) {
    // Examine the configurations of every project under the root project
    projects = project.rootProject.allprojects
  }

  /**
   * Gets all configurations for the application. This attempts to filter out configurations that we aren't interested
   * in, like code profiling and analysis.
   */
  private Set<Configuration> getDependencyConfigurations() {
    // Source configurations that we're not really interested in
    def excludedConfigNames = [ "pmd", "cpd", "archives", "default", "jacocoAgent", "jacocoAnt", "findbugs", "findbugsPlugins", "ideaSettings" ]

    def configurations = [] as Set

    // Collect all the configurations we're interested in
    projects.each { Project project ->
      Set projectConfigurations = project.configurations.findAll { Configuration config -> excludedConfigNames.contains(config.name) == false && config.canBeResolved }
      configurations.addAll(projectConfigurations)
    }
    return configurations
  }

  private Set<Configuration> getPrivatixDependencyConfigurations() {
    def privatixConfigurations = [] as Set

    // Each copy keeps only external module dependencies in group com.privatix and is
    // non-transitive, so resolving it yields those modules' own files but not their dependencies.
    getDependencyConfigurations().each { Configuration config ->
      // Collect only direct dependencies (we assume transitive deps are satisfied through direct)
      Configuration privatixConfig = config.copy { dep -> dep.group == "com.privatix" && dep instanceof ExternalModuleDependency }
        .setTransitive(false)

      privatixConfigurations << privatixConfig
    }
    return privatixConfigurations
  }

  /**
   * Gets all Privatix dependency files
   */
  public Set<File> getPrivatixDependencyFiles() {
    def privatixDependencies = [] as Set
    // Resolves each filtered copy; merging into a set makes a file shared by several projects
    // appear once.
    getPrivatixDependencyConfigurations().each { Configuration config ->
      privatixDependencies += config.files
    }
    return privatixDependencies
  }

  /**
   * Gets all non-privatix dependency files
   */
  public Set<File> getNonPrivatixDependencyFiles() {
    def nonPrivatixDependencies = [] as Set
    getDependencyConfigurations().each { Configuration config ->
      nonPrivatixDependencies += config.files
    }
    // Only direct Privatix files are removed, so their transitive dependencies stay: if a
    // configuration resolves a.jar (com.privatix) and b.jar (its dependency), the result holds
    // b.jar.
    return nonPrivatixDependencies - getPrivatixDependencyFiles()
  }

  /**
   * Gets resolved Privatix dependencies as Gavs.
   */
  public Set<Gav> getPrivatixDependencies() {
    def privatixDependencies = [] as Set
    // Reads declared dependencies, so versions are as written in the build rather than
    // conflict-resolved.
    getPrivatixDependencyConfigurations().each { Configuration config ->
      config.getDependencies().each { Dependency dependency ->
        privatixDependencies << new Gav(dependency.group, dependency.name, dependency.version)
      }
    }
    return privatixDependencies
  }

  /**
   * Gets currently-published artifacts, as Gavs.
   */
  public Set<Gav> getPublishedArtifacts() {
    // Artifacts are keyed by project group and version plus artifact name, so a jar and a sources
    // jar both named core collapse into one Gav.
    def publishedArtifacts = [] as Set

    // Collect the artifacts of every configuration in every project
    projects.each { Project project ->
      project.configurations.each { Configuration config ->
        config.allArtifacts.each { PublishArtifact artifact ->
          publishedArtifacts << new Gav(project.group, artifact.name, project.version as String)
        }
      }
    }

    return publishedArtifacts
  }

  /**
   * Generated equals and hashCode over the three fields let the sets above drop duplicate
   * coordinates.
   */
  @EqualsAndHashCode
  public static class Gav {
    String group
    String artifactId
    String version

    public Gav(String group, String artifactId, String version) {
      this.group = group
      this.artifactId = artifactId
      this.version = version
    }

    @Override
    public String toString() {
      return "${group}:${artifactId}:${version}"
    }
  }
}
