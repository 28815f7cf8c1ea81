/*
 * Checks DroolsRuleConverts: template2Rule must give the same DRL whichever way the vip.drt
 * template is supplied (stream, text, path with class, URL, pattern), and analysisResource2Str
 * turns DRL and CSV decision-table resources into rule text. classpath* patterns must also find
 * resources inside a jar that is reached only through the thread context class loader. Null or
 * untyped resources are rejected with fixed messages.
 */
package cn.renteno.drools.test;

import cn.renteno.drools.core.DroolsRuleConverts;
import cn.renteno.drools.core.DroolsRuleTemplateParams;
import cn.renteno.drools.dto.DroolsRuleAnalysisDTO;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.kie.internal.io.ResourceFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.util.StreamUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * 任务 6：模版转规则，资源解析
 */
@SpringBootTest
class DroolsRuleConvertsTest {

    @Autowired
    private DroolsRuleConverts droolsRuleConverts;

    @Test
    void templatesToDrlFromEverySource() throws Exception {
        // One parameter row, name=gold; the template turns it into a rule named "vip_gold" with
        // the @{name} placeholder filled in.
        DroolsRuleTemplateParams params = DroolsRuleTemplateParams.builder().add("name", "gold").build();
        URL url = getClass().getResource("/templates/vip.drt");
        String drl;
        // The stream is opened again for each read because reading consumes it.
        try (InputStream io = url.openStream()) {
            drl = droolsRuleConverts.template2Rule(io, params);
        }
        assertThat(drl).contains("rule \"vip_gold\"").doesNotContain("@{name}");
        String script;
        try (InputStream io = url.openStream()) {
            script = StreamUtils.copyToString(io, StandardCharsets.UTF_8);
        }
        // The first result is the reference, and every other way of supplying the template must
        // produce identical text.
        assertThat(droolsRuleConverts.template2Rule(script, params)).isEqualTo(drl);
        assertThat(droolsRuleConverts.template2Rule("templates/vip.drt", DroolsRuleConverts.class, params)).isEqualTo(drl);
        assertThat(droolsRuleConverts.template2Rule(url, params)).isEqualTo(drl);
        // The pattern must match exactly one template and yield exactly one DRL.
        assertThat(droolsRuleConverts.template2Rules("classpath*:templates/*.drt", params)).containsExactly(drl);
    }

    @Test
    void resourceToDrlAndDecisionTables() throws Exception {
        // Takes the first match, so the assertion below depends on the order file being found
        // first.
        Resource drl = droolsRuleConverts.analysisResource("classpath*:rules/*.drl").iterator().next();
        DroolsRuleAnalysisDTO fromDrl = droolsRuleConverts.analysisResource2Str(drl);
        assertThat(fromDrl.getResourceType()).isEqualTo(ResourceType.DRL);
        assertThat(fromDrl.getRuleContent()).contains("rule \"big\"");

        Resource csv = droolsRuleConverts.analysisResource("classpath*:dtables/*.csv").iterator().next();
        String table = droolsRuleConverts.analysisResource2Str(csv).getRuleContent();
        // The CSV decision table is compiled to DRL, and the package line and both row conditions
        // must appear in the generated text.
        assertThat(table).contains("package rules.dtable;", "rules.size() < 5", "rules.size() < 3");
    }

    @Test
    void classpathPatternsReachIntoAJar(@TempDir Path dir) throws Exception {
        Path jar = dir.resolve("rules.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // Explicit directory entry: classpath* lookups resolve the directory itself first, and
            // a jar without directory entries would match nothing.
            out.putNextEntry(new JarEntry("jarred/"));
            for (String path : new String[]{"/rules/order.drl", "/templates/vip.drt"}) {
                // Keeps the leading slash of the last path part, e.g. "/rules/order.drl" becomes
                // "jarred/order.drl".
                out.putNextEntry(new JarEntry("jarred" + path.substring(path.lastIndexOf('/'))));
                out.write(StreamUtils.copyToByteArray(getClass().getResourceAsStream(path)));
            }
        }
        DroolsRuleTemplateParams params = DroolsRuleTemplateParams.builder().add("name", "gold").build();
        Thread thread = Thread.currentThread();
        ClassLoader classLoader = thread.getContextClassLoader();
        // The parent is the current loader, so the test resources stay visible while the jar is
        // added on top.
        try (URLClassLoader withJar = new URLClassLoader(new URL[]{jar.toUri().toURL()}, classLoader)) {
            // The patterns below reach the jar only through the context class loader set here.
            thread.setContextClassLoader(withJar);
            Resource drl = droolsRuleConverts.analysisResource("classpath*:jarred/*.drl").iterator().next();
            assertThat(droolsRuleConverts.analysisResource2Str(drl).getRuleContent()).contains("rule \"big\"");
            assertThat(droolsRuleConverts.template2Rules("classpath*:jarred/*.drt", params))
                    .singleElement().asString().contains("rule \"vip_gold\"");
        } finally {
            // Restored in finally so a failed assertion can't leave later tests running with the
            // jar loader.
            thread.setContextClassLoader(classLoader);
        }
    }

    @Test
    void analysisResource2StrChecks() {
        assertThatThrownBy(() -> droolsRuleConverts.analysisResource2Str(null))
                .isInstanceOf(IllegalStateException.class).hasMessage("analysis drools resource is null");
        // A byte-array resource has no source path and no type set, so no resource type can be
        // derived from it.
        Resource untyped = ResourceFactory.newByteArrayResource(DroolsFactoryTest.SCRIPT.getBytes());
        assertThatThrownBy(() -> droolsRuleConverts.analysisResource2Str(untyped))
                .isInstanceOf(IllegalStateException.class).hasMessage("analysis drools resource,resourceType is null");
    }
}
