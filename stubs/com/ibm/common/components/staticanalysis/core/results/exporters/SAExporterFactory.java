/*
 * Stand-in for IBM's static-analysis result component (com.ibm.common.components.staticanalysis),
 * which no package registry serves: only the members the analysis core calls, written from its callers.
 */
package com.ibm.common.components.staticanalysis.core.results.exporters;

import com.ibm.common.components.staticanalysis.core.results.ISAResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Gives the exporters by id: SARESULT writes an XML properties file, SASONAR a plain properties file,
 * each holding the name, the timestamp and every property (as property.NAME) of the result.
 */
@SuppressWarnings("nls")
public final class SAExporterFactory {

	private static final SAExporterFactory INSTANCE = new SAExporterFactory();

	private SAExporterFactory() {
	}

	/** @return the single instance */
	public static SAExporterFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param id SARESULT or SASONAR
	 * @return the exporter with that id, or null
	 */
	public ISAResultExporter getExporter(String id) {
		if ("SARESULT".equals(id)) {
			return new PropertiesExporter(true);
		}
		return "SASONAR".equals(id) ? new PropertiesExporter(false) : null;
	}

	private static final class PropertiesExporter implements ISAResultExporter {
		private final boolean xml;

		PropertiesExporter(boolean xml) {
			this.xml = xml;
		}

		public File exportResult(ISAResult result, String fileName, String path, boolean overwrite) throws IOException {
			File file = new File(path, fileName != null ? fileName
					: result.getName().replaceAll("[^\\w.-]", "_") + "_" + result.getTimestamp() + (xml ? ".saresult.xml" : ".sonar.properties"));
			if (file.exists() && !overwrite) {
				throw new IOException(file + " exists");
			}
			Properties properties = new Properties();
			properties.setProperty("name", result.getName());
			properties.setProperty("timestamp", String.valueOf(result.getTimestamp()));
			for (Map.Entry<String, Object> entry : result.getProperties().entrySet()) {
				properties.setProperty("property." + entry.getKey(), String.valueOf(entry.getValue()));
			}
			file.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				if (xml) {
					properties.storeToXML(out, result.getName());
				} else {
					properties.store(out, result.getName());
				}
			}
			return file;
		}
	}
}
