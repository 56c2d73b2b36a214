/*
 * Ties an analysis result to a workspace resource and keeps its source location in one of two
 * places: a live marker, or a MarkerInfo snapshot while no marker exists. The location getters
 * read markerInfo first, then the marker's attributes, and return 0 when neither is set.
 * removeMarker copies the marker's attributes into a fresh MarkerInfo before deleting it, so a
 * later createMarker can rebuild an equivalent marker. getMarker creates the marker on demand
 * through the subclass's createMarker. updateResult moves the result to another resource and takes
 * over the marker with the same id there.
 */
package com.ibm.rsaz.analysis.core.result;

import com.ibm.rsaz.analysis.core.reporting.tabulatedmodel.ITabulatableResult;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The Abstract Class of the results relative to a resource
 *
 */
public abstract class ResourceAnalysisResult extends AbstractAnalysisResult implements ITabulatableResult {

    /**
     * The current marker
     */
    protected IMarker marker = null;

    /**
     * The information for the marker
     */
    protected MarkerInfo markerInfo = null;

    /**
     * The Marker Info
     *
     */
    public static class MarkerInfo {
        /**
         * End line and both line offsets keep their default of 0 with this constructor.
         */
        public MarkerInfo(int lineNumber,
                          int startPosition,
                          int length,
                          int nodeTypeValue,
                          boolean isVisibleValue) {
            p_lineNumber = lineNumber;
            p_startPosSelection = startPosition;
            p_lengthSelection = length;
            nodeType = nodeTypeValue;
            isVisible = isVisibleValue;
        }

        public MarkerInfo(int lineNumber,
                          int startPosition,
                          int length,
                          int nodeTypeValue,
                          boolean isVisibleValue,
                          int endLineValue,
                          int startLineOffset,
                          int endLineOffset) {
            p_lineNumber = lineNumber;
            p_startPosSelection = startPosition;
            p_lengthSelection = length;
            nodeType = nodeTypeValue;
            isVisible = isVisibleValue;
            endLine = endLineValue;
            startOffset = startLineOffset;
            endOffset = endLineOffset;
        }

        /**
         * Visibility is always true here, and end line and offsets stay 0.
         */
        public MarkerInfo(int lineNumber,
                          int startPosition,
                          int length,
                          int nodeTypeValue,
                          String historyIdValue) {
            p_lineNumber = lineNumber;
            p_startPosSelection = startPosition;
            p_lengthSelection = length;
            nodeType = nodeTypeValue;
            isVisible = true;
        }

        /**
         * Line number, end line and offsets stay 0, and the result is hidden. A node type of -1
         * means no node type is recorded.
         */
        public MarkerInfo(int startPosition,
                          int length) {
            p_startPosSelection = startPosition;
            p_lengthSelection = length;
            nodeType = -1;
            isVisible = false;
        }

        public int getLineNumber() {
            return p_lineNumber;
        }

        public int getStartPosition() {
            return p_startPosSelection;
        }

        public int getLength() {
            return p_lengthSelection;
        }

        public int getNodeType() {
            return nodeType;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public int getEndLine() {
            return endLine;
        }

        public int getStartOffset() {
            return startOffset;
        }

        public int getEndOffset() {
            return endOffset;
        }

        private int p_lineNumber = 0;
        private int p_startPosSelection = 0;
        private int p_lengthSelection = 0;
        /**
         * No initializer is needed because every constructor assigns nodeType.
         */
        private int nodeType;
        private boolean isVisible = false;
        private int endLine = 0;
        private int startOffset = 0;
        private int endOffset = 0;
    }

    /** The resource containing the result */
    private IResource resource = null;

    /**
     * Constructor
     * @param resourceValue The resource value
     */
    public ResourceAnalysisResult(IResource resourceValue)
    {
        // The resource can later be replaced by updateResult.
        resource = resourceValue;
    }

    /**
     * Returns the resource
     * @return The resource
     */
    public IResource getResource()
    {
        return resource;
    }

    /**
     * Creates the marker corresponding to the result
     */
    public abstract void createMarker();

