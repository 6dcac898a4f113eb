/*
 * Gathers the SonarQube analysis property keys and the scanner's properties file name as shared
 * string constants, so every caller spells each key the same way.
 */
package com.privatix.gradle.sonar

public class SonarConstants {
    final static String SONAR_PROJECT_NAME = 'sonar.projectName'
    final static String SONAR_PROJECT_VERSION = 'sonar.projectVersion'
    final static String SONAR_PROJECT_KEY = 'sonar.projectKey'
    final static String SONAR_SOURCES = 'sonar.sources'
    final static String SONAR_TESTS = 'sonar.tests'
    final static String SONAR_JAVA_BINARIES = 'sonar.java.binaries'
    final static String SONAR_JAVA_TEST_BINARIES = 'sonar.java.test.binaries'
    final static String SONAR_GROOVY_BINARIES = 'sonar.groovy.binaries'
    /**
     * Groovy and Java analysis read the integration-test JaCoCo report from separate keys.
     */
    final static String GROOVY_JACOCO_IT_REPORT_PATH = 'sonar.groovy.jacoco.itReportPath'
    final static String JACOCO_IT_REPORT_PATH = 'sonar.jacoco.itReportPath'
    final static String JS_LCOV_REPORT_PATH = 'sonar.javascript.lcov.reportPath'
    final static String JS_LCOV_IT_REPORT_PATH = 'sonar.javascript.lcov.itReportPath'
    /**
     * Sonar reads the exclusion keys as comma-separated path patterns.
     */
    final static String SONAR_EXCLUSIONS = "sonar.exclusions"
    final static String SONAR_TEST_EXCLUSIONS = "sonar.test.exclusions"
    /**
     * The scanner reads this file from the project base directory.
     */
    final static String SONAR_PROJECT_PROPERTIES_FILENAME = "sonar-project.properties"
}
