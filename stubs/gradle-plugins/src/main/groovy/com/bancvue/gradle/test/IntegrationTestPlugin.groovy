/*
 * Stand-in for com.bancvue.gradle.test.IntegrationTestPlugin (not served anywhere here): the integrationTest
 * source set and Test task.
 */
package com.bancvue.gradle.test

class IntegrationTestPlugin extends NamedTestConfigurationPlugin {
    static final String PLUGIN_NAME = 'com.bancvue.integration-test'

    IntegrationTestPlugin() {
        super('integrationTest')
    }
}
