/*
 * Writes category and rule definition files into the core plug-in's state location, under
 * "categories" and "rules", then reloads the provider manager and looks up the elements it built
 * by id. Category files and plain rule files hold one field per line. Rule files ending in .xml
 * are loaded once with SA_DOM_EXPORT set to "False" and once with it set to "True". Each test
 * leaves its files in place, and the shared after-each step deletes them, clears the property and
 * reloads, so the next test sees only the contributed elements.
 */
package com.ibm.rsaz.analysis.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rsaz.analysis.core.AnalysisCorePlugin;
import com.ibm.rsaz.analysis.core.category.DefaultAnalysisCategory;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Categories and rules that a user made, loaded from the core's state location.
 */
@ExtendWith(EclipseRuntime.class)
class CustomElementsTest {

	/**
	 * Binary name with '$' for the nested TokenRule class. Tests append to it or replace its tail
	 * to name a class that cannot be loaded.
	 */
	private static final String RULE_CLASS = "com.ibm.rsaz.analysis.core.tests.Contributions$TokenRule";

	/**
	 * The label is escaped twice: one XML parse leaves "A &lt;B&gt;", and the test expects the
	 * label read back to be "A <B>". SEVERITY has combo style but no combo children.
	 */
	private static final String XML_RULE = "<rule id='custom.xml' label='A &amp;lt;B&amp;gt;' category='test.category' class='" + RULE_CLASS
			+ "' plugin='com.ibm.rsaz.analysis.core.tests' quickfix='test.quickfix' help='custom.help'>"
			+ "<parameter name='TOKEN' label='Token' description='The token' type='String' value='TODO' style='combo'>"
			+ "<combo value='TODO'/><combo value='XXX'/></parameter>"
			+ "<parameter name='SEVERITY' label='Severity' type='String' value='1' style='combo'/></rule>";

	/**
	 * Files.createDirectories returns the existing path when the folder is already there. That
	 * lets every caller, including the cleanup, call this without checking first.
	 */
	private static Path folder(String name) throws Exception {
		return Files.createDirectories(AnalysisCorePlugin.getDefault().getStateLocation().toFile().toPath().resolve(name));
	}

	/**
	 * Returns null when nothing is registered under the id, and the tests use that to show that a
	 * definition was skipped.
	 */
	private static AbstractAnalysisElement element(String id) {
		return AnalysisProviderManager.getInstance().getAnalysisElement(id);
	}

	@AfterEach
	void removeFiles() throws Exception {
		// folder creates each directory first, so listFiles never returns null here, even in a
		// test that wrote nothing.
		for (String name : List.of("categories", "rules")) {
			for (File file : folder(name).toFile().listFiles()) {
				file.delete();
			}
		}
		// Clearing the property before the reload makes the manager rebuild from the contributed
		// elements with the default XML path.
		System.clearProperty("SA_DOM_EXPORT");
		AnalysisProviderManager.getInstance().reload();
	}

	@Test
	void customCategories() throws Exception {
		// Fields are id, label and owner id. The second file names an owner that does not exist,
		// and the third reuses the id of a contributed category.
		Files.writeString(folder("categories").resolve("custom"), "custom.category\nCustom Category\ntest.provider\n");
		Files.writeString(folder("categories").resolve("orphan"), "custom.orphan\nOrphan\nno.such.owner\n");
		Files.writeString(folder("categories").resolve("again"), "test.category\nRenamed\ntest.provider\n");
		AnalysisProviderManager.getInstance().reload();

		DefaultAnalysisCategory category = (DefaultAnalysisCategory) element("custom.category");
		assertEquals("Custom Category", category.getLabel());
		assertEquals(2, category.getElementType());
		assertTrue(category.isCustom());
		// The owner id resolves to the contributed provider instance itself, not to a copy.
		assertSame(element("test.provider"), category.getOwner());
		assertNull(element("custom.orphan"));
		// A custom file that reuses a contributed id leaves the contributed label in place rather
		// than renaming it.
		assertEquals("Test Category", element("test.category").getLabel());
	}

	@Test
	void customRuleFromLines() throws Exception {
		Files.writeString(folder("rules").resolve("custom"), "custom.rule\nAvoid <TOKEN>\ntest.category\ncom.ibm.rsaz.analysis.core.tests\n"
				+ RULE_CLASS + "\nparameter\nThe token\nToken\nTOKEN\ncombo\nString\nFIXME\n\tTODO\n\tFIXME\n");
		AnalysisProviderManager.getInstance().reload();

		AbstractAnalysisRule rule = (AbstractAnalysisRule) element("custom.rule");
		assertSame(Contributions.TokenRule.class, rule.getClass());
		assertTrue(rule.isCustom());
		assertSame(element("test.category"), rule.getOwner());
		assertEquals("Avoid FIXME", rule.getLabelWithParameters());
		assertEquals("The token", rule.getParameter("TOKEN").getDescription());
		assertEquals(List.of("TODO", "FIXME"), rule.getParameter("TOKEN").getComboValues());
	}

