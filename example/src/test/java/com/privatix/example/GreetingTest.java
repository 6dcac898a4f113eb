/*
 * Checks that greeting the name "you" yields "Hello, you".
 */
package com.privatix.example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreetingTest {
    @Test
    public void greetsByName() {
        assertEquals("Hello, you", new Greeting().greet("you"));
    }
}