    /**
     * Remove the marker in the resource corresponding to the result,
     * keeping its information for a later re-creation
     */
    public void removeMarker() {
        // Each attribute is read as an Object and used only when it has the expected wrapper type,
        // so a missing or mistyped attribute falls back to a default. A CoreException from reading
        // or deleting is swallowed, leaving whatever state was reached at that point.
        try {
           if (marker != null) {
               int lineNumber = 0;
               Object lineObject = marker.getAttribute(IMarker.LINE_NUMBER);
               if (lineObject instanceof Integer) {
                   lineNumber = ((Integer)lineObject).intValue();
               }

               int startPosition = 0;
               Object startObject = marker.getAttribute(IMarker.CHAR_START);
               if (startObject instanceof Integer) {
                   startPosition = ((Integer)startObject).intValue();
               }

               int length = 0;
               Object endObject = marker.getAttribute(IMarker.CHAR_END);
               if (endObject instanceof Integer) {
                   // Length is rebuilt from the stored end, for example CHAR_START 120 and
                   // CHAR_END 135 give 15. If CHAR_START is absent, start stays 0 and the length
                   // equals the end.
                   length = ((Integer)endObject).intValue() - startPosition;
               }

               int nodeType = -1;
               Object nodeObject = marker.getAttribute(AbstractAnalysisResult.MARKER_VALUE_TYPE_ATTRIBUTE);
               if (nodeObject instanceof Integer) {
                   nodeType = ((Integer)nodeObject).intValue();
               }

               // A marker without the visibility attribute is restored as hidden, which in turn
               // decides which marker type a re-created marker gets.
               boolean isVisible = false;
               Object visibility= marker.getAttribute(AbstractAnalysisResult.MARKER_VALUE_IS_VISIBLE);
               if (visibility instanceof Boolean) {
                   isVisible = ((Boolean)visibility).booleanValue();
               }

               // The snapshot must be built before delete, because the marker's attributes can no
               // longer be read once it is gone.
               markerInfo = new MarkerInfo(lineNumber, startPosition, length, nodeType, isVisible,
                       marker.getAttribute(AbstractAnalysisResult.MARKER_VALUE_END_LINE, 0),
                       marker.getAttribute(AbstractAnalysisResult.MARKER_VALUE_STARTLINE_OFFSET, 0),
                       marker.getAttribute(AbstractAnalysisResult.MARKER_VALUE_ENDLINE_OFFSET, 0));

               /* delete the marker */
               marker.delete();
               // Clearing the field makes getMarker re-create the marker and makes the getters
               // read the snapshot.
               marker = null;
           }
        } catch (CoreException e) {
            // ignored
        }
    }

    /**
     * getMarker returns the marker created for this result if any
     * @return the marker created for the result or null
     */
    public IMarker getMarker() {
        // The result can still be null if createMarker could not create a marker.
        if (marker == null) {
            createMarker();
        }
        return marker;
    }

    /** {@inheritDoc} */
    public int getStartPositionSelection()
    {
        return getStart();
    }

    /** {@inheritDoc} */
    public int getStart() {
        // The snapshot takes priority over the marker, and 0 is returned when neither exists. The
        // other location getters below follow the same order.
        if (markerInfo != null) {
            return markerInfo.getStartPosition();
        } else {
            if (marker != null) {
                return marker.getAttribute(IMarker.CHAR_START, 0);
            }
        }
        return 0;
    }

    /**
     * Returns the end line of the result
     * @return The end line
     */
    public int getEndLine()
    {
        if (markerInfo != null) {
            return markerInfo.getEndLine();
        } else {
            if (marker != null) {
                return marker.getAttribute(AbstractAnalysisResult.MARKER_VALUE_END_LINE, 0);
            }
        }
        return 0;
    }

    /**
     * Returns the offset of the result in its start line
     * @return The start line offset
     */
    public int getStartLineOffset()
    {
        if (markerInfo != null) {
            return markerInfo.getStartOffset();
        } else {
            if (marker != null) {
                return marker.getAttribute(AbstractAnalysisResult.MARKER_VALUE_STARTLINE_OFFSET, 0);
            }
        }
        return 0;
    }

    /**
     * Returns the offset of the result in its end line
     * @return The end line offset
     */
    public int getEndLineOffset()
    {
        if (markerInfo != null) {
            return markerInfo.getEndOffset();
        } else {
            if (marker != null) {
                return marker.getAttribute(AbstractAnalysisResult.MARKER_VALUE_ENDLINE_OFFSET, 0);
            }
        }
        return 0;
    }

    /** {@inheritDoc} */
    public int getEnd()
    {
        if (markerInfo != null) {
            // The end is derived rather than stored. For example, start 120 and length 15 give
            // 135, matching the CHAR_END the marker would hold.
            return markerInfo.getStartPosition() + markerInfo.getLength();
        } else {
            if (marker != null) {
                return marker.getAttribute(IMarker.CHAR_END, 0);
            }
        }
        return 0;
    }

    /** {@inheritDoc} */
    public int getLengthSelection()
    {
        // With both markerInfo and marker null, getEnd and getStart both return 0, so the length
        // is 0.
        return getEnd() - getStart();
    }

    /** {@inheritDoc} */
    public int getLineNumber() {
        // The braceless if is safe here only because the final return 0 covers the case where
        // marker is null.
        if (markerInfo != null) {
            return markerInfo.getLineNumber();
        } else {
            if (marker != null)
                return marker.getAttribute(IMarker.LINE_NUMBER, 0);
        }
        return 0;
    }

    /**
     * updateResult this method sets the associated resource with resource parameter value
     * The marker is replaced by the marker with the same id in the new resource, if it exists
     * @param resource The new resource
     */
    public void updateResult(IResource resource) {
        // The resource is replaced before the marker lookup, so the marker id is searched in the
        // new resource. When a marker is found there, removeMarker deletes the old one and leaves
        // a snapshot in markerInfo. The new marker is then stored, but the getters keep reading
        // that snapshot because markerInfo is no longer null. When no marker is found, the old
        // marker is kept.
        this.resource = resource;
        if (marker != null) {
            long markerID = marker.getId();
            IMarker newMarker = resource.getMarker(markerID);
            if (newMarker != null) {
                removeMarker();
                marker = newMarker;
            }
        }

    }

}
