/*
 * Starts the app from the spring.drools settings and checks that configured sessions fire rules
 * from both DRL paths and inline scripts, and that DroolsRhsDTO records hits as a list, a text
 * summary and JSON. It also checks that templates add rules to their bases and that template and
 * verification errors surface with fixed messages. The static hits helpers are shared with the
 * other test classes: they run a fresh DroolsRhsDTO through a session and return the fired rule
 * names sorted, so assertions do not depend on firing order.
 */
package cn.renteno.drools.test;

import cn.renteno.drools.DroolsBeanDefinition;
import cn.renteno.drools.core.DroolsRuleTemplateParams;
import cn.renteno.drools.dto.DroolsLhsParams;
import cn.renteno.drools.dto.DroolsRhsDTO;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.StatelessKieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * 任务 1、2、4：按 spring.drools 配置启动，记录命中规则，按模版添加规则
 */
@SpringBootTest
class DroolsStarterTest {

    @Autowired
    @Qualifier("orderStateless")
    private StatelessKieSession orderStateless;

    @Autowired
    @Qualifier("orderSession")
    private KieSession orderSession;

    @Autowired
    @Qualifier("vipStateless")
    private StatelessKieSession vipStateless;

    @Autowired
    private DroolsBeanDefinition droolsBeanDefinition;

    /**
     * Sorting makes containsExactly independent of the order in which rules fired.
     */
    static List<String> hits(DroolsRhsDTO dto) {
        return dto.getRules().stream().map(DroolsLhsParams::getRuleName).sorted().collect(Collectors.toList());
    }

    /**
     * execute inserts the fact and fires all rules in one call.
     */
    static List<String> hits(StatelessKieSession session) {
        DroolsRhsDTO dto = new DroolsRhsDTO();
        session.execute(dto);
        return hits(dto);
    }

    /**
     * A stateful session needs an explicit fireAllRules, and the inserted fact stays in its
     * working memory, so repeated calls add more facts to the same session.
     */
    static List<String> hits(KieSession session) {
        DroolsRhsDTO dto = new DroolsRhsDTO();
        session.insert(dto);
        session.fireAllRules();
        return hits(dto);
    }

    @Test
    void sessionsFromSettingsFireRulesFromPathAndScript() {
        assertThat(hits(orderStateless)).containsExactly("big", "script", "small");
        assertThat(hits(orderSession)).containsExactly("big", "script", "small");
    }

    @Test
    void hitRuleRecordsBothFormsAndJson() throws Exception {
        DroolsRhsDTO dto = new DroolsRhsDTO();
        // The text reported before any rule has fired.
        assertThat(dto.getHitRule()).isEqualTo("未匹配到合适的规则");
        orderStateless.execute(dto);
        assertThat(dto.getHitRule()).contains("ruleName=big", "ruleName=small", "rulePackage=rules.order");
        DroolsLhsParams small = dto.getRules().stream().filter(p -> p.getRuleName().equals("small")).findFirst().get();
        DroolsLhsParams big = dto.getRules().stream().filter(p -> p.getRuleName().equals("big")).findFirst().get();
        // Only "small" is expected to set a start time; "big" is expected to leave it null.
        assertThat(small.getExeStartTime()).isNotNull();
        assertThat(big.getExeStartTime()).isNull();
        // The JSON carries the rule list but not the hitRule text.
        assertThat(dto.toJson()).contains("\"ruleName\":\"big\"", "\"rulePackage\":\"rules.order\"")
                .doesNotContain("hitRule");
    }

    @Test
    void templatesAddRulesToTheirKieBases() throws Exception {
        // next() starts a second parameter row, so the vip template yields two rules, vip_gold and
        // vip_silver.
        droolsBeanDefinition.executeTemplate("vip",
                DroolsRuleTemplateParams.builder().add("name", "gold").next().add("name", "silver").build());
        droolsBeanDefinition.executeTemplate("vipScript", DroolsRuleTemplateParams.builder().add("name", "gold").build());
        // Both templates add to the base behind vipStateless, so it fires all three generated
        // rules.
        assertThat(hits(vipStateless)).containsExactly("script_gold", "vip_gold", "vip_silver");
    }

    @Test
    void templateChecks() {
        // A builder with no rows is refused with a message naming the template.
        assertThatThrownBy(() -> droolsBeanDefinition.executeTemplate("vip", DroolsRuleTemplateParams.builder()))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("请指定模版vip需要的参数");
        DroolsRuleTemplateParams params = DroolsRuleTemplateParams.builder().add("name", "x").build();
        assertThatThrownBy(() -> droolsBeanDefinition.executeTemplate("unknown", params))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("模版unknown不存在");
        // "empty" and "nowhere" stand for a template with no path set and a path that matches no
        // .drt file; each gives its own message.
        assertThatThrownBy(() -> droolsBeanDefinition.executeTemplate("empty", params)).hasMessage("请配置模版");
        assertThatThrownBy(() -> droolsBeanDefinition.executeTemplate("nowhere", params))
                .hasMessage("模版路径classpath*:nowhere/*.drt下未匹配到规则");
    }

    @Test
    void verifyRuleStopsTheStartOnABadRule() {
        // A separate application is started so the failed start cannot disturb the shared test
        // context.
        SpringApplicationBuilder app = new SpringApplicationBuilder(DroolsTestApplication.class);
        // The arguments define one base with verify-rule on and an uncompilable script; the root
        // cause must be the verification error.
        assertThatThrownBy(() -> app.run("--spring.drools.kie-base[0].bean-name=badKieBase",
                "--spring.drools.kie-base[0].verify-rule=true",
                "--spring.drools.kie-base[0].resource-script.DRL[0]=rule \"bad\" when Nothing() then end"))
                .hasRootCauseInstanceOf(IllegalStateException.class)
                .getRootCause().hasMessageStartingWith("Drools Rule Verify Error.");
    }
}
