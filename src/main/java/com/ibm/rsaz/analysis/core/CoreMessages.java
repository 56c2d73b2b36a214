/*
 * Holds the core's translatable texts as static string fields. NLS fills them when the class
 * loads, using each field's name as the key in the message bundle.
 */
package com.ibm.rsaz.analysis.core;

import org.eclipse.osgi.util.NLS;

/**
 * The translatable messages of the analysis core.
 */
@SuppressWarnings("nls")
public class CoreMessages extends NLS {
	/**
	 * The bundle base name resolves to messages.properties, plus any locale variants, in this
	 * package.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rsaz.analysis.core.messages";

	public static String AnalysisDataCollectorsManager_Progress_Label;
	public static String analysis_processing;
	public static String building_rules_error_;
	public static String category_build_error_;
	public static String data_collector_dependency_warning;
	public static String execute_analyzeCategory_failure;
	public static String execute_analyzeProvider_failure;
	public static String history_item_label;
	public static String history_resultsPending;
	public static String history_timestamp_format;
	public static String invalid_analysis_element_error;
	public static String invalid_analysis_exporter;
	public static String label_parameter_severity;
	public static String label_parameter_severity_blocker;
	public static String label_parameter_severity_critical;
	public static String label_parameter_severity_description;
	public static String label_parameter_severity_info;
	public static String label_parameter_severity_major;
	public static String label_parameter_severity_minor;
	public static String label_parameter_severity_recommendation;
	public static String label_parameter_severity_severe;
	public static String label_parameter_severity_warning;
	public static String provider_build_error_;
	public static String quickfix_all;
	public static String quickfix_none;

	static {
		// NLS.initializeMessages assigns each public static String field the value of the key with
		// the same name. If a key is missing, the field gets a placeholder text instead.
		NLS.initializeMessages(BUNDLE_NAME, CoreMessages.class);
	}

	/**
	 * The private constructor keeps the class from being instantiated, since only its static
	 * fields are used.
	 */
	private CoreMessages() {
	}
}
