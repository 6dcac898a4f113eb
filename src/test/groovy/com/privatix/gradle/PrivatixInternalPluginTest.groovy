/*
 * Runs Debian's Gradle 4.4.1 on a small project that applies privatix-internal from the freshly
 * compiled plugin classes.
 */
package com.privatix.gradle

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.jar.JarFile

class PrivatixInternalPluginTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  private static String pluginClasspath() {
    System.getProperty('java.class.path').split(File.pathSeparator)
        .findAll { it.endsWith('classes') && !it.endsWith('test-classes') || it =~ /gradle-plugin-stubs|snakeyaml|commons-io/ }
        .collect { "'${it}'" }.join(', ')
  }

  private String gradle(File dir, String... tasks) {
    Process process = new ProcessBuilder(['gradle', '--no-daemon', '-q'] + tasks.toList()).directory(dir).redirectErrorStream(true).start()
    String output = process.text
    assert process.waitFor() == 0: output
    output
  }

  @Test
  void buildsJarWithGitShaAndAppDescriptor() {
    File dir = folder.root
    new File(dir, 'settings.gradle').text = "rootProject.name = 'svc'"
    new File(dir, 'build.gradle').text = """
      buildscript { dependencies { classpath files(${pluginClasspath()}) } }
      ext.artifactId = 'svc'
      apply plugin: 'privatix-internal'
      sourceCompatibility = 1.8
      targetCompatibility = 1.8
      jacoco.toolVersion = '0.8.8'
      repositories { mavenCentral() }
      task printJacoco { doLast { println "jacoco=\${project.extensions.getByName('jacoco').toolVersion}" } }
    """
    new File(dir, 'src/main/java/a').mkdirs()
    new File(dir, 'src/main/java/a/A.java').text = 'package a; public class A { public int one() { return 1; } }'
    new File(dir, 'src/deploy/cloudfoundry').mkdirs()
    new File(dir, 'src/deploy/cloudfoundry/app-descriptor.yml').text = 'applications: []\n'
    ['init', 'add .', '-c user.name=t -c user.email=t@t commit -qm first'].each { gradleFreeGit(dir, it) }

    gradle(dir, 'jar')

    JarFile jar = new JarFile(new File(dir, 'build/libs/svc.jar'))
    String sha = gradleFreeGit(dir, 'rev-parse HEAD').trim()
    assert jar.manifest.mainAttributes.getValue('Git-Commit-SHA') == sha
    assert jar.getEntry('META-INF/app-descriptor.yml') != null
    assert gradle(dir, 'tasks', '--all').contains('findbugsAll')
  }

  private static String gradleFreeGit(File dir, String args) {
    Process process = (['git'] + args.split(' ').toList()).execute(null, dir)
    String output = process.text
    assert process.waitFor() == 0
    output
  }
}
