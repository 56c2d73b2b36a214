/*
 * Checks the element tree that the manager singleton builds from the test bundle's contributions:
 * provider over category over rule, and the parameters, detail providers, templates, quick fixes,
 * collector ids, exporters and viewers read from them. Leaf rules must hang only under their
 * composite. Elements can also be registered and removed in code. The helpers look elements up by
 * id through the singleton and cast them, so every test shares that singleton's state. The
 * severity test reloads the tree and restores the preference and tree in a finally block. The
 * code-registration test leaves its provider registered.
 */
package com.ibm.rsaz.analysis.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rsaz.analysis.core.AnalysisCorePlugin;
import com.ibm.rsaz.analysis.core.category.AbstractAnalysisCategory;
import com.ibm.rsaz.analysis.core.category.DefaultAnalysisCategory;
import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.element.AnalysisParameter;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.manager.DefaultAnalysisViewer;
import com.ibm.rsaz.analysis.core.provider.AbstractAnalysisProvider;
import com.ibm.rsaz.analysis.core.reporting.IAnalysisWriter;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;
import com.ibm.rsaz.analysis.core.rule.RuleDetailProvider;
import com.ibm.rsaz.analysis.core.template.RuleTemplate;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The analysis tree that the manager loads from the test bundle's contributions, and changes in code.
 */
@ExtendWith(EclipseRuntime.class)
class AnalysisTreeTest {

	/**
	 * Returns whatever the manager maps the id to; the category test expects null for an id whose
	 * contribution failed to load.
	 */
	private static AbstractAnalysisElement element(String id) {
		return AnalysisProviderManager.getInstance().getAnalysisElement(id);
	}

	/**
	 * The cast throws ClassCastException if the id names an element that is not a provider.
	 */
	private static AbstractAnalysisProvider provider(String id) {
		return (AbstractAnalysisProvider) element(id);
	}

	private static AbstractAnalysisRule rule(String id) {
		return (AbstractAnalysisRule) element(id);
	}

	/**
	 * Ownership runs from the manager down, so the provider's owner is the manager itself.
	 */
	@Test
	void providerHoldsCategoryThatHoldsRule() {
		AnalysisProviderManager manager = AnalysisProviderManager.getInstance();
		AbstractAnalysisElement provider = element("test.provider");
		AbstractAnalysisElement category = element("test.category");
		AbstractAnalysisRule rule = rule("test.rule.todo");
		assertEquals("Test Provider", provider.getLabel());
		assertEquals("Test Category", category.getLabel());
		// The raw label keeps its <TOKEN> placeholder; only getLabelWithParameters substitutes it.
		assertEquals("Avoid <TOKEN>", rule.getLabel());
		assertSame(manager, provider.getOwner());
		assertSame(provider, category.getOwner());
		assertSame(category, rule.getOwner());
		assertTrue(manager.getOwnedElements().contains(provider));
		assertTrue(provider.getOwnedElements().contains(category));
		assertTrue(category.getOwnedElements().contains(rule));
		// getProvider climbs past the category, whose element type is not 1, and stops at the
		// provider.
		assertSame(provider, rule.getProvider());
	}

	@Test
	void providerReadsItsChildrenAndTemplates() {
		AbstractAnalysisProvider provider = provider("test.provider");
		// Parameter values are held as strings, so the depth is compared as "2".
		assertEquals("2", provider.getParameter("DEPTH").getValue());
		assertEquals(List.of("fast", "slow"), provider.getParameter("MODE").getComboValues());
		RuleDetailProvider details = provider.getDetailProviders().get(0);
		assertEquals("test.details", details.getProviderId());
		assertEquals("details.html", details.getDetailContentFile());
		// The namespace is the plug-in that contributed the detail provider, here the test bundle.
		assertEquals("com.ibm.rsaz.analysis.core.tests", details.getProviderNamespace());
		assertEquals(Set.of("test.collector.C"), provider.getRequiredDataCollectorsIDs());

		assertEquals(1, provider.getRuleTemplates().size());
		RuleTemplate template = provider.getRuleTemplates().get(0);
		assertEquals("test.template", template.getId());
		assertEquals("test.help", template.getHelpId());
		assertEquals("test.quickfix", template.getQuickfixId());
		AnalysisParameter token = template.getParameters().get(0);
		assertEquals(List.of("TODO", "FIXME"), token.getComboValues());
		assertTrue(token.isNullAllowed());
		// Each provider gets only the templates contributed for it, so test.provider2 sees just
		// its own.
		assertEquals(List.of("test.template.other"), provider("test.provider2").getRuleTemplates().stream().map(RuleTemplate::getId).toList());
	}

