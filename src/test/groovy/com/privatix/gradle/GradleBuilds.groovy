/*
 * Test helper: writes small projects that take the plugins from the freshly compiled classes and
 * runs Debian's Gradle 4.4.1 on them, with the docker stand-in first on PATH.
 */
package com.privatix.gradle

class GradleBuilds {
  static String pluginClasspath() {
    System.getProperty('java.class.path').split(File.pathSeparator)
        .findAll { it.endsWith('classes') && !it.endsWith('test-classes') || it =~ /gradle-plugin-stubs|snakeyaml|commons-io/ }
        .collect { "'${it}'" }.join(', ')
  }

  /** A project named svc whose build script applies the plugins, then runs the given script. */
  static File project(File dir, String script) {
    new File(dir, 'settings.gradle').text = "rootProject.name = 'svc'"
    new File(dir, 'build.gradle').text = """
      buildscript { dependencies { classpath files(${pluginClasspath()}) } }
      repositories { mavenLocal(); mavenCentral() }
      ${script}
    """
    dir
  }

  static void file(File dir, String path, String text) {
    File file = new File(dir, path)
    file.parentFile.mkdirs()
    file.text = text
  }

  static String gradle(File dir, String... tasks) {
    runGradle(dir, true, tasks)
  }

  /** Runs a build that must fail, giving its output. */
  static String gradleFails(File dir, String... tasks) {
    runGradle(dir, false, tasks)
  }

  private static String runGradle(File dir, boolean succeeds, String... tasks) {
    ProcessBuilder builder = new ProcessBuilder(['gradle', '--no-daemon', '-q'] + tasks.toList()).directory(dir).redirectErrorStream(true)
    builder.environment().put('PATH', System.getProperty('stubs.bin') + File.pathSeparator + System.getenv('PATH'))
    builder.environment().put('DOCKER_STUB_HOME', new File(dir, '.docker-stub').path)
    Process process = builder.start()
    String output = process.text
    assert (process.waitFor() == 0) == succeeds: output
    output
  }

  static String git(File dir, String args) {
    Process process = (['git'] + args.split(' ').toList()).execute(null, dir)
    String output = process.text
    assert process.waitFor() == 0
    output
  }
}
