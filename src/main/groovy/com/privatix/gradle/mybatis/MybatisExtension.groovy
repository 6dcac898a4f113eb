/*
 * Holds default driver and MyBatis versions and a generator config path, all plain strings that
 * callers can overwrite.
 */
package com.privatix.gradle.mybatis

class MybatisExtension {
  static final String NAME = 'mybatis'

  String postgresVersion = '9.4.1212'
  String mybatisVersion = '1.3.5'
  String generatorConfigPath = 'src/main/resources/mybatis-generator-config.xml'
}
