/*
 * Runs `gradle mybatisGenerate` on a project that applies mybatis, against a PostgreSQL cluster of
 * its own (Debian's postgresql) in the temporary folder, with the example's schema and generator config.
 */
package com.privatix.gradle

import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipFile

import static com.privatix.gradle.GradleBuilds.*

class MybatisPluginTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  // Takes the highest installed major version, comparing directory names as numbers, so 16 beats
  // 9.
  private final String postgresBin = new File('/usr/lib/postgresql').listFiles().max { it.name as int }.path + '/bin/'
  private File data

  // Runs a PostgreSQL binary and fails the test on a nonzero exit, with the output as the message.
  // PostgreSQL refuses to run as root, so under root it runs as postgres.
  private void postgres(String... command) {
    List<String> line = [postgresBin + command[0]] + command.drop(1).toList()
    if (System.getProperty('user.name') == 'root') {
      line = ['runuser', '-u', 'postgres', '--'] + line
    }
    Process process = new ProcessBuilder(line).redirectErrorStream(true).start()
    String output = process.text
    assert process.waitFor() == 0: output
  }

  private int startDatabase() {
    File root = folder.newFolder('postgres')
    // Lets the postgres user write into the temporary folder, which belongs to the test's user.
    ['chmod', '-R', 'a+rwx', folder.root.path].execute().waitFor()
    data = new File(root, 'data')
    // Binding port 0 gets a free port from the OS. The socket is closed again, so the server can
    // take the port.
    int port = new ServerSocket(0).withCloseable { it.localPort }
    // Trust authentication lets psql and the JDBC URL connect without a password.
    postgres('initdb', '-D', data.path, '--auth=trust', '-U', 'postgres')
    // -k puts the Unix socket in the temporary folder, and -w waits until the server accepts
    // connections.
    postgres('pg_ctl', '-D', data.path, '-o', "-p ${port} -k ${root.path}", '-l', new File(root, 'log').path, '-w', 'start')
    // ON_ERROR_STOP makes psql exit nonzero at the first failing statement, so postgres() stops
    // the test on a broken schema.
    postgres('psql', '-h', 'localhost', '-p', "${port}", '-U', 'postgres', '-q', '-v', 'ON_ERROR_STOP=1',
        '-c', new File('../example/src/main/resources/schema.sql').text)
    port
  }

  @After
  void stopDatabase() {
    // data is set only once startDatabase got that far, so a test that failed earlier has no
    // server to stop. Immediate mode stops without waiting for clients.
    if (data) {
      postgres('pg_ctl', '-D', data.path, '-m', 'immediate', 'stop')
    }
  }

  @Test
  void mybatisGenerateCopiesDriverAndWritesModelAndMappersForEachTable() {
    int port = startDatabase()
    // The substitution swaps com.privatix:mybatis-generator for the public generator core. The
    // JDBC URL reaches mybatisGenerate as a system property carrying the chosen port.
    File dir = project(folder.newFolder('svc'), """
      apply plugin: 'java'
      apply plugin: 'mybatis'
      mybatis {
        postgresVersion = '42.7.4'
        generatorConfigPath = 'config/generator.xml'
      }
      configurations.mybatisGenerator.resolutionStrategy.dependencySubstitution {
        substitute module('com.privatix:mybatis-generator') with module('org.mybatis.generator:mybatis-generator-core:1.3.5')
      }
      mybatisGenerate.systemProperty 'jdbc.url', 'jdbc:postgresql://localhost:${port}/postgres'
    """)
    file(dir, 'config/generator.xml', new File('../example/src/main/resources/mybatis-generator-config.xml').text)
    new File(dir, 'src/main/java').mkdirs()

    gradle(dir, 'mybatisGenerate')

    // The PostgreSQL driver jar has to be copied to build/postgresql.jar with its Driver class
    // inside.
    assert new ZipFile(new File(dir, 'build/postgresql.jar')).getEntry('org/postgresql/Driver.class')
    assert new File(dir, 'build/build.gradle').text == new File(dir, 'build.gradle').text
    File generated = new File(dir, 'src/main/java/com/privatix/example/db')
    // Sorting makes the listing order-independent: a model, a mapper interface and a mapper XML
    // for each of the two tables.
    assert generated.list().sort() == ['Farewell.java', 'FarewellMapper.java', 'FarewellMapper.xml',
                                       'Greeting.java', 'GreetingMapper.java', 'GreetingMapper.xml']
    assert new File(generated, 'Farewell.java').text.contains('private String language;')
  }
}
