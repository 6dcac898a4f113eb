/*
 * Gradle plugin that, when applied, applies the internal base plugin and then the Swagger plugin
 * by their plugin IDs. It keeps the project in a field so the helper methods can reach it.
 */
package com.privatix.gradle

import com.privatix.gradle.swagger.SwaggerPlugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class PrivatixInternalRestPlugin implements Plugin<Project> {

    static final String PLUGIN_NAME = 'privatix-internal-rest'

    private Project project

    @Override
    void apply(Project project) {
        // This must be assigned before the helpers run, since both read this field.
        this.project = project
        applyPrivatixInternalPlugin()

        //Swagger plugin
        applySwaggerPlugin()
    }

    private void applyPrivatixInternalPlugin() {
        project.apply plugin: PrivatixInternalPlugin.PLUGIN_NAME
    }

    private void applySwaggerPlugin() {
        project.apply plugin: SwaggerPlugin.PLUGIN_NAME
    }
}
