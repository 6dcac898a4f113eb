/*
 * Supplies default relative paths for Sonar analysis: coverage report locations held per instance
 * that can be reassigned, and class-level lists of test, source, binary and excluded UI paths.
 */
package com.privatix.gradle.sonar

public class SonarPropertiesExtension {

	static final String NAME = "sonar"

	String lcovUnitTestReportPath = "coverage/unitTest/lcov/lcov.info"
	String lcovIntegrationTestReportPath = "coverage/integrationTest/lcov/lcov.info"

	String jacocoAllMergePath = "build/jacoco/jacocoAllMerge.exec"

    /**
     * These lists are static, so a change made to one through any instance or through the class is
     * seen by every instance.
     */
    static List<String> testPaths = [
        "src/componentTest",
        "src/integrationTest",
        "src/test"
    ]
	static List<String> projectTestBinariesPaths = [
        "build/classes/componentTest",
        "build/classes/integrationTest",
        "build/classes/test"
    ]
	static List<String> projectSourceBinariesPaths = [
        "build/classes/main"
    ]
	static List<String> projectJavaSourceDirectoryPaths = [
        "src/main/java"
    ]
	static List<String> projectGroovySourceDirectoryPaths = [
        "src/main/groovy"
    ]

	static List<String> projectJsSourceDirectoryPaths = [
		"src/main/js"
	]

	/**
	 * Globs under src/main/js, where ** matches any directory depth.
	 */
	static List<String> uiProjectSourceExclusions = [
		"src/main/js/api-models/*.js",
		"src/main/js/**/*.config.js",
		"src/main/js/**/*.module.js",
		"src/main/js/**/*.routes.js",
		"src/main/js/bootstrap/bootstrap.js",
		"src/main/js/**/*.run.js"
	]

}
