/*
 * The library calls that the plugins and services use directly, without a Gradle build.
 */
package com.privatix.gradle

import com.privatix.gradle.exceptions.UnsupportedOsException
import com.privatix.gradle.reverseProxy.NetworkUtil
import com.privatix.gradle.support.TaskMatcher
import org.junit.Test

class LibraryCallsTest {
  @Test
  void taskMatcherTakesAbbreviationsInOrder() {
    TaskMatcher matcher = new TaskMatcher()
    // The cases show that the parts of an abbreviation must match in order: 'cJ' matches but 'Jc'
    // does not, and an empty name matches nothing.
    assert matcher.isMatchingTask('cJ', 'compileJava')
    assert matcher.isMatchingTask('compileJava', 'compileJava')
    assert !matcher.isMatchingTask('Jc', 'compileJava')
    assert !matcher.isMatchingTask('jar', 'compileJava')
    assert !matcher.isMatchingTask('', 'compileJava')
  }

  @Test
  void linkagePutsTriggersBeforeAdditionalDependencies() {
    // The expected order is each trigger, then each additional dependency, each mapped to
    // com.privatix:<name>:+, which means any version.
    LinkageExtension linkage = new LinkageExtension(triggerIntegrationTests: ['a'], additionalDependencies: ['b'])
    assert linkage.auxillaryDependencies == ['com.privatix:a:+', 'com.privatix:b:+']
  }

  @Test
  void unsupportedOsExceptionNamesTheSystemAndTheSupportedOnes() {
    String os = System.getProperty('os.name').toLowerCase(Locale.ENGLISH)
    assert new UnsupportedOsException().message.startsWith("Unsupported operating system detected: ${os} ")
    assert new UnsupportedOsException('macOS').message.endsWith(', Supported systems are: macOS')
  }

  @Test
  void firstReasonableIpAddressIsRoutable() {
    // The address must be reachable from other hosts, so loopback, link-local and wildcard
    // addresses all fail the check.
    InetAddress address = InetAddress.getByName(NetworkUtil.firstReasonableIPAddress)
    assert !address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.isAnyLocalAddress()
  }
}
