/*
 * Stand-in for the start class of the content application: the Lanladex stand-in under this name.
 */
package com.lanladex.content;

import com.lanladex.platform.Lanladex;

public class ContentApp extends Lanladex {
}
