package com.ibm.rsaz.analysis.core.manager;

import com.ibm.icu.text.Collator;
import com.ibm.rsaz.analysis.core.AnalysisConstants;
import com.ibm.rsaz.analysis.core.AnalysisCorePlugin;
import com.ibm.rsaz.analysis.core.CoreMessages;
import com.ibm.rsaz.analysis.core.category.AbstractAnalysisCategory;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.logging.Log;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.Bundle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX Parser object used to parse the custom rule configuration.
 */
@SuppressWarnings("nls")
public class CustomRuleHandler extends DefaultHandler {

    // Element Key
    public static final String COMBO = "combo";

    // Element Key
    private static final String PARAMETER = "parameter";

    // Element Key
    private static final String HELP = "help";

    // Element Key
    private static final String PLUGIN = "plugin";

    // Element Key
    private static final String CLASS = "class";

    // Element Key
    private static final String CATEGORY = "category";

    // Element Key
    private static final String ID = "id";

    // Element Key
    private static final String STYLE = "style";

    // Element Key
    private static final String VALUE = "value";

    // Element Key
    private static final String NAME = "name";

    // Element Key
    private static final String TYPE = "type";

    // Element Key
    private static final String LABEL = "label";

    // Element Key
    private static final String DESCRIPTION = "description";

    // Element Key
    private static final String RULE = "rule";

    // Element Key
    private static final String QUICKFIX = "quickfix";

    // Analysis Rule
    private AbstractAnalysisRule rule = null;

    // Analysis Parameter
    private AnalysisParameter analysisParam = null;

    // The current category associated with the rule being processed
    private AbstractAnalysisCategory category = null;

    // Dynamically loaded categories
    private Map<String, AbstractAnalysisCategory> categoryMap = null;

    // The set rules currently being parsed
    private Map<String, AbstractAnalysisRule> ruleMap = null;

    /**
     * Constructor
     * 
     * @param categoryMap
     *            The set of categories to be populated as during the parsing
     *            process.
     * @param ruleMap The rules to be populated during the parsing process.
     */
    public CustomRuleHandler(Map<String, AbstractAnalysisCategory> categoryMap, Map<String, AbstractAnalysisRule> ruleMap) {
        this.categoryMap = categoryMap;
        this.ruleMap = ruleMap;
    }

    /**
     * This method is not implemented
     */
    public void characters(char ch[], int start, int length) throws SAXException {
    }

    /**
     * This method is not implemented
     */
    public void endDocument() throws SAXException {
    }

    /**
     * This method is not implemented
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
    }

    /**
     * This method is not implemented
     */
    public void startDocument() throws SAXException {
    }

    /**
     * Handle and parse the rule xml elements
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Only instantiation, access and class-loading failures are caught and logged. Any other
        // exception, such as ClassCastException or NullPointerException, propagates to the SAX
        // parser.
        try {
            if (qName.equals(RULE)) {
                // Extract information from the node
                String id = attributes.getValue(ID);
                String label = attributes.getValue(LABEL);
                String categoryId = attributes.getValue(CATEGORY);
                String className = attributes.getValue(CLASS);
                String classNamespace = attributes.getValue(PLUGIN);
                String quickfixId = attributes.getValue(QUICKFIX);
                String helpId = attributes.getValue(HELP);

                // Business logic
                rule = null;
                // A rule naming an unknown category is skipped without a log entry. Categories
                // must be in the map before their rules are parsed.
                category = categoryMap.get(categoryId);
                if (category != null) {
                    // Load the bundle
                    Bundle bundle = Platform.getBundle(classNamespace);
                    if (bundle != null) {
                        // Load the associated class
                        Class<?> ruleClass = bundle.loadClass(className);
                        // An id already in ruleMap keeps its first definition; the duplicate and
                        // its parameters are dropped.
                        if (ruleClass != null && ruleMap.get(id) == null) {
                            // The class must be an AbstractAnalysisRule with an accessible
                            // no-argument constructor. Otherwise the cast throws, or the failure
                            // is logged and the rule stays null.
                            rule = (AbstractAnalysisRule) ruleClass.newInstance();
                            rule.setId(id);
                            rule.setLabel(label);
                            rule.setIconName(AnalysisConstants.ICON_RULE);
                            rule.setPluginId(AnalysisCorePlugin.getPluginId());

                            // Set help information
                            if (helpId != null && helpId.length() > 0) {
                                rule.setHelpID(helpId);
                            }

                            // Set the quick fix
                            if (quickfixId != null && quickfixId.length() > 0) {
                                rule.setQuickFixId(quickfixId);
                            }

                            // A rule is custom if it is loaded using this
                            // method
                            rule.setCustom(true);
                        }

                    }

                    // Add the rule to its category
                    if (rule != null) {
                        category.addOwnedElement(rule);
                    }
                }
            }

            // Handle parameters associated with the rule
            else if (qName.equals(PARAMETER)) {
                // Extract the parameter information
                analysisParam = new AnalysisParameter();
                analysisParam.setDescription(attributes.getValue(DESCRIPTION));
                analysisParam.setLabel(attributes.getValue(LABEL));
                analysisParam.setName(attributes.getValue(NAME));
                analysisParam.setType(attributes.getValue(TYPE));
                analysisParam.setValue(attributes.getValue(VALUE));
                analysisParam.setStyle(attributes.getValue(STYLE));

                // Special severity combo 
                if (Collator.getInstance().equals("SEVERITY", analysisParam.getName())) {
                	boolean severity5 = InstanceScope.INSTANCE.getNode(AnalysisCorePlugin.getPluginId()).getBoolean(AnalysisConstants.ANALYSIS_SEVERITY_LEVELS, false);
                	if (severity5) {
	                	analysisParam.addComboValue(CoreMessages.label_parameter_severity_info);
	                	analysisParam.addComboValue(CoreMessages.label_parameter_severity_minor);
	                	analysisParam.addComboValue(CoreMessages.label_parameter_severity_major);
	                	analysisParam.addComboValue(CoreMessages.label_parameter_severity_critical);
	                	analysisParam.addComboValue(CoreMessages.label_parameter_severity_blocker);
                	} else {
	                	analysisParam.addComboValue(CoreMessages.label_parameter_severity_recommendation);
	                	analysisParam.addComboValue(CoreMessages.label_parameter_severity_warning);
	                	analysisParam.addComboValue(CoreMessages.label_parameter_severity_severe);
                	}
                }
            }

            // Combo for params
            else if (qName.equals(COMBO)) {
                String value = attributes.getValue(VALUE);
                analysisParam.addComboValue(value);
            }

            // Add the parameter to the rule
            if (qName.equals(PARAMETER) && rule != null) {
                rule.addParameter(analysisParam);
            }

            // Associate the rule
            if (rule != null) {
                ruleMap.put(rule.getId(), rule);
            }
        }
        // The exceptions are handled by writing a log message
        catch (InstantiationException e) {
            Log.severe("", e); //$NON-NLS-1$
        } catch (IllegalAccessException e) {
            Log.severe("", e); //$NON-NLS-1$
        } catch (ClassNotFoundException e) {
            Log.severe("", e); //$NON-NLS-1$
        }
    }
}
