/*
 * Generates an nginx config file for a Gradle build by reading a template (or an existing override
 * file), finding the `### REVERSE PROXY MAP ###` marker line and inserting `location` blocks built
 * from a proxy config map. Subclasses supply the environment key to use for each service and for
 * the login route. One path maps every endpoint path to its service URL and adds a JSON 404 for
 * `/api` plus a login block. The other maps first path segments to a local URL if it answers, else
 * to a deployed one. Both write the result to `into`, creating parent directories first.
 */
package com.privatix.gradle.reverseProxy

import groovy.transform.PackageScope
import org.gradle.api.DefaultTask
import org.gradle.api.logging.LogLevel
import sun.security.x509.IPAddressName

abstract class NginxConfigGeneratorBaseTask extends DefaultTask {
    File from
    File into
    File overrideNginxConfig
    IPAddressName ipAddress

    /**
     * DSL-style setters like this one store the value and return it, so build scripts can write
     * `from file(...)`.
     */
    def from(final File src) {
        this.from = src
        return src
    }

    def into(final File dest) {
        this.into = dest
        return dest
    }

    def overrideNginxConfig(final File value) {
        this.overrideNginxConfig = value
        return value
    }

    IPAddressName ipAddress(final String ian) {
        this.ipAddress = new IPAddressName(ian)
        return ipAddress
    }

    /**
     * The returned value is used as a key into a service's 'environments' map to pick its URL.
     */
    abstract String environmentForServiceName(final String serviceName)

    abstract String environmentForLoginService()

    /**
     * proxyConfig maps service name to a map with 'endpoints' (each holding 'path' and a 'methods'
     * list) and 'environments' (environment name to URL).
     */
    def generateNginxConfigFromBuilderMap(final proxyConfig) {
        HashMap paths = [:]
        for (serviceName in proxyConfig.keySet()) {
            project.logger.info("configuring ${serviceName}")
            for (endpoint in proxyConfig[serviceName]['endpoints']) {
                // Drops the leading character, normally '/', so the block reads `/api/<path>`.
                String path = endpoint['path'].substring(1)
                project.logger.info("adding endpoint ${path}")
                def env = environmentForServiceName(serviceName)
                String serviceUrl = proxyConfig[serviceName]['environments'][env]
                project.logger.info("serviceUrl = ${serviceUrl}")
                def pattern = ~/\{\S+\}/
                def joiner = '='
                if ((path =~ pattern).find()) {
                    path = path.replaceAll(pattern, '[^/]*')
                    joiner = '~'
                }
                // The first endpoint to claim a path wins. Later ones with the same path are
                // logged at ERROR level and dropped, so their verbs are not allowed.
                if (paths.containsKey(path)) {
                    project.logger.log(LogLevel.ERROR, "ERROR: path=${path} with verbs='${endpoint['methods']}' would overwrite config${paths.get(path)}. Not mapping duplicate path's verbs to existing path until ATT-549 is fixed.")
                } else {
                    paths.put(path, """
location ${joiner} /api/${path} {
    limit_except ${endpoint['methods'].join(" ")} {
        deny all;
    }
    set \$block_host "${serviceUrl}";
    rewrite ^/api(/.*)\$ \$1 break;
    proxy_pass \$block_host;
    proxy_pass_request_headers on;
}
""")
                    project.logger.quiet("mapping /api/${path} for verbs ${endpoint['methods']} to ${serviceUrl}")
                }
            }
        }

        // A set, existing override file is used as the template in place of `from`.
        def content = (overrideNginxConfig?.exists()) ? overrideNginxConfig.readLines() : from.readLines()
        def loginEnv = environmentForLoginService()

        // sort paths by decreasing length so longer matches are picked up first
        paths = paths.sort { a, b -> b.key.length() <=> a.key.length() }

        // The label lets each branch stop after the first marker. Later markers are left
        // untouched.
        loop:
        for (int i = 0; i < content.size(); i++) {
            if (content[i] =~ /### REVERSE PROXY MAP ###/) {
                // Each later add at i + 1 goes above what is already there. The final order is:
                // login block, `/api` 404 block, then the sorted paths.
                content.addAll(i + 1, paths.values())
                content.add(i + 1, """
location /api {
    # force invalid /api requests to return Content-Type: application/json
    types { }
    default_type application/json;
    return 404 '{"statusCode": "NOT_FOUND"}';
}
""")
                // The local login target uses the host address placeholder, which is replaced at
                // the end of this method.
                if (loginEnv == 'local' || loginEnv == 'local-ui') {
                    content.add(i + 1, """
location /login {
    set \$block_host "http://@HOST_ADDRESS@:8008";
    proxy_pass \$block_host;
}
""")
                    break loop
                }

                if (loginEnv == 'token') {
                    content.add(i + 1, """
location /login {
    set \$block_host "https://admin-login-@CF_SPACE@.app.@CF_FOUNDATION@.platform.example";
    proxy_pass \$block_host;
}
""")
                    break loop
                }

                if (loginEnv == 'dev-apps') {
                    content.add(i + 1, """
location /login {
    set \$block_host "https://admin-login-${loginEnv}.app.pivotal-dev.platform.example";
    proxy_pass \$block_host;
}
""")
                    break loop
                }

                if (loginEnv == 'dev') {
                    content.add(i + 1, """
location /login {
    set \$block_host "https://admin-login-${loginEnv}.app.pivotal.platform.example";
    proxy_pass \$block_host;
}
""")
                    break loop
                }

                if (loginEnv == 'ansible') {
                    content.add(i + 1, """
location /login {
    set \$block_host "https://admin-login-{{ cf_space }}-apps.app.{{ domain_prefix }}.platform.example";
    proxy_pass \$block_host;
}
""")
                }
                // Any other login environment, including 'ansible', still ends the search here.
                // Unknown values insert no login block.
                break loop
            }
        }

        into.parentFile.mkdirs()
        def nl = System.getProperty("line.separator")
        content = content.join(nl) + nl
        // The replacement covers the whole output, template lines included, not only the generated
        // blocks.
        into.text = content.replace("@HOST_ADDRESS@", resolveIPAddress())
    }

