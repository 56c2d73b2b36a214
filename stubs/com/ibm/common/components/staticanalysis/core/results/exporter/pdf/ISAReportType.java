/*
 * Stand-in for IBM's static-analysis result component (com.ibm.common.components.staticanalysis),
 * which no package registry serves: only the members the analysis core calls, written from its callers.
 */
package com.ibm.common.components.staticanalysis.core.results.exporter.pdf;

/**
 * A report type that a provider supports.
 */
public interface ISAReportType {
}
