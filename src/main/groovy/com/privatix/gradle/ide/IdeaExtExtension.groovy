/*
 * Collects the VM parameters (key=value, or a closure giving one) that ideaWorkspace writes into
 * the default JUnit and Application run configurations of the IDEA workspace.
 */
package com.privatix.gradle.ide

import org.gradle.api.Project

class IdeaExtExtension {
  static final String NAME = 'ideaExt'

  List<Object> testConfigurationVmParameters = []
  List<Object> applicationConfigurationVmParameters = []

  static IdeaExtExtension getInstance(Project project) {
    project.extensions.findByType(IdeaExtExtension) ?: project.extensions.create(NAME, IdeaExtExtension)
  }

  void testConfigurationVmParameter(Object vmParameter) {
    testConfigurationVmParameters << vmParameter
  }

  void applicationConfigurationVmParameter(Object vmParameter) {
    applicationConfigurationVmParameters << vmParameter
  }

  /**
   * Closures are called only here, when the workspace is written, so they see the final settings.
   */
  static String toVmParametersString(List<Object> vmParameters) {
    vmParameters.collect { "-D${it instanceof Closure ? it.call() : it}" }.join(' ')
  }
}
