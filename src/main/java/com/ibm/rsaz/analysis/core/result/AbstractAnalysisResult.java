package com.ibm.rsaz.analysis.core.result;

import com.ibm.rsaz.analysis.core.element.AbstractLightWeightAnalysisElement;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

/**
 * The Abstract Analysis Result
 */
public abstract class AbstractAnalysisResult extends AbstractLightWeightAnalysisElement
{
    /**
     * Marker type ids come in pairs. The plain id is used for results shown in the source editor,
     * and the _BASE id for hidden results. INFO through BLOCKER form the five-level set, used when
     * the severity-levels preference is on.
     */
    public static final String MARKER_INFO_BASE = "com.ibm.rsaz.analysis.core.analysisBaseInfoMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_INFO = "com.ibm.rsaz.analysis.core.analysisInfoMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_MINOR_BASE = "com.ibm.rsaz.analysis.core.analysisBaseMinorMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_MINOR = "com.ibm.rsaz.analysis.core.analysisMinorMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_MAJOR_BASE = "com.ibm.rsaz.analysis.core.analysisBaseMajorMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_MAJOR = "com.ibm.rsaz.analysis.core.analysisMajorMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_CRITICAL_BASE = "com.ibm.rsaz.analysis.core.analysisBaseCriticalMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_CRITICAL = "com.ibm.rsaz.analysis.core.analysisCriticalMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_BLOCKER_BASE = "com.ibm.rsaz.analysis.core.analysisBaseBlockerMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_BLOCKER = "com.ibm.rsaz.analysis.core.analysisBlockerMarker"; //$NON-NLS-1$ non-translatable identifier


    /**
     * RECOMMENDATION, WARNING and SEVERE form the three-level set, used when the severity-levels
     * preference is off (its default).
     */
    public static final String MARKER_RECOMMENDATION_BASE = "com.ibm.rsaz.analysis.core.analysisBaseRecommendationMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_RECOMMENDATION = "com.ibm.rsaz.analysis.core.analysisRecommendationMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_WARNING_BASE = "com.ibm.rsaz.analysis.core.analysisBaseWarningMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_WARNING = "com.ibm.rsaz.analysis.core.analysisWarningMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_SEVERE_BASE = "com.ibm.rsaz.analysis.core.analysisBaseSevereMarker"; //$NON-NLS-1$ non-translatable identifier

    public static final String MARKER_SEVERE = "com.ibm.rsaz.analysis.core.analysisSevereMarker"; //$NON-NLS-1$ non-translatable identifier

    /**
     * The value defining if the rule has resolutions
     */
    public static final String MARKER_VALUE_QUICKFIX_ATTRIBUTE = "ruleQuickfixes";

    /**
     * The value defining the type of node
     */
    public static final String MARKER_VALUE_TYPE_ATTRIBUTE = "nodeType";

    /**
     * The value defining the history id
     */
    public static final String MARKER_VALUE_HISTORY_ATTRIBUTE = "historyId";

    /**
     * The value defining the analysis rule
     */
    public static final String MARKER_VALUE_RULE_ATTRIBUTE = "analysisRule";

    /**
     * The value defining if the marker is visible in the editor
     */
    public static final String MARKER_VALUE_IS_VISIBLE = "isVisible";

    /**
     * The value defining the end line
     */
    public static final String MARKER_VALUE_END_LINE = "endLine";

    /**
     * The value defining the start line offset
     */
    public static final String MARKER_VALUE_STARTLINE_OFFSET = "startLineOffset";

    /**
     * The value defining the end line offset
     */
    public static final String MARKER_VALUE_ENDLINE_OFFSET = "endLineOffset";



    /** The generic result */
    private Object ruleSpecificResult = null;

    /**
     * The history Id
     * */
    private String historyId = null;

    /**
     * The result severity
     */
    private String resultSeverity;

    /**
     * Results start visible. The BasicCodeReviewResult constructors overwrite this with their
     * isVisible argument.
     */
    private boolean isVisibleValue = true;

    /**
     * Constructor
     */
    public AbstractAnalysisResult()
    {
        super(4);
    }

    /**
     * setHistoryId sets the id of the HistoryAnalysisResult
     * @param newHistoryId The id for this AnalysisResult contained in the HistoryAnalysisResult
     */
    public final void setHistoryId(String newHistoryId)
    {
        // Interned so equal history ids share one String instance. Null is passed through because
        // calling intern() on it would throw.
        historyId = (newHistoryId == null ? newHistoryId : newHistoryId.intern());
    }

    /**
     * getHistoryId returns the id of the HistoryAnalysisResult
     * @return The id for this AnalysisResult contained in the HistoryAnalysisResult
     */
    public final String getHistoryId()
    {
        return historyId;
    }

    /**
     * Returns a rule specific result
     * @return The rule specific result
     */
    public final Object getRuleSpecificResult()
    {
        return ruleSpecificResult;
    }

    /**
     * Returns the result severity
     * @return The result severity
     */
    public final String getResultSeverity() {
        return resultSeverity;
    }

    /**
     * Returns the label of the owning rule with its parameters
     * @return The label of the owning rule with its parameters
     */
    public final String getLabelWithVariables()
    {
        // The owner must be an AbstractAnalysisRule, or this cast throws ClassCastException.
        return (((AbstractAnalysisRule)getOwner()).getLabelWithParameters());
    }

    /** {@inheritDoc} */
    @Override
    public final String getIconName()
    {
        // Results show the icon of their owning rule, so getOwner() must be set before this is
        // called.
        return (getOwner().getIconName());
    }

    /**
     * Define a rule specific result
     * @param result The rule specific result
     */
    public final void setRuleSpecificResult(Object result)
    {
        // Any object is accepted and stored as given.
        ruleSpecificResult = result;
    }

    /**
     * setResultSeverity sets the result severity
     * @param resultSeverity The result severity
     */
    public final void setResultSeverity(String resultSeverity) {
        this.resultSeverity = resultSeverity;
    }


    /**
     * This is the result's own flag. The marker keeps a separate copy under
     * MARKER_VALUE_IS_VISIBLE, which is the one read back when the marker is removed.
     */
    public boolean isVisible() {
        return isVisibleValue;
    }

    public void setVisible(boolean visible) {
        isVisibleValue = visible;
    }

}
