/*
 * Stand-in for com.bancvue.gradle.ResourceResolver (not served anywhere here): reads a resource
 * of the plugin classpath as text.
 */
package com.bancvue.gradle

import org.gradle.api.GradleException
import org.gradle.api.Project

class ResourceResolver {
    private ClassLoader classLoader

    static ResourceResolver create(Project project) {
        new ResourceResolver(classLoader: ResourceResolver.classLoader)
    }

    String getResourceContent(String path) {
        URL resource = classLoader.getResource(path)
        if (resource == null) {
            throw new GradleException("Resource not found on the plugin classpath: ${path}")
        }
        resource.text
    }
}
