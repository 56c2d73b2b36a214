package com.ibm.rsaz.analysis.core.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.rsaz.analysis.core.element.AbstractAnalysisElement;
import com.ibm.rsaz.analysis.core.manager.AnalysisProviderManager;
import com.ibm.rsaz.analysis.core.rule.AbstractAnalysisRule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The analysis tree that the manager loads from the test bundle's contributions.
 */
@ExtendWith(EclipseRuntime.class)
class AnalysisTreeTest {

	@Test
	void providerHoldsCategoryThatHoldsRule() {
		AnalysisProviderManager manager = AnalysisProviderManager.getInstance();
		AbstractAnalysisElement provider = manager.getAnalysisElement("test.provider");
		AbstractAnalysisElement category = manager.getAnalysisElement("test.category");
		AbstractAnalysisRule rule = (AbstractAnalysisRule) manager.getAnalysisElement("test.rule.todo");
		assertEquals("Test Provider", provider.getLabel());
		assertEquals("Test Category", category.getLabel());
		assertEquals("Avoid <TOKEN>", rule.getLabel());
		assertSame(manager, provider.getOwner());
		assertSame(provider, category.getOwner());
		assertSame(category, rule.getOwner());
		assertEquals(true, manager.getOwnedElements().contains(provider));
		assertEquals(true, provider.getOwnedElements().contains(category));
		assertEquals(true, category.getOwnedElements().contains(rule));
		assertSame(provider, rule.getProvider());
	}
}