	@Test
	void customRuleFromXmlBySaxAndDom() throws Exception {
		Files.writeString(folder("rules").resolve("custom.xml"), XML_RULE);
		// The same file is rebuilt by each parser in turn, and the asserts inside the loop require
		// both results to be equal.
		for (String dom : List.of("False", "True")) {
			System.setProperty("SA_DOM_EXPORT", dom);
			AnalysisProviderManager.getInstance().reload();

			AbstractAnalysisRule rule = (AbstractAnalysisRule) element("custom.xml");
			assertTrue(rule.isCustom());
			assertSame(element("test.category"), rule.getOwner());
			assertEquals("custom.help", rule.getHelpID());
			assertEquals("test.quickfix", rule.getQuickFixId());
			assertEquals("The token", rule.getParameter("TOKEN").getDescription());
			assertEquals(List.of("TODO", "XXX"), rule.getParameter("TOKEN").getComboValues());
			assertEquals("1", rule.getParameter("SEVERITY").getValue());
			// SEVERITY declares no combo entries, so these three values are supplied by the loader
			// for that parameter.
			assertEquals(List.of("Recommendation", "Warning", "Severe"), rule.getParameter("SEVERITY").getComboValues());
		}
		// Checked after the loop, which means after the "True" load, and it shows both escape
		// levels collapsed.
		assertEquals("A <B>", element("custom.xml").getLabel());
	}

	@Test
	void rulesOfOneXmlFileKeepTheirOwnParameters() throws Exception {
		// Placeholders are the id, the class name and the parameter markup placed inside the rule.
		String rule = "<rule id='%s' label='L' category='test.category' class='%s' plugin='com.ibm.rsaz.analysis.core.tests'>%s</rule>";
		// The middle rule names a class that cannot be loaded and carries a MODE parameter. The
		// asserts check that neither TOKEN nor MODE ends up on a neighbouring rule.
		Files.writeString(folder("rules").resolve("several.xml"), "<rules>"
				+ String.format(rule, "custom.first", RULE_CLASS, "<parameter name='TOKEN' value='TODO' style='combo'><combo value='TODO'/></parameter>")
				+ String.format(rule, "custom.noclass", RULE_CLASS + "X", "<parameter name='MODE' value='fast'/>")
				+ String.format(rule, "custom.second", RULE_CLASS, "") + "</rules>");
		AnalysisProviderManager.getInstance().reload();

		AbstractAnalysisRule first = (AbstractAnalysisRule) element("custom.first");
		// Exactly one entry in the category's owned elements, so the rule is not added twice while
		// the file's rules are parsed.
		assertEquals(1, Collections.frequency(element("test.category").getOwnedElements(), first));
		assertEquals(List.of("TOKEN"), first.getParameterList().stream().map(AnalysisParameter::getName).toList());
		assertEquals(List.of("TODO"), first.getParameter("TOKEN").getComboValues());
		assertNull(element("custom.noclass"));
		// custom.second declares no parameters, so an empty list shows that MODE from the skipped
		// rule did not carry over.
		assertTrue(((AbstractAnalysisRule) element("custom.second")).getParameterList().isEmpty());
	}

	@Test
	void badRuleFilesAreSkipped() throws Exception {
		// Bad files get another id, so only good.xml can define custom.xml.
		String xml = XML_RULE.replace("custom.xml", "custom.bad");
		Files.writeString(folder("rules").resolve("unknown.xml"), xml.replace("'test.category'", "'no.such.category'"));
		Files.writeString(folder("rules").resolve("noclass.xml"), xml.replace("$TokenRule", "$NoSuchRule"));
		// Same failure as noclass.xml, but in the line-based format, with the id custom.noclass.
		Files.writeString(folder("rules").resolve("noclass"), "custom.noclass\nNo class\ntest.category\ncom.ibm.rsaz.analysis.core.tests\nNoSuchRule\n");
		Files.writeString(folder("rules").resolve("good.xml"), XML_RULE);
		List<IStatus> log = TestSupport.log(() -> AnalysisProviderManager.getInstance().reload());

		assertNull(element("custom.bad"));
		assertNull(element("custom.noclass"));
		// Exactly two ClassNotFoundException statuses, one from each file that names a missing
		// class. The unknown category logs no status of that kind.
		assertEquals(2, log.stream().filter(s -> s.getException() instanceof ClassNotFoundException).count());
		// Bad siblings in the same folder do not stop the good file from loading.
		assertTrue(element("custom.xml") instanceof Contributions.TokenRule);
	}
}
