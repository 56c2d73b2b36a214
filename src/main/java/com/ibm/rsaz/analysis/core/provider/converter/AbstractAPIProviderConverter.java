package com.ibm.rsaz.analysis.core.provider.converter;

/**
 * Converts the static-analysis API results of a provider.
 */
public abstract class AbstractAPIProviderConverter {
}
