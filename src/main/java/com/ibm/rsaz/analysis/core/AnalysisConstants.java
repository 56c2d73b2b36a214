package com.ibm.rsaz.analysis.core;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Constants shared by the analysis core and UI plug-ins; NLS warnings are suppressed because these
 * strings are identifiers, keys and paths rather than user-visible text.
 */
@SuppressWarnings("nls")
public class AnalysisConstants {
	
	// List of PROVIDERMANAGER XML element
	public static final String[] XML_ELEMENT_TAGS = new String[] { "PROVIDERMANAGER", "PROVIDER", "CATEGORY", "RULE", "RESULT" };
	
	// No results indicator
	public static final String NO_RESULTS_KEY = "noResults";
	
	// Generic String values
	public static final String EQUALS = "=";
	public static final String ONE = "1";
	public static final String BLANK = "";
	public static final String SPACE = " ";
	public static final String DOT = ".";
	public static final String COMMA = ",";
	public static final String TAB = "\t";
	public static final String NEWLINE = "\n";
	/**
	 * Has the same value as COMMA but names the separator used when a list is stored as one
	 * string, so the two can diverge.
	 */
	public static final String LIST_DELIMITER = ",";
	
	public static final String VARIABLE_TOKEN_OPEN = "<";
	public static final String VARIABLE_TOKEN_CLOSE = ">";
	public static final String VARIABLE_LABEL = ".variable.";
	
	// An OS-dependent line separator.
	public static final String LINE_SEPARATOR =  System.getProperty("line.separator");

	public static final String STAR = "*";
	public static final String DOUBLE_COLON = "::";

	
	public static final String IGNORE_TAG = "$ANALYSIS-IGNORE";
	
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String SLASH = "/";
	public static final String BACK_SLASH = "\\";
	public static final String DOUBLE_QUOTATION = "\"";
	
	
	// Plug-in ids
	public static final String PLUGIN_ANALYSIS_CORE_PATH = "com.ibm.rsaz.analysis.core";
	/**
	 * The *_PATH constants are bundle IDs; these are fully qualified plug-in class names, so the
	 * two forms cannot be swapped.
	 */
	public static final String PLUGIN_ANALYSIS_CORE = "com.ibm.rsaz.analysis.core.AnalysisCorePlugin";
	public static final String PLUGIN_ANALYSIS_UI_PATH = "com.ibm.rsaz.analysis.core.ui";
	public static final String PLUGIN_ANALYSIS_UI = "com.ibm.rsaz.analysis.core.ui.AnalysisUIPlugin";
	
	public static final String DEFAULT_RESULT_VIEW = "com.ibm.rsaz.analysis.core.ui.analysisResultViewDefault";

	// Name of the Provider Manager extension point namespace
	public static final String ANALYSIS_PROVIDER_MANAGER = "com.ibm.rsaz.analysis.core.analysisProviderManager";
	
	// Symbolic name of the Provider extension point namespace
	public static final String ANALYSIS_PROVIDER = "com.ibm.rsaz.analysis.core.analysisProvider";
	
	// Symbolic name of the DataCollector extension point namespace
	public static final String ANALYSIS_DATA_COLLECTOR = "com.ibm.rsaz.analysis.core.analysisDataCollector";
	
	// Symbolic name of the Leaf Data Collector extension point namespace
	public static final String ANALYSIS_LEAF_DATA_COLLECTOR = "com.ibm.rsaz.analysis.core.leafDataCollector";
	
	// Symbolic name of the Category extension point namespace
	public static final String ANALYSIS_CATEGORY = "com.ibm.rsaz.analysis.core.analysisCategory";
	
	// Symbolic name of the Rule extension point namespace
	public static final String ANALYSIS_RULE = "com.ibm.rsaz.analysis.core.analysisRule";
	
	// Symbolic name of the Leaf Rule extension point namespace
	public static final String ANALYSIS_LEAF_RULE = "com.ibm.rsaz.analysis.core.leafRule";
	
	// Symbolic names of the Result View and Result View Mapper extension point namespaces
	public static final String ANALYSIS_RESULT_VIEW = "com.ibm.rsaz.analysis.core.ui.analysisResultView";
	/**
	 * Like the result view, the mapper lives in the UI plug-in namespace, not the core one.
	 */
	public static final String ANALYSIS_RESULT_VIEW_MAPPER = "com.ibm.rsaz.analysis.core.ui.analysisResultViewMapper";
	
	// Symbolic name of the Viewer extension point namespace
	public static final String ANALYSIS_VIEWER = "com.ibm.rsaz.analysis.core.analysisViewer";
	
	// Symbolic name of the QuickFix (MarkerResolution) extension point namespace
	public static final String ANALYSIS_QUICKFIX = "com.ibm.rsaz.analysis.core.analysisRuleQuickFix";
	
	// Symbolic name of the Run Configuration extension point namespace
	public static final String ANALYSIS_CONFIGURATION = "com.ibm.rsaz.analysis.core.analysisConfiguration";
	
	// Symbolic name of the Rule Template extension point namespace
	public static final String ANALYSIS_RULE_TEMPLATE = "com.ibm.rsaz.analysis.core.analysisRuleTemplate";
	
	// Symbolic name of the Repository Service extension point namespace
	public static final String ANALYSIS_REPOSITORY_SERVICE = "com.ibm.rsaz.analysis.core.analysisRepository";
	
	// Symbolic name of the Severity Levels extension point namespace
	public static final String ANALYSIS_SEVERITY_LEVELS = "com.ibm.rsaz.analysis.core.analysisSeverityLevels";

