/*
 * Applies the idea plugin and writes the VM parameters collected in IdeaExtExtension into the
 * default JUnit and Application run configurations of the workspace that ideaWorkspace generates.
 */
package com.privatix.gradle.ide

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.XmlProvider

class IdeExtPlugin implements Plugin<Project> {
  static final String PLUGIN_NAME = 'ide-ext'

  @Override
  void apply(Project project) {
    project.apply plugin: 'idea'
    project.configurations.maybeCreate('ideaSettings')
    IdeaExtExtension extension = IdeaExtExtension.getInstance(project)

    // Only the root project has a workspace; the parameters of every project that applies this
    // plugin go into it.
    project.rootProject.apply plugin: 'idea'
    project.rootProject.idea.workspace.iws.withXml { XmlProvider provider ->
      Node runManager = findOrAppend(provider.asNode(), 'component', [name: 'RunManager'])
      setVmParameters(runManager, 'JUnit', extension.testConfigurationVmParameters)
      setVmParameters(runManager, 'Application', extension.applicationConfigurationVmParameters)
    }
  }

  private static void setVmParameters(Node runManager, String type, List<Object> vmParameters) {
    if (vmParameters.empty) {
      return
    }
    Node configuration = findOrAppend(runManager, 'configuration', [default: 'true', type: type, factoryName: type])
    Node option = findOrAppend(configuration, 'option', [name: 'VM_PARAMETERS'])
    String existing = option.@value ?: ''
    option.@value = (existing + ' ' + IdeaExtExtension.toVmParametersString(vmParameters)).trim()
  }

  private static Node findOrAppend(Node parent, String name, Map attributes) {
    parent.children().find { it instanceof Node && it.name() == name && attributes.every { k, v -> it.attribute(k) == v } } ?:
        parent.appendNode(name, attributes)
  }
}
