/*
 * Builds a greeting by putting "Hello, " before the name; string concatenation turns a null name
 * into "Hello, null".
 */
package com.privatix.example;

public class Greeting {
    public String greet(String name) {
        return "Hello, " + name;
    }
}
