/*
 * Property names and allowed values for choosing a Selenium Grid hub and a node's platform,
 * browser and version, with defaults for each.
 */
package com.privatix.selenium.grid

class SeleniumGridConstants {

  // default
  static final String SELENIUM_GRID_HUB_URL_PROPERTY_NAME = 'selenium.grid.hub.url'
  static final String DEFAULT_SELENIUM_GRID_HUB_URL = 'http://203.0.113.10:4444/wd/hub'

  // capabilities
  static final String SELENIUM_GRID_NODE_PLATFORM = 'selenium.grid.node.platform'
  static final String SELENIUM_GRID_NODE_BROWSER = 'selenium.grid.node.browser'
  static final String SELENIUM_GRID_NODE_VERSION = 'selenium.grid.node.version'

  // allowed values
  static final String PLATFORM_LINUX = 'linux'
  static final String PLATFORM_WINDOWS = 'windows'
  static final String PLATFORM_MAC = 'mac'

  static final String BROWSER_CHROME = 'chrome'
  static final String BROWSER_FIREFOX = 'firefox'
  /**
   * Standard WebDriver browserName for Internet Explorer, two lowercase words with a space, unlike
   * the constant's abbreviation.
   */
  static final String BROWSER_IE = 'internet explorer'
  static final String BROWSER_EDGE = 'edge'
  static final String BROWSER_SAFARI = 'safari'

  // defaults
  static final String DEFAULT_PLATFORM = PLATFORM_WINDOWS
  static final String DEFAULT_BROWSER = BROWSER_IE
  static final String DEFAULT_VERSION = 'latest'
}
