/*
 * Stand-in for com.bancvue.gradle.test.ComponentTestPlugin (not served anywhere here): the componentTest
 * source set and Test task.
 */
package com.bancvue.gradle.test

class ComponentTestPlugin extends NamedTestConfigurationPlugin {
    static final String PLUGIN_NAME = 'com.bancvue.component-test'

    ComponentTestPlugin() {
        super('componentTest')
    }
}
