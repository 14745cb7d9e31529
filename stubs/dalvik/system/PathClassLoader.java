/*
 * Stand-in for Android's dalvik.system.PathClassLoader, which exists only on Android: loads the
 * classes of the file at dexPath read as a jar. Packaged as target/stubs/dalvik.jar.
 */
package dalvik.system;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class PathClassLoader extends URLClassLoader {

    public PathClassLoader(String dexPath, String libraryPath, ClassLoader parent) throws MalformedURLException {
        super(new URL[] { new File(dexPath).toURI().toURL() }, parent);
    }
}
