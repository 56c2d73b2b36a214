package com.ibm.rsaz.analysis.core.factory;

/**
 * The factory of the projects that a provider analyzes.
 */
public abstract class AbstractProjectFactory {
}
