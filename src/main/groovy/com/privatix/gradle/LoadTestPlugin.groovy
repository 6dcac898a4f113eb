/*
 * Gradle plugin that reuses the named test configuration behaviour under the name 'loadTest' and
 * exposes its plugin ID constant.
 */
package com.privatix.gradle

import com.bancvue.gradle.test.NamedTestConfigurationPlugin

/**
 * This plugin extends the {@link NamedTestConfigurationPlugin} adding configuration for Load tests,
 * using the name 'loadTest'.
 */

class LoadTestPlugin extends NamedTestConfigurationPlugin {

    static final String PLUGIN_NAME = 'load-test'

    LoadTestPlugin() {
        super('loadTest')
    }
}