	@Test
	void categoriesWithAndWithoutClassAndNested() {
		AbstractAnalysisCategory withClass = (AbstractAnalysisCategory) element("test.category");
		AbstractAnalysisCategory withoutClass = (AbstractAnalysisCategory) element("test.category.default");
		// A category contribution with a class is created from that class; one without a class
		// becomes a DefaultAnalysisCategory.
		assertInstanceOf(Contributions.TestCategory.class, withClass);
		assertSame(DefaultAnalysisCategory.class, withoutClass.getClass());
		assertTrue(withClass.isQuickfixAll());
		assertFalse(withoutClass.isQuickfixAll());
		// A nested category is owned by the category it is declared under, not by the provider.
		assertSame(withClass, element("test.category.nested").getOwner());
		assertTrue(withClass.getOwnedElements().contains(element("test.category.nested")));
		// a category that fails to load is skipped, the next one loads, with no label
		assertNull(element("test.category.broken"));
		assertEquals("", element("test.category.unlabeled").getLabel());
	}

	@Test
	void ruleSeverityQuickFixesAndChildren() {
		AbstractAnalysisRule rule = rule("test.rule.todo");
		// SEVERITY is a combo parameter; under the default preference its choices are the
		// three-level scale.
		AnalysisParameter severity = rule.getParameter("SEVERITY");
		assertEquals("2", severity.getValue());
		assertEquals(List.of("Recommendation", "Warning", "Severe"), severity.getComboValues());
		assertSame(Contributions.TestQuickFix.class, rule.getQuickFix("test.quickfix").getClass());
		assertTrue(rule.hasQuickFixes());
		assertFalse(rule("test.rule.fixme").hasQuickFixes());
		AnalysisParameter fixAll = rule.getParameter("QUICKFIXALL");
		// The QUICKFIXALL choices list "none" first, then the ids of the rule's quick fixes.
		assertEquals(List.of("none", "test.quickfix"), fixAll.getComboValues());
		assertEquals("1", fixAll.getValue());
		assertEquals(Set.of("test.collector.A"), rule.getRequiredDataCollectorsIDs());
		assertEquals(List.of("text"), rule.getFilteredDomains());
		assertEquals(List.of("file"), rule.getFilteredTypes());
		assertEquals("TODO", rule.getParameter("TOKEN").getValue());
		assertEquals("Avoid TODO", rule.getLabelWithParameters());

		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(AnalysisCorePlugin.getPluginId());
		// Setting this flag before reload makes SEVERITY offer the five-level scale instead.
		preferences.putBoolean("com.ibm.rsaz.analysis.core.analysisSeverityLevels", true);
		try {
			AnalysisProviderManager.getInstance().reload();
			// The rule is fetched again by id because reload rebuilds the tree, and the earlier
			// rule reference belongs to the old tree.
			assertEquals(List.of("Info", "Minor", "Major", "Critical", "Blocker"), rule("test.rule.todo").getParameter("SEVERITY").getComboValues());
		} finally {
			// Removing the flag and reloading again in finally returns the three-level tree to
			// later tests, even when the assertion fails.
			preferences.remove("com.ibm.rsaz.analysis.core.analysisSeverityLevels");
			AnalysisProviderManager.getInstance().reload();
		}
	}

	@Test
	void leafRuleGoesToItsCompositeOnly() {
		AbstractAnalysisRule leaf = rule("test.rule.leaf");
		// The leaf rule must land in its composite's children set through addChildren.
		assertEquals(Set.of(leaf), ((Contributions.CompositeRule) element("test.rule.composite")).children);
		for (AbstractAnalysisElement provider : AnalysisProviderManager.getInstance().getOwnedElements()) {
			// The leaf must not also appear anywhere under any provider's tree.
			assertFalse(tree(provider).contains(leaf));
		}
	}

