/*
 * Names the seven possible compilation sources as enum constants.
 */
package com.lanladex.loader3.configuration;

/**
 * Possible compilation sources.
 * 
 */
public enum ECompilationSource
{
    FILE, JAR, ECLIPSE, EMPTY, SELF, DALVIK, SNAPSHOT
}