	// Flag that indicates whether we should use 5 standard or internal represented severity levels.
	public static final boolean ANALYSIS_USE_5_SEVERITY_LEVELS = false;

	// Symbolic name of the Rule Set extension point namespace
	public static final String ANALYSIS_RULE_SET = "com.ibm.rsaz.analysis.core.analysisRuleSet";
	/**
	 * These are plain child element names inside a rule set contribution, not qualified extension
	 * point IDs like the constant above them.
	 */
	public static final String ANALYSIS_RULE_SET_RULE = "analysisRuleSetRule";
	public static final String ANALYSIS_RULE_SET_CATEGORY = "analysisRuleSetCategory";
	
	// Analysis image IDs
	public static final String ICON_CATEGORY = "icons/analysiscategory_obj.gif";
	public static final String ICON_HISTORY = "icons/analysishistory_obj.gif";
	public static final String ICON_PROVIDER = "icons/analysisprovider_obj.gif";
	public static final String ICON_MISSING_PROVIDER = "icons/analysismissingprovider_obj.gif";
	public static final String ICON_RULE = "icons/analysisrule_obj.gif";
	public static final String ICON_RESULT = "icons/result_obj.gif";
	/**
	 * Unlike the other icon constants, the tab icons carry no "icons/" prefix, so they resolve
	 * from whatever base path their caller supplies.
	 */
	public static final String ICON_TAB_INPUT = "analysisinput_nav.gif";
	public static final String ICON_TAB_PROVIDER = "analysisrules_nav.gif";
	
	// Launch configuration property keys - used to set configuration property
	// values for the launch delegate to perform analysis.
	public static final String CONFIG_PROP_INPUT = "analysisInput";
	public static final String CONFIG_PROP_WORKSPACE = "analysisWorkspace";
	public static final String CONFIG_PROP_PROJECT_LIST = "analysisProjectList";
	public static final String CONFIG_PROP_WORKINGSET_LIST = "analysisWorkingSetList";
	public static final String CONFIG_PROP_RESOURCE = "analysisResource";
	public static final String CONFIG_PROP_ELEMENTS = "analysisElements";
	public static final String CONFIG_PROP_ANALYSIS_PROVIDER_MANAGER = "analysisProviderManagers";

	
	// Results view
	public static final String ID_RESULTS_VIEW = "com.ibm.rsaz.analysis.core.ui.views.ResultsView";
	public static final String ID_RESULTS_FRAME_VIEW = "com.ibm.rsaz.analysis.core.ui.views.ResultsFrameView";
	
	// Detail provider
	public static final String DETAIL_PROVIDER = "com.ibm.rsaz.analysis.core.ui.analysisDetailProvider";
	
	// Analysis history custom action.
	public static final String ANALYSIS_HISTORY_ACTION = "com.ibm.rsaz.analysis.core.ui.analysisHistoryAction";
	
	// Analysis Result custom action.
	public static final String ANALYSIS_RESULT_ACTION = "com.ibm.rsaz.analysis.core.ui.analysisResultAction";
	
	// Analysis exporter
	public static final String ANALYSIS_EXPORTER = "com.ibm.rsaz.analysis.core.analysisExport";
	
	// Analysis scopes (input)
	public static final int ANALYSIS_SCOPE_WORKSPACE = 0;
	/**
	 * Scopes are compared as plain ints; keep each value distinct, and keep the range 0 to 3
	 * contiguous if code indexes by scope.
	 */
	public static final int ANALYSIS_SCOPE_WORKINGSET = 1;
	public static final int ANALYSIS_SCOPE_PROJECTS = 2;
	public static final int ANALYSIS_SCOPE_SINGLE = 3;
	
	// Categories/rules folder names.
	public static final String CATEGORY_FOLDER = "/categories";
	/**
	 * Both folder names start with a slash, so append them to a path that has no trailing
	 * separator.
	 */
	public static final String RULE_FOLDER = "/rules";

	// Formatters for human-readable analysis output.
	public static final DecimalFormat AMERICAN_FORMAT = (DecimalFormat)NumberFormat.getInstance(Locale.US);
	/**
	 * The default locale is read once, when this class loads; a later Locale.setDefault does not
	 * change this formatter.
	 */
	public static final DecimalFormat LOCALIZED_FORMAT = (DecimalFormat)NumberFormat.getInstance(Locale.getDefault());
	static {
		// The pattern "0.0" always prints exactly one fraction digit and rounds half-even by
		// default, so 3 prints as "3.0" and 2.25 as "2.2".
		String pattern = "0.0";
		// Both formatters are shared mutable static instances; DecimalFormat is not synchronized,
		// so callers formatting on several threads must synchronize on them.
		AMERICAN_FORMAT.applyPattern(pattern);
		AMERICAN_FORMAT.setGroupingUsed(true);
		LOCALIZED_FORMAT.applyPattern(pattern);
		LOCALIZED_FORMAT.setGroupingUsed(true);
	}
	
	
	// ------ RealTime Analysis additions ------ //
	
	public static final String ANALYSIS_REALTIME="REALTIME";
	public static final String ANALYSIS_REALTIME_RESOURCE="realtimeResource";
	public static final String ANALYSIS_REALTIME_COMP_UNIT="realtimeCompUnit";
	public static final String ANALYSIS_REALTIME_RES_COMP_UNIT="realtimeCompUnit";
	
	/**
	 * A compile-time constant is inlined into the classes that read it, so changing it requires
	 * recompiling those classes.
	 */
	public static final boolean DYNAMIC_MARKERS=true;
	
	
		
}
