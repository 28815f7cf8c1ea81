/*
 * Exercises DroolsFactory against the classpath rule files and inline DRL: building knowledge
 * bases from a resource set, a single resource and a release id, refusing rules that fail to
 * compile, removing single rules or whole packages, and reading rule text back through
 * analysisKieBase. Each test builds its own knowledge base from files(), so rules added or removed
 * in one test stay out of the others. DroolsRuleConverts supplies every Resource the factory
 * receives.
 */
package cn.renteno.drools.test;

import cn.renteno.drools.core.DroolsFactory;
import cn.renteno.drools.core.DroolsRuleConverts;
import cn.renteno.drools.dto.DroolsRuleAnalysisDTO;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.drools.compiler.kproject.ReleaseIdImpl;
import org.drools.core.impl.KnowledgeBaseImpl;
import org.junit.jupiter.api.Test;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * 任务 5：DroolsFactory 手工创建、修改、分析知识库
 */
@SpringBootTest
class DroolsFactoryTest {

    /**
     * A rule in package rules.script with empty conditions and actions; the analysis test expects
     * its text back unchanged, and DroolsRuleConvertsTest reuses it as untyped bytes.
     */
    static final String SCRIPT = "package rules.script\nrule \"script\" when then end";
    /**
     * Refers to a fact type Nothing that is neither imported nor declared, so compiling it fails
     * and produces the verification error the tests look for.
     */
    static final String BAD = "package rules.bad\nrule \"bad\" when Nothing() then end";

    @Autowired
    private DroolsFactory droolsFactory;

    @Autowired
    private DroolsRuleConverts droolsRuleConverts;

    /**
     * Matches every .drl under rules/ on any classpath root; the tests rely on package rules.order
     * holding the rules "big" and "small".
     */
    private Set<Resource> files() throws IOException {
        return droolsRuleConverts.analysisResource("classpath*:rules/*.drl");
    }

    @Test
    void createKiebaseInItsThreeForms() throws IOException {
        KnowledgeBaseImpl fromSet = droolsFactory.createKiebase(true, files());
        // Passing null as the second argument still loads order.drl, so the single-resource form
        // works without it.
        KnowledgeBaseImpl fromArray = droolsFactory.createKiebase(false,
                droolsRuleConverts.analysisClasspathResource("rules/order.drl", null));
        // The release coordinates only label the module built from files(); the test checks that
        // the rules are still reachable through it.
        KnowledgeBaseImpl released = droolsFactory.createKiebase(false,
                new ReleaseIdImpl("cn.renteno", "factory-rules", "1.0.0"), files());
        assertThat(fromSet.getRule("rules.order", "big")).isNotNull();
        assertThat(fromArray.getRule("rules.order", "big")).isNotNull();
        assertThat(released.getRule("rules.order", "small")).isNotNull();
    }

    @Test
    void badRulesAreRefused() throws IOException {
        // Wraps the in-memory BAD text as a DRL resource set, the same shape files() returns.
        Set<Resource> bad = droolsRuleConverts.analysisResourceScript("/tmp", ResourceType.DRL, Collections.singleton(BAD));
        // With true as the first argument the bad set is rejected while the base is being created.
        assertThatThrownBy(() -> droolsFactory.createKiebase(true, bad))
                .isInstanceOf(IllegalStateException.class).hasMessageStartingWith("Drools Rule Verify Error.");
        KnowledgeBaseImpl kieBase = droolsFactory.createKiebase(false, files());
        // Adding the bad set to a base created with false still throws, so kieAddRule rejects bad
        // rules whatever flag the base was built with.
        assertThatThrownBy(() -> droolsFactory.kieAddRule(kieBase, bad))
                .isInstanceOf(IllegalStateException.class).hasMessageStartingWith("Drools Rule Verify Error.");
        // A rejected add must leave no partial package behind in the base.
        assertThat(kieBase.getKiePackage("rules.bad")).isNull();
    }

    @Test
    void removeKieRuleByRuleAndByPackage() throws IOException {
        KnowledgeBaseImpl kieBase = droolsFactory.createKiebase(false, files());
        droolsFactory.kieAddRule(kieBase, droolsRuleConverts.analysisResourceScript(ResourceType.DRL, SCRIPT));
        // Removing one rule by name leaves its sibling "small" in the same package.
        droolsFactory.removeKieRule(kieBase, "rules.order", "big");
        assertThat(kieBase.getRule("rules.order", "big")).isNull();
        assertThat(kieBase.getRule("rules.order", "small")).isNotNull();
        // A blank rule name removes the whole package rules.script, not a rule called " ".
        droolsFactory.removeKieRule(kieBase, "rules.script", " ");
        assertThat(kieBase.getKiePackage("rules.script")).isNull();
        // An empty package name is refused with IllegalArgumentException and not ignored.
        assertThatThrownBy(() -> droolsFactory.removeKieRule(kieBase, "", "small"))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void analysisKieBaseReadsRuleTextFromEveryResource() throws Exception {
        KnowledgeBaseImpl kieBase = droolsFactory.createKiebase(false, files());
        assertThat(ruleContent(droolsFactory.analysisKieBase(kieBase, "rules.order", "big"))).contains("rule \"big\"");

        // order.drl is added a second time to a base already built from it; the package-wide query
        // below still reports just its two rules.
        droolsFactory.kieAddRule(kieBase, droolsRuleConverts.analysisClasspathResource("rules/order.drl", null));
        Map<String, Set<DroolsRuleAnalysisDTO>> byPackage = droolsFactory.analysisKieBase(kieBase, "rules.order", null);
        assertThat(byPackage.get("rules.order")).hasSize(2);
        // The text read back is the whole source file, package header included, not only the rule
        // body.
        assertThat(ruleContent(byPackage)).contains("package rules.order");

        droolsFactory.kieAddRule(kieBase, droolsRuleConverts.analysisUrlResource(
                getClass().getResource("/rules/order.drl")));
        assertThat(ruleContent(droolsFactory.analysisKieBase(kieBase, "rules.order", "small"))).contains("rule \"small\"");

        droolsFactory.kieAddRule(kieBase, droolsRuleConverts.analysisResourceScript(ResourceType.DRL, SCRIPT));
        Map<String, Set<DroolsRuleAnalysisDTO>> all = droolsFactory.analysisKieBase(kieBase, null, null);
        assertThat(all.keySet()).contains("rules.order", "rules.script");
        // For a resource built from a script string, the stored content is exactly that string.
        assertThat(ruleContent(all.get("rules.script"))).isEqualTo(SCRIPT);

        // An unknown package or an unknown rule in a known package gives null, not an empty map.
        assertThat(droolsFactory.analysisKieBase(kieBase, "rules.unknown", null)).isNull();
        assertThat(droolsFactory.analysisKieBase(kieBase, "rules.order", "unknown")).isNull();
    }

    /**
     * Takes the first package's set; callers use it where the map has one package or where any
     * entry will do.
     */
    private static String ruleContent(Map<String, Set<DroolsRuleAnalysisDTO>> analysis) {
        return ruleContent(analysis.values().iterator().next());
    }

    private static String ruleContent(Set<DroolsRuleAnalysisDTO> rules) {
        return rules.iterator().next().getRuleContent();
    }
}
