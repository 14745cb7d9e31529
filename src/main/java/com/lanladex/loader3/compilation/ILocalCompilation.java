package com.lanladex.loader3.compilation;

import java.io.IOException;

/**
 * A compilation stored on this machine. It is resolved first, and a class loader is only created
 * once resolve has returned true.
 */
public interface ILocalCompilation extends ICompilation {

	/**
	 * Verifies that this compilation has all information available to create a
	 * class loader from it. All resources might exist and be fine, or they
	 * might be downloaded from anywhere at this point.
	 * 
	 * @return true if the resolve process has been successful. In this case the
	 *         class loader can be created and the software can be run. false if
	 *         there were errors, usually connection or data corruption problems
	 */
	boolean resolve() throws IOException;
}
