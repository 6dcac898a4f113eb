/*
 * Holds overridable defaults for a Hadoop and Pig Docker container: image and container names,
 * host directories with the property keys that name them, ports as strings, and a list of task
 * names; Groovy turns each field into a property with a getter and setter.
 */
package com.privatix.gradle.hadoop

class HadoopExtension {
    static final String NAME = 'hadoop'

    String dockerImageName = 'quay.io/example-org/hadoop-pig'
    String dockerContainerName = 'hadoop-pig'

    /**
     * These directories have no default, so each stays null until it is set.
     */
    File hostInputDir
    File hostOutputDir
    File hostScriptDir

    String hostInputPathProperty = 'hadoop.dir.input'
    String hostOutputPathProperty = 'hadoop.dir.output'
    String hostScriptPathProperty = 'hadoop.dir.scripts'

    String hdfsNameNodeWebAppPort = '50070'
    String hdfsDataNodeWebAppPort = '50075'
    String hdfsDataNodeDataTransferPort = '50010'
    String hdfsDataNodeMetadataOperationsPort = '50020'
    String hdfsSecondaryNameNodePort = '50090'
    String mapReduceJobHistoryWebAppPort = '19888'
    String yarnResourceManagerSchedulePort = '9030'
    String yarnResourceManagerResourceTrackerPort= '9031'
    String yarnResourceManagerPort = '9032'
    String yarnResourceManagerAdminPort = '9033'
    String yarnResourceManagerWebAppPort = '9088'
    String yarnNodeManagerLocalizerPort = '9040'
    String yarnNodeManagerWebAppPort = '9042'

    List<String> dependentTaskNames = ['bootRun', 'componentTest', 'integrationTest']
}
