package com.ibm.rsaz.analysis.core.element;

import java.util.ArrayList;
import java.util.List;

/**
 * A user-modifiable parameter of an analysis element.
 */
@SuppressWarnings("nls")
public class AnalysisParameter {

	private String name;
	private String value;
	private String style;
	private String type;
	private String label;
	private String description;
	private boolean nullAllowed = false;
	private List<String> comboValues = new ArrayList<String>(0);

	/**
	 * @return the type name of a string parameter
	 */
	public static String getTypeString() {
		return "String";
	}

	/** @return the name */
	public String getName() {
		return name;
	}

	/** @param name the name */
	public void setName(String name) {
		this.name = name;
	}

	/** @return the value */
	public String getValue() {
		return value;
	}

	/** @param value the value */
	public void setValue(String value) {
		this.value = value;
	}

	/** @return the style */
	public String getStyle() {
		return style;
	}

	/** @param style the style */
	public void setStyle(String style) {
		this.style = style;
	}

	/** @param type the type */
	public void setType(String type) {
		this.type = type;
	}

	/** @return the label */
	public String getLabel() {
		return label;
	}

	/** @param label the label */
	public void setLabel(String label) {
		this.label = label;
	}

	/** @return the description */
	public String getDescription() {
		return description;
	}

	/** @param description the description */
	public void setDescription(String description) {
		this.description = description;
	}

	/** @return whether null is a valid value */
	public boolean isNullAllowed() {
		return nullAllowed;
	}

	/** @param nullAllowed whether null is a valid value */
	public void setNullAllowed(boolean nullAllowed) {
		this.nullAllowed = nullAllowed;
	}

	/**
	 * @param comboValue a value offered by a combo parameter
	 */
	public void addComboValue(String comboValue) {
		comboValues.add(comboValue);
	}

	/**
	 * @return the values offered by a combo parameter
	 */
	public List<String> getComboValues() {
		return comboValues;
	}
}
