package com.ibm.rsaz.analysis.core.result;

import com.ibm.rsaz.analysis.core.AnalysisConstants;
import com.ibm.rsaz.analysis.core.AnalysisCorePlugin;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.logging.Log;
import com.ibm.rsaz.analysis.core.reporting.tabulatedmodel.AbstractTabulatedAnalysisResult;
import com.ibm.rsaz.analysis.core.reporting.tabulatedmodel.SingleFileTabulatedAnalysisResult;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * The basic Result for a Code Review Rule
 *
 */
public class BasicCodeReviewResult extends ResourceAnalysisResult
{
    /** The line separator */
    private static final char LINE_SEP = ':';

    /**
     * Constructor
     * @param resName The resource name
     * @param p_lineNumber The line Number in the source code
     * @param p_startPosSelection The start position selection
     * @param p_lengthSelection The length Selection
     * @param nodeType The node type
     * @param resource The resource where is located the Result
     * @param rule The Analysis rule owner of the Result
     * @param historyId The history Id
     * @param isVisible A flag indicating if the result is visible in the source editor
     */
    public BasicCodeReviewResult(String resName,
                                 int p_lineNumber,
                                 int p_startPosSelection,
                                 int p_lengthSelection,
                                 int nodeType,
                                 IResource resource,
                                 AbstractAnalysisRule rule,
                                 String historyId,
                                 boolean isVisible)
    {
        // The owner is set before anything else because createMarker later reads the rule from
        // getOwner(). No marker is created here; the position is held in markerInfo until
        // createMarker or getMarker runs. The resName and historyId arguments are not stored by
        // this constructor.
        super(resource);
        super.setOwner(rule);
        setVisible(isVisible);

        markerInfo = new MarkerInfo(p_lineNumber, p_startPosSelection, p_lengthSelection, nodeType, isVisible);
    }

    /**
     * Constructor
     * @param resName The resource name
     * @param p_lineNumber The line Number in the source code
     * @param p_startPosSelection The start position selection
     * @param p_lengthSelection The length Selection
     * @param resource The resource where is located the Result
     * @param rule The Analysis rule owner of the Result
     * @param historyId The history Id
     * @param isVisible A flag indicating if the result is visible in the source editor
     */
    public BasicCodeReviewResult(String resName,
                                 int p_lineNumber,
                                 int p_startPosSelection,
                                 int p_lengthSelection,
                                 IResource resource,
                                 AbstractAnalysisRule rule,
                                 String historyId,
                                 boolean isVisible)
    {
        super(resource);
        super.setOwner(rule);
        setVisible(isVisible);

        // -1 is the "no node type" value, so no MARKER_VALUE_TYPE_ATTRIBUTE is written for this
        // result.
        markerInfo = new MarkerInfo(p_lineNumber, p_startPosSelection, p_lengthSelection, -1, isVisible);
    }

    /**
     * Constructor
     * @param resName The resource name
     * @param p_lineNumber The line Number in the source code
     * @param p_startPosSelection The start position selection
     * @param p_lengthSelection The length Selection
     * @param nodeType The node type
     * @param resource The resource where is located the Result
     * @param rule The Analysis rule owner of the Result
     * @param historyId The history Id
     * @param isVisible A flag indicating if the result is visible in the source editor
     * @param endLine The end line in the source code
     * @param startLineOffset The offset in the start line
     * @param endLineOffset The offset in the end line
     */
    public BasicCodeReviewResult(String resName,
                                 int p_lineNumber,
                                 int p_startPosSelection,
                                 int p_lengthSelection,
                                 int nodeType,
                                 IResource resource,
                                 AbstractAnalysisRule rule,
                                 String historyId,
                                 boolean isVisible,
                                 int endLine,
                                 int startLineOffset,
                                 int endLineOffset)
    {
        super(resource);
        super.setOwner(rule);
        setVisible(isVisible);

        // The end line and both line offsets are kept only in this variant. The other constructors
        // leave them at 0.
        markerInfo = new MarkerInfo(p_lineNumber, p_startPosSelection, p_lengthSelection, nodeType, isVisible,
                                    endLine, startLineOffset, endLineOffset);
    }


