/*
 * A Copy task that can drop the folders of the files it copies.
 */
package com.privatix.gradle.support

import org.gradle.api.file.FileCopyDetails
import org.gradle.api.tasks.Copy

class CopyExt extends Copy {

  /**
   * Copies every file straight into the destination dir.
   */
  void flatten() {
    flattenInto('.')
  }

  /**
   * Copies every file straight into the given dir under the destination dir.
   */
  void flattenInto(String dir) {
    includeEmptyDirs = false
    eachFile { FileCopyDetails details -> details.path = "${dir}/${details.name}" }
  }
}
