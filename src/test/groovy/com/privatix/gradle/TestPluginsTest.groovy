/*
 * Runs Debian's Gradle 4.4.1 on small projects that apply load-test, integration-test and
 * sonar-properties from the freshly compiled plugin classes.
 */
package com.privatix.gradle

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipFile

import static com.privatix.gradle.GradleBuilds.*

class TestPluginsTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  // %s takes the class name. One passing JUnit test is enough for the Test task to write a results
  // XML.
  private static final String PASSING_TEST = 'import org.junit.Test; public class %s { @Test public void runs() { } }'

  @Test
  void loadTestRunsTheTestsInSrcLoadTest() {
    File dir = project(folder.root, """
      apply plugin: 'java'
      apply plugin: 'load-test'
      dependencies { testCompile 'junit:junit:4.12' }
    """)
    file(dir, 'src/loadTest/java/GreetingLoadTest.java', String.format(PASSING_TEST, 'GreetingLoadTest'))

    gradle(dir, 'loadTest')

    // The results file, named after the class, proves loadTest compiled and ran src/loadTest.
    assert new File(dir, 'build/test-results/loadTest/TEST-GreetingLoadTest.xml').exists()
  }

  @Test
  void integrationTestsRunAndZipWithPrivatixLibsApart() {
    // The project lives in a subfolder named svc. integrationTestWithType uses the IntegrationTest
    // task type directly.
    File dir = project(folder.newFolder('svc'), """
      ext.artifactId = 'svc'
      apply plugin: 'java'
      apply plugin: 'integration-test'
      dependencies {
        compile 'com.privatix:common-kafka:1.0.0'
        testCompile 'junit:junit:4.12'
      }
      task integrationTestWithType(type: com.privatix.gradle.integrationTest.IntegrationTest)
    """)
    file(dir, 'src/integrationTest/java/GreetingIntegrationTest.java', String.format(PASSING_TEST, 'GreetingIntegrationTest'))

    // Run from the folder above, so src/integrationTest is found under the project dir alone.
    gradle(folder.root, '-p', 'svc', 'integrationTest', 'integrationTestWithType', 'zipIntegrationTests')

    // Each Test task writes its results under a folder named after the task, so both runs can be
    // checked apart.
    assert new File(dir, 'build/test-results/integrationTest/TEST-GreetingIntegrationTest.xml').exists()
    assert new File(dir, 'build/test-results/integrationTestWithType/TEST-GreetingIntegrationTest.xml').exists()
    // The zip is named after the artifactId with -integration-test appended.
    List<String> entries = new ZipFile(new File(dir, 'build/distributions/svc-integration-test.zip')).entries()*.name
    // A com.privatix dependency goes under privatixLibs and a third-party one under libs. The test
    // sources keep their project path.
    assert entries.containsAll(['privatixLibs/common-kafka-1.0.0.jar', 'libs/junit-4.12.jar',
                                'src/integrationTest/java/GreetingIntegrationTest.java'])
    // common-kafka must appear only under privatixLibs, and no build script may be packed.
    assert !entries.any { it.startsWith('libs/common-kafka') || it.contains('build.gradle') }
  }

  @Test
  void sonarPropertiesNameTheExistingSourceFolders() {
    // The version set here should come back as sonar.projectVersion.
    File dir = project(folder.root, """
      version = '2.0'
      apply plugin: 'java'
      apply plugin: 'sonar-properties'
    """)
    // Only src/main/java exists, so it alone is expected in sonar.sources.
    file(dir, 'src/main/java/A.java', 'public class A { }')

    gradle(dir, 'generateSonarPropertiesFile')

    Properties properties = new Properties()
    new File(dir, 'sonar-project.properties').withReader { properties.load(it) }
    // The project name comes from rootProject.name, which project() sets to svc.
    assert properties['sonar.projectName'] == 'svc'
    assert properties['sonar.projectVersion'] == '2.0'
    assert properties['sonar.sources'] == 'src/main/java'
  }
}
