/*
 * Gradle extension that holds lists of project names and turns them into dynamic-version
 * dependency coordinates.
 */
package com.privatix.gradle

class LinkageExtension {
    static final String NAME = 'linkage'

    /**
     * Additional project names; each is turned into a 'com.privatix:<name>:+' auxillary dependency.
     */
    List<String> additionalDependencies = []

    /**
     * Project names whose integration tests are triggered; each is also turned into a 'com.privatix:<name>:+' auxillary dependency.
     */
    List<String> triggerIntegrationTests = []

    /**
     * Trigger names come first and duplicates are kept. For example, trigger ['a'] and additional
     * ['b'] give ['com.privatix:a:+', 'com.privatix:b:+']; toString turns each GString into a
     * String.
     */
    List<String> getAuxillaryDependencies() {
        (triggerIntegrationTests + additionalDependencies).collect { "com.privatix:${it}:+".toString() }
    }
}
