/*
 * A Gradle Test task that runs the tests of the integrationTest source set, taking its compiled
 * classes and runtime classpath from that source set.
 */
package com.privatix.gradle.integrationTest

import org.gradle.api.tasks.testing.Test

public class IntegrationTest extends Test {

    /**
     * This integration test is basically the exact same as the unit test except that it uses the
     * "src/integrationTest" directory instead of the "src/test" directory for source files.
     */
    public IntegrationTest() {

      // set defaults to match the unit test as close as possible
      testClassesDir = project.sourceSets.integrationTest.output.classesDir
      // Both lookups run in the constructor, so the integrationTest source set must already exist
      // when this task is created.
      classpath = project.sourceSets.integrationTest.runtimeClasspath
   }
}
