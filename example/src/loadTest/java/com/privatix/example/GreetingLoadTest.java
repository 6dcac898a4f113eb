/*
 * Calls one Greeting instance 100000 times with the numbers 0 to 99999 as names, checking that
 * each result is "Hello, " followed by that number.
 */
package com.privatix.example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreetingLoadTest {
    @Test
    public void greetsManyTimes() {
        Greeting greeting = new Greeting();
        for (int i = 0; i < 100000; i++) {
            assertEquals("Hello, " + i, greeting.greet(String.valueOf(i)));
        }
    }
}
