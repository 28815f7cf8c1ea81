/*
 * Covers three helpers that hand out sessions: DroolsClasspathHelper builds them from session
 * names in kmodule.xml, DroolsReleaseHelper from a release (group, artifact, version) resolved at
 * a URL, and DroolsHelper keeps one classpath container per JVM. Sessions are checked through
 * DroolsStarterTest.hits, which fires a fresh DroolsRhsDTO and lists the hit rule names in sorted
 * order. The kjar test builds a module into a temp dir and evicts it from the KIE repository
 * before each call, so the helper has to load it from the jar URL.
 */
package cn.renteno.drools.test;

import cn.renteno.drools.helper.DroolsClasspathHelper;
import cn.renteno.drools.helper.DroolsHelper;
import cn.renteno.drools.helper.DroolsReleaseHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.drools.compiler.kie.builder.impl.InternalKieModule;
import org.drools.core.impl.InternalKieContainer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kie.api.KieServices;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.ReleaseId;
import org.kie.internal.io.ResourceFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * 任务 7、8、9：kmodule.xml、release 与 classpath 容器
 */
@SpringBootTest
class DroolsHelpersTest {

    /**
     * Location handed to the release helper for the order-rules 1.0.0 module; its expected hits
     * include "script", the inline rule from the settings.
     */
    private static final String RELEASE_URL = "file:target";

    @Autowired
    private DroolsClasspathHelper droolsClasspathHelper;

    @Autowired
    private DroolsReleaseHelper droolsReleaseHelper;

    @Autowired
    private DroolsHelper droolsHelper;

    @Test
    void classpathSessionsFromKmodule() {
        assertThat(DroolsStarterTest.hits(droolsClasspathHelper.newStatelessKieSession("classpathStateless")))
                .containsExactly("big", "small");
        assertThat(DroolsStarterTest.hits(droolsClasspathHelper.newKieSession("classpathSession")))
                .containsExactly("big", "small");

        // Unknown session names give null rather than an exception.
        assertThat(droolsClasspathHelper.newStatelessKieSession("unknown")).isNull();
        assertThat(droolsClasspathHelper.newKieSession("unknown")).isNull();
    }

    @Test
    void releaseSessionsFromAReleaseBuiltAtStart() {
        assertThat(DroolsStarterTest.hits(droolsReleaseHelper.newStatelessKieSession(RELEASE_URL, "cn.renteno",
                "order-rules", "1.0.0", "defaultStatelessKieSession"))).containsExactly("big", "script", "small");
        assertThat(DroolsStarterTest.hits(droolsReleaseHelper.newKieSession(RELEASE_URL, "cn.renteno",
                "order-rules", "1.0.0", "defaultKieSession"))).containsExactly("big", "script", "small");

        // Unlike the classpath helper, an unknown release artifact ends in a RuntimeException.
        assertThatThrownBy(() -> droolsReleaseHelper.newKieSession(RELEASE_URL, "cn.renteno", "unknown", "1.0.0",
                "defaultKieSession")).isInstanceOf(RuntimeException.class);
    }

    @Test
    void releaseSessionsFromAKjarUrl(@TempDir Path dir) throws Exception {
        KieServices ks = KieServices.Factory.get();
        ReleaseId releaseId = ks.newReleaseId("cn.renteno", "jar-rules", "1.0.0");
        // Only a pom and order.drl are written, with no kmodule.xml, so the builder uses the
        // default module whose sessions carry the default names asked for below.
        KieFileSystem kfs = ks.newKieFileSystem().generateAndWritePomXML(releaseId)
                .write(ResourceFactory.newClassPathResource("rules/order.drl"));
        Path kjar = Files.write(dir.resolve("jar-rules.jar"),
                ((InternalKieModule) ks.newKieBuilder(kfs).buildAll().getKieModule()).getBytes());
        String url = kjar.toUri().toString();

        // Evicting the release means the helper cannot find it already in the repository and must
        // read the jar at the URL.
        ks.getRepository().removeKieModule(releaseId);
        assertThat(DroolsStarterTest.hits(droolsReleaseHelper.newKieSession(url, "cn.renteno", "jar-rules", "1.0.0",
                "defaultKieSession"))).containsExactly("big", "small");
        // Evicted again because the previous call can leave the module registered, which would let
        // the stateless call skip the jar.
        ks.getRepository().removeKieModule(releaseId);
        assertThat(DroolsStarterTest.hits(droolsReleaseHelper.newStatelessKieSession(url, "cn.renteno", "jar-rules",
                "1.0.0", "defaultStatelessKieSession"))).containsExactly("big", "small");
    }

    @Test
    void oneClasspathContainerForTheJvm() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // A null id yields the shared container; its own id is then read back for the lookup
        // below.
        InternalKieContainer shared = (InternalKieContainer) droolsHelper.getKieClasspathContainer(null, classLoader);
        // Asking again with the same id must return that very instance, not a new container.
        assertThat(droolsHelper.getKieClasspathContainer(shared.getContainerId(), classLoader)).isSameAs(shared);
        // A second, different id is refused with IllegalStateException, since only one classpath
        // container may exist per JVM.
        assertThatThrownBy(() -> droolsHelper.getKieClasspathContainer("another", classLoader))
                .isInstanceOf(IllegalStateException.class);
    }
}
