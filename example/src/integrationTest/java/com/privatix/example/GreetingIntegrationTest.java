/*
 * Checks that Greeting puts "Hello, " before the name, so "world" gives "Hello, world".
 */
package com.privatix.example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreetingIntegrationTest {
    @Test
    public void greetsTheWorld() {
        assertEquals("Hello, world", new Greeting().greet("world"));
    }
}
