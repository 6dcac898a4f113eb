/*
 * Decides whether shortName abbreviates name: the first characters must be equal and every
 * shortName character must occur in name in the same order, so "cJ" matches "compileJava".
 */
package com.privatix.gradle.support

class TaskMatcher {
    boolean isMatchingTask(String shortName, String name ) {
        if( shortName.isEmpty() || name.isEmpty() || shortName[0] != name[0] ) {
            return false
        }

        def nameIterator = name.iterator()

        int j = 0

        while( j < shortName.size() ) {
            boolean match = false

            // Try and find the current character of the short name further down in the full name
            // We only advance on either the short or the full name if we get a character match
            // We we fail to find a match it's possible that we have incorrect state so bail
            while( nameIterator.hasNext() ) {
                // One iterator is shared across all shortName characters, so each search resumes
                // after the previous match and "Jc" fails against "compileJava".
                if( shortName[j] == nameIterator.next() ) {
                    match = true
                    break
                }
            }

            if( match == false ) {
                return false
            }

            j++
        }

        return true
    }
}