    // Forward api calls to a local instance of the service if available, else forward them to the deployed service
    def generateNginxConfigForLocalProxyFromBuilderMap(proxyConfig) {
        def paths = [:]

        def endpoints = getTopLevelEndpoints(proxyConfig)

        for (Map.Entry entry in endpoints) {
            // The primary URL comes from the service's 'local' environment, with the host
            // placeholder resolved before probing.
            def primaryUrl = entry.value.primaryUrl.replace("@HOST_ADDRESS@", resolveIPAddress())
            def fallbackUrl = entry.value.fallbackUrl
            // Each endpoint opens a live connection during the build, so the choice reflects what
            // is running when the task runs.
            def serviceUrl = isAvailable(primaryUrl) ? primaryUrl : fallbackUrl

            project.logger.debug("serviceUrl = ${serviceUrl}")
            paths.put(entry.key, """
location ^~ /${entry.key} {
    set \$block_host "${serviceUrl}";
    rewrite ^(/.*)\$ \$1 break;
    proxy_pass \$block_host;
    proxy_pass_request_headers on;
}
""")
        }

        def content = overrideNginxConfig?.exists() ? overrideNginxConfig.readLines() : from.readLines()
        // There is no break here, so every marker line receives the blocks. `^~` makes them prefix
        // matches that take priority over regex locations.
        for (int i = 0; i < content.size(); i++) {
            if (content[i] =~ /### REVERSE PROXY MAP ###/) {
                content.addAll(i + 1, paths.values())
            }
        }
        into.parentFile.mkdirs()
        def nl = System.getProperty("line.separator")
        content = content.join(nl) + nl
        // Unlike the other generator, `@HOST_ADDRESS@` in the template itself is not replaced.
        into.text = content
    }

    /**
     * Keys are the first path segment, e.g. `/users/1/roles` gives `users`. A later endpoint
     * sharing a segment overwrites the earlier entry, even from another service.
     */
    private Map<String, UrlGroup> getTopLevelEndpoints(proxyConfig) {
        Map endpoints = [:]

        project.logger.debug("getting top level endpoints")
        for (serviceName in proxyConfig.keySet()) {
            for (endpoint in proxyConfig[serviceName]['endpoints']) {
                String path = endpoint['path'].substring(1)
                String topLevelEndpoint = path.split("/").length > 0 ? path.split("/")[0] : path
                String primaryUrl = proxyConfig[serviceName]['environments']['local']

                def envForFallback = environmentForServiceName(serviceName)
                String fallbackUrl = proxyConfig[serviceName]['environments'][envForFallback]

                endpoints.put(topLevelEndpoint, new UrlGroup(primaryUrl: primaryUrl, fallbackUrl: fallbackUrl))
            }
        }

        return endpoints
    }

    /**
     * Any completed connection counts as available, whatever HTTP status would follow. Only
     * ConnectException yields false; other I/O errors propagate to the task.
     */
    private boolean isAvailable(String serviceUrl) {
        def url = new URL(serviceUrl)
        HttpURLConnection connection = null
        try {
            connection = url.openConnection()
            connection.requestMethod = "GET"
            connection.connect()
            return true
        } catch (ConnectException ce) {
            return false // fall through the finally block
        } finally {
            connection?.disconnect()
        }
    }

    private String resolveIPAddress() {
        if (ipAddress == null) {
            // Without an explicit ipAddress, the host address is detected from the machine's
            // network interfaces.
            return NetworkUtil.getFirstReasonableIPAddress()
        }
        return ipAddress.getName()
    }

    @PackageScope
    static class UrlGroup {
        String primaryUrl
        String fallbackUrl
    }
}