	/**
	 * Depth-first listing of an element and everything it owns, parent before children; it relies
	 * on ownership forming a tree.
	 */
	private static List<AbstractAnalysisElement> tree(AbstractAnalysisElement element) {
		List<AbstractAnalysisElement> all = new java.util.ArrayList<>(List.of(element));
		for (AbstractAnalysisElement child : element.getOwnedElements()) {
			all.addAll(tree(child));
		}
		return all;
	}

	@Test
	void exportersAndViewers() {
		AnalysisProviderManager manager = AnalysisProviderManager.getInstance();
		// Exporters are tied to the provider they were contributed for; test.provider2 has none.
		List<IAnalysisWriter> exporters = manager.getExporters(provider("test.provider"));
		assertEquals(1, exporters.size());
		Contributions.TestWriter writer = (Contributions.TestWriter) exporters.get(0);
		// The writer's setters received the id, label and description from its contribution.
		assertEquals(List.of("test.export", "Export", "Writes the results"), List.of(writer.id, writer.label, writer.description));
		assertTrue(manager.getExporters(provider("test.provider2")).isEmpty());
		assertInstanceOf(Contributions.TestViewer.class, provider("test.provider").getViewer());
		// A provider with no contributed viewer falls back to DefaultAnalysisViewer.
		assertInstanceOf(DefaultAnalysisViewer.class, provider("test.provider2").getViewer());
	}

	@Test
	void elementsRegisteredInCode() {
		AnalysisProviderManager manager = AnalysisProviderManager.getInstance();
		AbstractAnalysisProvider provider = new Contributions.TestProvider();
		provider.setId("code.provider");
		DefaultAnalysisCategory category = new DefaultAnalysisCategory();
		category.setId("code.category");
		AbstractAnalysisRule rule = new Contributions.TokenRule();
		rule.setId("code.rule");
		// Registration goes provider, then category under it, then rule under the category, since
		// each add needs its owner already registered.
		manager.addAnalysisProvider(provider);
		manager.addAnalysisCategory(category, provider);
		manager.addAnalysisRule(rule, category);
		assertSame(provider, manager.getAnalysisElement("code.provider"));
		assertEquals(List.of(category), manager.getCategories(provider));
		assertEquals(List.of(rule), manager.getRules(category));

		DefaultAnalysisCategory unregistered = new DefaultAnalysisCategory();
		unregistered.setId("code.unregistered");
		AbstractAnalysisProvider noId = new Contributions.TestProvider();
		noId.setId("");
		// TestSupport.log captures the statuses logged while the calls run; the five rejected
		// calls produce five entries in all.
		int logged = TestSupport.log(() -> {
			// A null provider or owner is rejected with NullPointerException, not
			// IllegalArgumentException.
			assertThrows(NullPointerException.class, () -> manager.addAnalysisProvider(null));
			assertThrows(NullPointerException.class, () -> manager.addAnalysisRule(rule, null));
			// An empty id is rejected, as is an owner that was never registered with the manager.
			assertThrows(IllegalArgumentException.class, () -> manager.addAnalysisProvider(noId));
			assertThrows(IllegalArgumentException.class, () -> manager.addAnalysisRule(rule, unregistered));
			assertThrows(IllegalArgumentException.class, () -> manager.addAnalysisCategory(category, unregistered));
		}).size();
		assertEquals(5, logged);

		// Custom rules live under their own id, separate from the rule's own id "code.rule".
		manager.addCustomRule("code.custom", rule);
		assertSame(rule, manager.getRuleInstance("code.custom"));
		manager.removeCustomRule("code.custom");
		assertNull(manager.getRuleInstance("code.custom"));
		// removeCustomCategory drops the category from id lookup even though it was added with
		// addAnalysisCategory.
		manager.removeCustomCategory("code.category");
		assertNull(manager.getAnalysisElement("code.category"));
	}
}
