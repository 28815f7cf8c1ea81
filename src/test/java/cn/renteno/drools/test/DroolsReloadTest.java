/*
 * Edits the bound spring.drools properties in place, calls beanDefinitionByConfig to apply them
 * again, and checks that the orderStateless session injected before the reload now fires the new
 * rule set and that a base flagged for deletion is gone from the context. @DirtiesContext throws
 * the context away after the class, since these edits would otherwise carry into other tests
 * sharing a cached context.
 */
package cn.renteno.drools.test;

import cn.renteno.drools.DroolsBeanDefinition;
import cn.renteno.drools.config.DroolsProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.kie.api.runtime.StatelessKieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 任务 3：配置变更后重新加载
 */
@SpringBootTest
@DirtiesContext
class DroolsReloadTest {

    /**
     * The consequence records the hit on the fact through hitRule with its own package and rule
     * name, so hits() can list "added".
     */
    private static final String ADDED = "package rules.added\n"
            + "import cn.renteno.drools.dto.DroolsRhsDTO\n"
            + "rule \"added\" when $r : DroolsRhsDTO() then $r.hitRule(\"rules.added\", \"added\", \"main\"); end";

    @Autowired
    private DroolsProperties droolsProperties;

    @Autowired
    private DroolsBeanDefinition droolsBeanDefinition;

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    @Autowired
    @Qualifier("orderStateless")
    private StatelessKieSession orderStateless;

    /**
     * Looks a base up by bean name; get() throws NoSuchElementException if no base in the settings
     * has that name.
     */
    private DroolsProperties.DroolsKieBase kieBase(String beanName) {
        return droolsProperties.getKieBase().stream().filter(kb -> kb.getBeanName().equals(beanName)).findFirst().get();
    }

    @Test
    void reloadAddsRemovesRulesAndDropsBases() throws Exception {
        DroolsProperties.DroolsKieBase order = kieBase("orderKieBase");
        order.setResourceScript(Collections.singletonMap("DRL", Collections.singleton(ADDED)));
        Map<String, Set<String>> removeScript = new HashMap<>();
        // Removes only the rule "big" from rules.order.
        removeScript.put("rules.order", Collections.singleton("big"));
        // An empty rule set removes the whole rules.script package, which is why "script" is
        // missing from the expected hits.
        removeScript.put("rules.script", Collections.emptySet());
        order.setRemoveScript(removeScript);
        // Flags the vip base for deletion, so after the reload its bean must be gone.
        kieBase("vipKieBase").setDelFalg(true);

        droolsBeanDefinition.beanDefinitionByConfig();

        // Expected hits: "added" from the script, "small" kept, "big" and "script" removed.
        assertThat(DroolsStarterTest.hits(orderStateless)).containsExactly("added", "small");
        assertThat(applicationContext.containsBean("vipKieBase")).isFalse();
    }
}
