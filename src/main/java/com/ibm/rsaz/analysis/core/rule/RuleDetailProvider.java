package com.ibm.rsaz.analysis.core.rule;

/**
 * A detail provider named by an analysis element's contribution.
 */
public class RuleDetailProvider {

	private String providerId;
	private String detailContentFile;
	private String providerNamespace;

	/** @return the id of the detail provider */
	public String getProviderId() {
		return providerId;
	}

	/** @param providerId the id of the detail provider */
	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	/** @return the file of the detail content */
	public String getDetailContentFile() {
		return detailContentFile;
	}

	/** @param detailContentFile the file of the detail content */
	public void setDetailContentFile(String detailContentFile) {
		this.detailContentFile = detailContentFile;
	}

	/** @param providerNamespace the plug-in that contributed the detail provider */
	public void setProviderNamespace(String providerNamespace) {
		this.providerNamespace = providerNamespace;
	}

	/** @return the plug-in that contributed the detail provider */
	public String getProviderNamespace() {
		return providerNamespace;
	}
}
