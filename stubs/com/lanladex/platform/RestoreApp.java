/*
 * Stand-in for the start class of the online restore application: the Lanladex stand-in under
 * this name.
 */
package com.lanladex.platform;

public class RestoreApp extends Lanladex {
}
