/*
 * Checks that parsing keeps only words starting with a dash as options and splits each one at its
 * first equals sign. It also checks that diagnostics lists the options in the order they were
 * given.
 */
package com.lanladex.loader3.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommandLineParametersTest {

    @Test
    public void parsesOptionsAndPassesOverOtherWords() {
        CommandLineParameters parameters = new CommandLineParameters();
        parameters.parseArguments(new String[] { "-compilation=NAS", "-noupdate", "hello", "-", "-a=b=c", "x=y" });
        assertEquals("NAS", parameters.getOption("compilation"));
        // A flag with no equals sign reads back as an empty string, not null.
        assertEquals("", parameters.getOption("noupdate"));
        assertEquals("b=c", parameters.getOption("a"));
        assertNull(parameters.getOption("hello"));
        assertNull(parameters.getOption("x"));
        assertNull(parameters.getOption(""));
        StringBuilder sb = new StringBuilder();
        parameters.diagnostics(sb);
        // The expected line keeps insertion order and leaves out the bare "-" and the words
        // without a dash.
        assertEquals("Command line options: compilation=NAS noupdate= a=b=c\n", sb.toString());
    }
}
