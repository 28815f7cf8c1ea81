package cn.renteno.drools.test;

import cn.renteno.drools.dto.DroolsRhsDTO;
import cn.renteno.drools.helper.DroolsClasspathHelper;
import cn.renteno.drools.helper.DroolsHelper;
import cn.renteno.drools.helper.DroolsReleaseHelper;

import org.drools.core.impl.InternalKieContainer;
import org.junit.jupiter.api.Test;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * 任务 7、8、9：kmodule.xml、release 与 classpath 容器
 */
@SpringBootTest
class DroolsHelpersTest {

    private static final String RELEASE_URL = "file:target";

    @Autowired
    private DroolsClasspathHelper droolsClasspathHelper;

    @Autowired
    private DroolsReleaseHelper droolsReleaseHelper;

    @Autowired
    private DroolsHelper droolsHelper;

    @Test
    void classpathSessionsFromKmodule() {
        DroolsRhsDTO stateless = new DroolsRhsDTO();
        droolsClasspathHelper.newStatelessKieSession("classpathStateless").execute(stateless);
        assertThat(DroolsStarterTest.hits(stateless)).containsExactly("big", "small");

        DroolsRhsDTO stateful = new DroolsRhsDTO();
        KieSession session = droolsClasspathHelper.newKieSession("classpathSession");
        session.insert(stateful);
        session.fireAllRules();
        assertThat(DroolsStarterTest.hits(stateful)).containsExactly("big", "small");

        assertThat(droolsClasspathHelper.newStatelessKieSession("unknown")).isNull();
        assertThat(droolsClasspathHelper.newKieSession("unknown")).isNull();
    }

    @Test
    void releaseSessionsFromAReleaseBuiltAtStart() {
        DroolsRhsDTO stateless = new DroolsRhsDTO();
        droolsReleaseHelper.newStatelessKieSession(RELEASE_URL, "cn.renteno", "order-rules", "1.0.0",
                "defaultStatelessKieSession").execute(stateless);
        assertThat(DroolsStarterTest.hits(stateless)).containsExactly("big", "script", "small");

        DroolsRhsDTO stateful = new DroolsRhsDTO();
        KieSession session = droolsReleaseHelper.newKieSession(RELEASE_URL, "cn.renteno", "order-rules", "1.0.0",
                "defaultKieSession");
        session.insert(stateful);
        session.fireAllRules();
        assertThat(DroolsStarterTest.hits(stateful)).containsExactly("big", "script", "small");

        assertThatThrownBy(() -> droolsReleaseHelper.newKieSession(RELEASE_URL, "cn.renteno", "unknown", "1.0.0",
                "defaultKieSession")).isInstanceOf(RuntimeException.class);
    }

    @Test
    void oneClasspathContainerForTheJvm() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InternalKieContainer shared = (InternalKieContainer) droolsHelper.getKieClasspathContainer(null, classLoader);
        assertThat(droolsHelper.getKieClasspathContainer(shared.getContainerId(), classLoader)).isSameAs(shared);
        assertThatThrownBy(() -> droolsHelper.getKieClasspathContainer("another", classLoader))
                .isInstanceOf(IllegalStateException.class);
    }
}
