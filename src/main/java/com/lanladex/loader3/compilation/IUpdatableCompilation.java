package com.lanladex.loader3.compilation;

import java.io.IOException;

/**
 * A compilation that can hand out its complete resource set, so the updater can build from it.
 */
public interface IUpdatableCompilation extends ICompilation {
	/**
	 * Returns the provider of resources that are used to create the class
	 * loader for the application or the parts the updater needs for
	 * bootstrapping. These are all resources that have been used in the
	 * compilation and/or are listed in the manifest (if any).
	 */
	ICompilationResources getCompilationResources() throws IOException;

}
