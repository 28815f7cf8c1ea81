/*
 * Builds Drools knowledge bases from Spring configuration properties at startup and registers
 * them, with their stateful and stateless sessions, as singleton beans. afterPropertiesSet calls
 * loadDroolsConfig, which handles each configured kie base in turn. It gathers rule resources from
 * paths and inline scripts through DroolsRuleConverts. It then either creates a new base through
 * DroolsFactory, destroys an existing one flagged for deletion, or adds rules to and removes rules
 * from an existing one. Session beans are registered only under names not yet present in the
 * context.
 */
package cn.renteno.drools.config;

import cn.renteno.drools.core.DroolsFactory;
import cn.renteno.drools.core.DroolsRuleConverts;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.drools.compiler.kproject.ReleaseIdImpl;
import org.drools.core.impl.KnowledgeBaseImpl;
import org.kie.api.builder.ReleaseId;
import org.kie.api.io.Resource;
import org.kie.api.io.ResourceType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;

@EnableConfigurationProperties(DroolsProperties.class)
@ComponentScan(basePackages = "cn.renteno.drools")
public class DroolsAutoConfiguration implements ApplicationContextAware, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(DroolsAutoConfiguration.class);

    /**
     * Set by the constructor and again by setApplicationContext; both must hold a configurable
     * context, because bean lookups and singleton registration go through it.
     */
    private ConfigurableApplicationContext applicationContext;

    private final DroolsRuleConverts droolsRuleConverts;
    private final DroolsProperties droolsProperties;
    private final DroolsFactory droolsFactory;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The cast throws ClassCastException if the context is not configurable.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    public ConfigurableApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception{
        //initialization kie
        loadDroolsConfig();
    }

    /**
     * Every configured kie base goes down one of three routes: skip, create, or destroy/update.
     * The outcome depends on whether its bean name already exists and on its delete flag. Because
     * existing beans take the update route, calling this again after properties change adds or
     * removes rules instead of re-creating bases.
     */
    public void loadDroolsConfig() throws IOException {
        //load config
        log.info("spring-drools loading from config");

        // The cast to DefaultListableBeanFactory is what gives access to registerSingleton and
        // destroySingleton below.
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
        //load each configured kie base
        for (DroolsProperties.DroolsKieBase kb : droolsProperties.getKieBase()) {
            String beanName = kb.getBeanName();
            // Paths and scripts both feed this one set, so the kie base gets all its rules in a
            // single createKiebase or kieAddRule call.
            Set<Resource> resources = Sets.newHashSet();
            Set<String> statelessKieSessionBeanNames, statefulKieSessionBeanNames;

            //get resources from the configured paths
            if (CollectionUtils.isNotEmpty(kb.getResourcePath())) {
                for (String path : kb.getResourcePath()) {
                    Set<Resource> pathResources = droolsRuleConverts.analysisResource(path);
                    if (CollectionUtils.isNotEmpty(pathResources)) {
                        resources.addAll(pathResources);
                    }
                }
            }

            //get resources from the configured scripts, keyed by resource type
            Map<String, Set<String>> resourceScript = kb.getResourceScript();
            if (resourceScript != null) {
                for (Map.Entry<String, Set<String>> entry : resourceScript.entrySet()) {
                    // The map key is a resource type name, resolved through the kie ResourceType
                    // registry. The script bodies are handed to the converter together with the
                    // configured temp path.
                    ResourceType resourceType = ResourceType.getResourceType(entry.getKey());
                    Set<Resource> scriptResources = droolsRuleConverts.analysisResourceScript(droolsProperties.getDrlTempPath(),resourceType, entry.getValue());
                    if (CollectionUtils.isNotEmpty(scriptResources)) {
                        resources.addAll(scriptResources);
                    }
                }
            }

            DroolsProperties.DroolsKieRelease release = kb.getRelease();

            //if the bean is missing it is created, otherwise it is deleted or its rules are updated
            boolean beanNameExists = applicationContext.containsBean(beanName);

            // resources is always a fresh non-null set here, so the size is always logged.
            log.info("spring-drools loading bean:{} isExists:{} delFlag:{},resources size:{}",
                    beanName, beanNameExists, kb.isDelFalg(), (resources == null) ? 0 : resources.size());

            statelessKieSessionBeanNames = kb.getSessionStateless();
            statefulKieSessionBeanNames = kb.getSessionStateful();

            if (!beanNameExists) {
                //bean does not exist and is marked for deletion: nothing to do
                if (kb.isDelFalg()) {
                    // A base that is absent and flagged for deletion is skipped entirely,
                    // including its session beans.
                    continue;
                }

                //use the release id if one is configured
                ReleaseId releaseId = null;
                // The release is optional; without one, createKiebase receives a null ReleaseId.
                if (release != null) {
                    releaseId = new ReleaseIdImpl(release.getGroupId(), release.getArtifactId(), release.getVersion());
                }

                //create kiebase
                KnowledgeBaseImpl kieBase = droolsFactory.createKiebase(false,releaseId, resources);
                // The base is registered as a finished singleton, so it must be in the factory
                // before sessions are created from it and registered beside it.
                beanFactory.registerSingleton(beanName, kieBase);

                //stateful Session
                registerStatefulKieSession(beanFactory,kieBase,statefulKieSessionBeanNames);

                //stateless Session
                registerStatelessKieSession(beanFactory,kieBase,statelessKieSessionBeanNames);

            } else {
                //bean exists and is marked for deletion: destroy it
                if (kb.isDelFalg()) {
                    beanFactory.destroySingleton(beanName);
                    continue;
                }

                // Fails if the existing bean under this name is not a KnowledgeBaseImpl.
                KnowledgeBaseImpl beanKieBase = applicationContext.getBean(beanName, KnowledgeBaseImpl.class);

                //Insert new rule files
                droolsFactory.kieAddRule(beanKieBase,resources);

                //stateful Session
                registerStatefulKieSession(beanFactory,beanKieBase,statefulKieSessionBeanNames);

                //stateless Session
                registerStatelessKieSession(beanFactory,beanKieBase,statelessKieSessionBeanNames);

                //Delete rule
                Map<String, Set<String>> removeScript = kb.getRemoveScript();
                // Each key is passed to removeKieRule with each listed rule name. For example, a
                // key with the set ["a","b"] gives two calls, once with "a" and once with "b".
                if (removeScript != null) {
                    for (Map.Entry<String, Set<String>> entry : removeScript.entrySet()) {
                        // A null or empty set makes a single call for the key with a null rule
                        // name, instead of one call per name.
                        if (CollectionUtils.isEmpty(entry.getValue())) {
                            droolsFactory.removeKieRule(beanKieBase,entry.getKey(),null);
                            continue;
                        }

                        for (String ruleName : entry.getValue()) {
                            droolsFactory.removeKieRule(beanKieBase,entry.getKey(),ruleName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates one new stateless session per name and registers it. Names already in the context
     * are left untouched, so reloads never replace a session bean. A null or empty set registers
     * nothing.
     */
    private void registerStatelessKieSession(DefaultListableBeanFactory beanFactory, KnowledgeBaseImpl kieBase,
                                             Set<String> sessionBeanNames) {
        if(CollectionUtils.isNotEmpty(sessionBeanNames)){
            for (String sessionBeanName : sessionBeanNames) {
                boolean beanNameExists = applicationContext.containsBean(sessionBeanName);
                if (!beanNameExists) {
                    beanFactory.registerSingleton(sessionBeanName, kieBase.newStatelessKieSession());
                }
            }
        }
    }

    /**
     * Same rule as the stateless variant, but each name gets its own new stateful session from
     * newKieSession.
     */
    private void registerStatefulKieSession(DefaultListableBeanFactory beanFactory, KnowledgeBaseImpl kieBase,
                                            Set<String> sessionBeanNames) {
        if(CollectionUtils.isNotEmpty(sessionBeanNames)){
            for (String sessionBeanName : sessionBeanNames) {
                boolean beanNameExists = applicationContext.containsBean(sessionBeanName);
                if (!beanNameExists) {
                    beanFactory.registerSingleton(sessionBeanName, kieBase.newKieSession());
                }
            }
        }
    }

    /**
     * Constructor injection supplies the collaborators that afterPropertiesSet later relies on;
     * the context passed here may be replaced by setApplicationContext.
     */
    public DroolsAutoConfiguration(ConfigurableApplicationContext applicationContext, DroolsRuleConverts droolsRuleConverts,
                                   DroolsProperties droolsProperties, DroolsFactory droolsFactory) {
        this.applicationContext = applicationContext;
        this.droolsRuleConverts = droolsRuleConverts;
        this.droolsProperties = droolsProperties;
        this.droolsFactory = droolsFactory;
    }
}
