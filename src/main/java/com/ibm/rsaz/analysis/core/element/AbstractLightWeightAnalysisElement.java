package com.ibm.rsaz.analysis.core.element;

/**
 * The base of every node of the analysis tree: 0 manager, 1 provider, 2 category, 3 rule, 4 result.
 */
public abstract class AbstractLightWeightAnalysisElement {

	/** The kind of this element */
	private int elementType;

	/** The element that owns this one */
	private AbstractAnalysisElement owner = null;

	/**
	 * Creates an element of the specified element type.
	 * @param newElementType the element type
	 */
	protected AbstractLightWeightAnalysisElement(int newElementType) {
		elementType = newElementType;
	}

	/**
	 * @return the element type
	 */
	public final int getElementType() {
		return elementType;
	}

	/**
	 * @param newElementType the new element type
	 */
	public final void setElementType(int newElementType) {
		elementType = newElementType;
	}

	/**
	 * @return the element that owns this one, or null
	 */
	public final AbstractAnalysisElement getOwner() {
		return owner;
	}

	/**
	 * @param newOwner the element that owns this one
	 */
	public final void setOwner(AbstractAnalysisElement newOwner) {
		owner = newOwner;
	}

	/**
	 * @return the id of this element, null if it has none
	 */
	public String getId() {
		return null;
	}

	/**
	 * @return the label of this element
	 */
	public abstract String getLabel();

	/**
	 * @return the icon name of this element
	 */
	public abstract String getIconName();

	/**
	 * Releases what this element holds.
	 */
	public void dispose() {
	}
}
