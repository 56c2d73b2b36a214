package com.ibm.rsaz.analysis.core.factory;

/**
 * The project factory of the providers that name no other.
 */
public final class GenericProjectFactory extends AbstractProjectFactory {

	private static final GenericProjectFactory INSTANCE = new GenericProjectFactory();

	private GenericProjectFactory() {
	}

	/**
	 * @return the single instance
	 */
	public static GenericProjectFactory getInstance() {
		return INSTANCE;
	}
}