	/**
     * createCurrentMarker creates a Current marker in the resource corresponding to the Result given as parameter
     * @param p_lineNumber The line number in the resource
     * @param p_startPosSelection The start position where begins the object concerned by the result
     * @param p_lengthSelection The length of the object concerned by the result
     * @param nodeType The type definition from the Eclipse marker specification.
     * @param resource The Resource container, where is located the result
     * @param rule The rule with which the result was computed
     * @param historyId The history Id associated with the AnalysisResult
     * @param isVisible A flag indicating if the result is visible in the source editor
     * @param endLine The end line in the resource
     * @param startLineOffset The offset in the start line
     * @param endLineOffset The offset in the end line
     * @return The marker created
     */
    private IMarker createCurrentMarker(int p_lineNumber,
                                        int p_startPosSelection,
                                        int p_lengthSelection,
                                        int nodeType,
                                        IResource resource,
                                        AbstractAnalysisRule rule,
                                        String historyId,
                                        boolean isVisible,
                                        int endLine,
                                        int startLineOffset,
                                        int endLineOffset)
    {
        IMarker result = null;

        /* get the rule severity */
        AnalysisParameter parameter = rule.getParameter("SEVERITY");
        // If the rule has no SEVERITY parameter, "0" is used. That falls to the lowest marker
        // type, INFO or RECOMMENDATION.
        String severity = "0";
        if(parameter != null)
        {
            severity = parameter.getValue();
        }

        try
        {
            // The preference defaults to false, which selects the three-level marker types.
            boolean severityLevels = InstanceScope.INSTANCE.getNode(AnalysisCorePlugin.getPluginId()).
                    getBoolean(AnalysisConstants.ANALYSIS_SEVERITY_LEVELS, false);

            /* create the marker corresponding to the severity */
            if (severityLevels) {
                // Visible results get the plain marker type and hidden ones get the _BASE type.
                // Only the type differs. The same visibility is also stored in
                // MARKER_VALUE_IS_VISIBLE.
                if (isVisible) {
                    if ("4".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_BLOCKER);
                    } else if ("3".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_CRITICAL);
                    } else if ("2".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_MAJOR);
                    } else if ("1".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_MINOR);
                    } else {
                        // Any value other than "1" to "4", including "0", null or text that is not
                        // a number, ends up here.
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_INFO);
                    }
                } else { // hidden analysis
                    if ("4".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_BLOCKER_BASE);
                    } else if ("3".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_CRITICAL_BASE);
                    } else if ("2".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_MAJOR_BASE);
                    } else if ("1".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_MINOR_BASE);
                    } else {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_INFO_BASE);
                    }
                }
            } else {
                if (isVisible) {
                    // Without severity levels, 2, 3 and 4 all collapse into SEVERE, so the
                    // distinction between them is lost on the marker.
                    if ("4".equals(severity) || "3".equals(severity) || "2".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_SEVERE);
                    } else if ("1".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_WARNING);
                    } else {
                        // As in the five-level branch, any unrecognised severity maps to the
                        // lowest type.
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_RECOMMENDATION);
                    }
                } else { // hidden analysis
                    if ("4".equals(severity) || "3".equals(severity) || "2".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_SEVERE_BASE);
                    } else if ("1".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_WARNING_BASE);
                    } else {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_RECOMMENDATION_BASE);
                    }
                }
            }

            /* set the attributes of the marker */
            Map<String, Object> attributes = new HashMap<String, Object>(8);
            attributes.put(IMarker.LINE_NUMBER, p_lineNumber);
            attributes.put(IMarker.CHAR_START, p_startPosSelection);
            // CHAR_END is the exclusive end offset, start plus length. For example, start 120 and
            // length 15 give 135. removeMarker turns it back into a length as 135 - 120 = 15.
            attributes.put(IMarker.CHAR_END, p_startPosSelection + p_lengthSelection);

            attributes.put(IMarker.MESSAGE, rule.getLabelWithParameters());
            attributes.put(AbstractAnalysisResult.MARKER_VALUE_END_LINE, endLine);
            attributes.put(AbstractAnalysisResult.MARKER_VALUE_STARTLINE_OFFSET, startLineOffset);
            attributes.put(AbstractAnalysisResult.MARKER_VALUE_ENDLINE_OFFSET, endLineOffset);

            /* add the node type if any, and the rule ID */
            if (nodeType != -1) {
                attributes.put(AbstractAnalysisResult.MARKER_VALUE_TYPE_ATTRIBUTE, nodeType);
            }
            attributes.put(AbstractAnalysisResult.MARKER_VALUE_RULE_ATTRIBUTE, rule.getId());
            attributes.put(AbstractAnalysisResult.MARKER_VALUE_HISTORY_ATTRIBUTE, historyId);
            attributes.put(AbstractAnalysisResult.MARKER_VALUE_IS_VISIBLE, isVisible);
            if (rule.hasQuickFixes()) {
                // Stored as an int (1 or 0), not a boolean, so code reading this attribute must
                // read it as an integer.
                attributes.put(AbstractAnalysisResult.MARKER_VALUE_QUICKFIX_ATTRIBUTE, 1);
            } else {
                attributes.put(AbstractAnalysisResult.MARKER_VALUE_QUICKFIX_ATTRIBUTE, 0);
            }
            // All attributes are set in a single call after the marker is created. If createMarker
            // succeeded but this call fails, the returned marker exists without these attributes.
            result.setAttributes(attributes);
        } catch (CoreException e) {
            // On failure the exception is only logged. The caller gets null, or a marker without
            // attributes, and must check for that.
            Log.severe("", e);  //$NON-NLS-1$
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String getLabel()
    {
        // Label format is name:line label. For example, "Foo.java:42 " is followed by the rule
        // label with its parameters.
        StringBuffer sb = new StringBuffer(getResource().getName());
        sb.append(LINE_SEP).append(getLineNumber()).append(' ').append(getLabelWithVariables());

        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void createMarker() {
        // The marker is created at most once. While the creation keeps failing, marker stays null
        // and the next call tries again.
        if (marker == null) {
            AbstractAnalysisRule rule = (AbstractAnalysisRule)getOwner();
            marker = createCurrentMarker(markerInfo.getLineNumber(), markerInfo.getStartPosition(), markerInfo.getLength(),
                                          markerInfo.getNodeType(), getResource(), rule, getHistoryId(), markerInfo.isVisible(),
                                          markerInfo.getEndLine(), markerInfo.getStartOffset(), markerInfo.getEndOffset());
            if (marker != null) {
                // Once the marker exists, its attributes become the only store of the position
                // data. markerInfo is dropped so the getters read the marker. If creation failed,
                // markerInfo is kept so nothing is lost.
                markerInfo = null;
            }
        }
    }

    /**
     * createCurrentMarker creates a Current marker in the resource corresponding to the Result given as parameter
     * @param p_lineNumber The line number in the resource
     * @param p_startPosSelection The start position where begins the object concerned by the result
     * @param p_lengthSelection The length of the object concerned by the result
     * @param nodeType The type definition from the Eclipse marker specification.
     * @param resource The Resource container, where is located the result
     * @param rule The rule with which the result was computed
     * @param historyId The history Id associated with the AnalysisResult
     * @param isVisible A flag indicating if the result is visible in the source editor
     * @return The marker created
     */
    private IMarker createCurrentMarker(int p_lineNumber,
                                        int p_startPosSelection,
                                        int p_lengthSelection,
                                        int nodeType,
                                        IResource resource,
                                        AbstractAnalysisRule rule,
                                        String historyId,
                                        boolean isVisible)
    {
        // Same severity mapping as the overload above, but it writes no end line or line offsets.
        // Later reads of those attributes return their default of 0.
        IMarker result = null;

        /* get the rule severity */
        AnalysisParameter parameter = rule.getParameter("SEVERITY");
        String severity = "0";
        if(parameter != null)
        {
            severity = parameter.getValue();
        }

        try
        {
            boolean severityLevels = InstanceScope.INSTANCE.getNode(AnalysisCorePlugin.getPluginId()).
                    getBoolean(AnalysisConstants.ANALYSIS_SEVERITY_LEVELS, false);

            /* create the marker corresponding to the severity */
            if (severityLevels) {
                if (isVisible) {
                    if ("4".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_BLOCKER);
                    } else if ("3".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_CRITICAL);
                    } else if ("2".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_MAJOR);
                    } else if ("1".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_MINOR);
                    } else {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_INFO);
                    }
                } else { // hidden analysis
                    if ("4".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_BLOCKER_BASE);
                    } else if ("3".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_CRITICAL_BASE);
                    } else if ("2".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_MAJOR_BASE);
                    } else if ("1".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_MINOR_BASE);
                    } else {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_INFO_BASE);
                    }
                }
            } else {
                if (isVisible) {
                    if ("4".equals(severity) || "3".equals(severity) || "2".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_SEVERE);
                    } else if ("1".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_WARNING);
                    } else {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_RECOMMENDATION);
                    }
                } else { // hidden analysis
                    if ("4".equals(severity) || "3".equals(severity) || "2".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_SEVERE_BASE);
                    } else if ("1".equals(severity)) {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_WARNING_BASE);
                    } else {
                        result = resource.createMarker(AbstractAnalysisResult.MARKER_RECOMMENDATION_BASE);
                    }
                }
            }

            /* set the attributes of the marker */
            Map<String, Object> attributes = new HashMap<String, Object>(8);
            attributes.put(IMarker.LINE_NUMBER, p_lineNumber);
            attributes.put(IMarker.CHAR_START, p_startPosSelection);
            attributes.put(IMarker.CHAR_END, p_startPosSelection + p_lengthSelection);

            attributes.put(IMarker.MESSAGE, rule.getLabelWithParameters());
            /* add the node type if any, and the rule ID */
            if (nodeType != -1) {
                attributes.put(AbstractAnalysisResult.MARKER_VALUE_TYPE_ATTRIBUTE, nodeType);
            }
            attributes.put(AbstractAnalysisResult.MARKER_VALUE_RULE_ATTRIBUTE, rule.getId());
            attributes.put(AbstractAnalysisResult.MARKER_VALUE_HISTORY_ATTRIBUTE, historyId);
            attributes.put(AbstractAnalysisResult.MARKER_VALUE_IS_VISIBLE, isVisible);
            if (rule.hasQuickFixes()) {
                attributes.put(AbstractAnalysisResult.MARKER_VALUE_QUICKFIX_ATTRIBUTE, 1);
            } else {
                attributes.put(AbstractAnalysisResult.MARKER_VALUE_QUICKFIX_ATTRIBUTE, 0);
            }
            result.setAttributes(attributes);
        } catch (CoreException e) {
            Log.severe("", e);  //$NON-NLS-1$
        }

        return result;
    }


    /**
     * Dispose all the result
     */
    @Override
    public void dispose()
    {
        // Disposing removes the marker from the resource but keeps its data in markerInfo, so
        // createMarker can rebuild it.
        removeMarker();
    }

    /**
     * Returns the full path of the resource on which the result was computed
     * @return The full path of the resource on which the result was computed
     */
    public String getResourceName()
    {
        return getResource().getFullPath().toString();
    }

    /**
     * Returns the node type
     * @return The node type
     */
    public int getNodeType() {
        // Reads markerInfo while there is no marker, otherwise the marker attribute, with -1 when
        // the attribute is absent.
        if (markerInfo != null)
            return markerInfo.getNodeType();
        else
            return marker.getAttribute(AbstractAnalysisResult.MARKER_VALUE_TYPE_ATTRIBUTE, -1);
    }
    
    /**
     * 
     *  {@inheritDoc}
     *  
     */
    @Override
    public AbstractTabulatedAnalysisResult tabulate() {
        // The tabulated row carries the full resource path, the line number and the result's own
        // visibility flag.
        return new SingleFileTabulatedAnalysisResult(getResourceName(), getLineNumber(), isVisible());
    }
}
