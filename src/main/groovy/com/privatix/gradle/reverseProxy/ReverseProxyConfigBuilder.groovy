/*
 * Builds a reverse-proxy configuration map keyed by service name, adding one entry per call to
 * addServiceConfig. Each call takes a collection of jar files and opens a URLClassLoader over
 * them. It reads server.port from application.properties and scans the jars for Swagger JSON
 * files, whose apis and operations become path and method endpoints. The service name and port
 * then fill a fixed set of environment URL templates. Calls can be chained, and build returns the
 * accumulated map itself rather than a copy.
 */
package com.privatix.gradle.reverseProxy

import java.util.jar.JarFile

import org.apache.commons.io.IOUtils
import org.gradle.api.Project
import groovy.json.JsonSlurper

class ReverseProxyConfigBuilder {
    private Project project
    /**
     * Keyed by service name, so adding the same name again replaces the earlier entry.
     */
    private HashMap<String, Object> asBuilt = new HashMap<>()

    ReverseProxyConfigBuilder(Project project) {
        this.project = project
    }

    public ReverseProxyConfigBuilder addServiceConfig(config, name) {
        def metadata = extractMetadataFromConfig(config)
        asBuilt.put(name, [
                name        : name,
                environments: buildEnvironmentSet(name, metadata.port),
                endpoints   : metadata.endpoints
        ])
        return this
    }

    public Map<String, Object> build() {
        return asBuilt
    }

    private HashMap<String, Object> buildEnvironmentSet(String artifact, int port) {
        // The lookup yields null when the cfFoundation property is unset, which selects the
        // default below.
        String cfFoundation = this.project.getProperties().get("cfFoundation")
        if (cfFoundation == null) {
            // Default foundation when the project does not set one
            cfFoundation = "oscf-dev"
        }

        return [
                'dev-apps': String.format("https://%s-dev-apps.app.${cfFoundation}.platformcloud.example", artifact),
                'local'   : String.format("http://@HOST_ADDRESS@:%d", port),
                'local-ui': String.format("http://nginx-internal-proxy"),
                'token'   : String.format("https://%s-@CF_SPACE@.app.@CF_FOUNDATION@.platformcloud.example", artifact),
                'docker'  : String.format("http://local.docker:%d", port),
                'ansible' : String.format("https://%s-{{ cf_space }}-apps.app.{{ domain_prefix }}.platformcloud.example", artifact),
                'sandbox' : String.format("https://%s-dev-apps.app.oscf-sandbox.platformcloud.example", artifact),
        ]
    }

    private def extractMetadataFromConfig(config) {
        def urls = []
        for (e in config) {
            urls << e.toURI().toURL()
        }

        // The loader spans all the given jars, so application.properties and each Swagger file
        // resolve from the first jar in list order that holds them, after the parent loader.
        URLClassLoader ucl = new URLClassLoader(urls as URL[])

        ucl.withCloseable {
            [
                    port     : readServerPortFromApplicationProperties(ucl),
                    endpoints: readEndpointsFromSwaggerFiles(buildListOfSwaggerFiles(config), ucl)
            ]
        }
    }

    private ArrayList buildListOfSwaggerFiles(config) {
        def resourceUrls = []
        // Entry names from every jar go into one list, so a name found in two jars appears twice
        // and is loaded twice through the shared class loader.
        for (e in config) {
            JarFile jarFile = new JarFile(e)
            // Swagger api descriptions, excluding the service listing itself
            jarFile.entries()
                    .findAll({
                        it.name.startsWith('static/swagger/api-json') &&
                                it.name.endsWith('json') &&
                                !it.name.equals('static/swagger/api-json/service.json')
                    })
                    .each({ resourceUrls << it.name })
            jarFile.close()
        }
        resourceUrls
    }

    private int readServerPortFromApplicationProperties(ClassLoader ucl) {
        def props = new Properties()
        def stream = ucl.getResourceAsStream('application.properties')
        stream.withCloseable {
            props.load(stream)
        }
        // server.port must be present and numeric, otherwise parseInt throws and the service is
        // never added.
        Integer.parseInt(props.getProperty('server.port'))
    }

    private ArrayList readEndpointsFromSwaggerFiles(resourceUrls, ClassLoader ucl) {
        def endpoints = []
        resourceUrls.each {
            ucl.getResourceAsStream(it).withCloseable {
                def content = IOUtils.toString(it)
                def parsed = new JsonSlurper().parseText(content)
                def resourcePath = parsed['resourcePath']
                // A file without a resourcePath contributes no endpoints.
                if (resourcePath != null) {
                    parsed['apis'].each {
                        def methods = []
                        // Each operation adds its HTTP method, so an api with GET and POST yields
                        // [path: p, methods: ['GET', 'POST']].
                        it['operations'].each {
                            methods << it['method']
                        }
                        endpoints << [path: it.path, methods: methods]
                    }
                }
            }
        }
        // Sorts the collected list in place and returns it as the method's result.
        endpoints.sort()
    }
}
