/*
 * Looks up configuration options by key and writes diagnostic text into a builder the caller
 * supplies.
 */
package com.lanladex.loader3.configuration;

public interface IConfigurationParameters
{
    String getOption (String key);
    void diagnostics (StringBuilder sb);
}
