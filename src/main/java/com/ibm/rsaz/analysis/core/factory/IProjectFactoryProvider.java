package com.ibm.rsaz.analysis.core.factory;

/**
 * Gives the project factory of an analysis provider.
 */
public interface IProjectFactoryProvider {

	/**
	 * @return the project factory
	 */
	AbstractProjectFactory getProjectFactory();
}
