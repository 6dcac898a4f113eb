/*
 * Runs Debian's Gradle 4.4.1 on small projects that apply privatix-internal and
 * com.privatix.findbugs from the freshly compiled plugin classes.
 */
package com.privatix.gradle

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.jar.JarFile

import static com.privatix.gradle.GradleBuilds.*

class PrivatixInternalPluginTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  // This script is shared by the service tests. Without version and artifactId it leaves
  // ReleasePlugin unused.
  private static final String SERVICE = """
      apply plugin: 'privatix-internal'
      sourceCompatibility = 1.8
      targetCompatibility = 1.8
      jacoco.toolVersion = '0.8.8'
  """

  @Test
  void buildsJarWithGitShaAndAppDescriptor() {
    // The artifactId names the jar, so it is built as build/libs/svc.jar.
    File dir = project(folder.root, "ext.artifactId = 'svc'\n" + SERVICE)
    file(dir, 'src/main/java/a/A.java', 'package a; public class A { public int one() { return 1; } }')
    file(dir, 'src/deploy/cloudfoundry/app-descriptor.yml', 'applications: []\n')
    // The manifest needs a commit to read. Passing user.name and user.email on each commit avoids
    // needing any global git config.
    ['init', 'add .', '-c user.name=t -c user.email=t@t commit -qm first'].each { git(dir, it) }

    gradle(dir, 'jar')

    JarFile jar = new JarFile(new File(dir, 'build/libs/svc.jar'))
    // The attribute is read from git when the jar task runs, so it must equal HEAD of this
    // repository.
    assert jar.manifest.mainAttributes.getValue('Git-Commit-SHA') == git(dir, 'rev-parse HEAD').trim()
    // The descriptor under src/deploy/cloudfoundry must end up in the jar under META-INF.
    assert jar.getEntry('META-INF/app-descriptor.yml') != null
    String tasks = gradle(dir, 'tasks', '--all')
    // Listing every task shows that privatix-internal also pulls in findbugs, cpd and
    // sonar-properties.
    assert tasks.contains('findbugsAll') && tasks.contains('cpd') && tasks.contains('generateSonarPropertiesFile')
    // No version is set, so the release plugin stays away.
    assert !tasks.contains('publishToMavenLocal')
  }

  @Test
  void releasesOnlyWithVersionAndRealArtifactId() {
    // A version with no artifactId must not add publishing tasks.
    File dir = project(folder.root, "version = '1.0'\n" + SERVICE)
    assert !gradle(dir, 'tasks', '--all').contains('publishToMavenLocal')

    // project() rewrites build.gradle in the same folder, now with an artifactId. The added task
    // prints group:artifact:version for each publication.
    project(folder.root, "version = '1.0'\next.artifactId = 'svc-core'\n" + SERVICE +
        "task printPublication { doLast { publishing.publications.each { println \"\${it.groupId}:\${it.artifactId}:\${it.version}\" } } }")
    // The group comes from ReleasePlugin, and the artifactId and version come from the script.
    assert gradle(dir, 'printPublication').contains('com.privatix:svc-core:1.0')
  }

  @Test
  void findbugsAllWritesExcludeFilterAndReports() {
    File dir = project(folder.root, """
      apply plugin: 'java'
      apply plugin: 'com.privatix.findbugs'
      sourceCompatibility = 1.8
      targetCompatibility = 1.8
      findbugs { sourceSets = [project.sourceSets.main] }
    """)
    file(dir, 'src/main/java/a/A.java', 'package a; public class A { public int one() { return 1; } }')

    gradle(dir, 'findbugsAll')

    // The exclude filter is written into the build folder before findbugs runs.
    assert new File(dir, 'build/config/findbugs/excludeFilter.xml').text.contains('FindBugsFilter')
    assert new File(dir, 'build/reports/findbugs').listFiles().length > 0
  }
}
