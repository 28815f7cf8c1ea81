/*
 * Builds Drools knowledge bases and their sessions from configuration and registers them as Spring
 * singletons, and adds rules rendered from templates to those bases at runtime. At bean
 * initialization, each configured kie base entry collects resources from its resource paths and
 * inline scripts. It then creates a base, updates an existing one in place, or destroys it,
 * depending on whether a bean of that name already exists and on its isDelFalg flag. Template
 * execution renders DRL text and adds it to existing knowledge base beans through the same
 * resource conversion used for inline scripts.
 */
package cn.renteno.drools;

import cn.renteno.drools.config.DroolsProperties;
import cn.renteno.drools.core.DroolsFactory;
import cn.renteno.drools.core.DroolsRuleConverts;
import cn.renteno.drools.core.DroolsRuleTemplateParams;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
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
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DroolsBeanDefinition implements ApplicationContextAware, InitializingBean {
    private final static Logger log = LoggerFactory.getLogger(DroolsBeanDefinition.class);

    /**
     * Not final because it is set both by the constructor and by setApplicationContext. Both
     * assignments require a ConfigurableApplicationContext.
     */
    private ConfigurableApplicationContext applicationContext;
    private final DroolsRuleConverts droolsRuleConverts;
    private final DroolsProperties droolsProperties;
    private final DroolsFactory droolsFactory;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Replaces the constructor-injected context. Any context that is not configurable fails
        // this cast with ClassCastException.
        this.applicationContext = (ConfigurableApplicationContext) applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Loading runs once, after Spring has injected the dependencies and the context.
        this.beanDefinitionByConfig();
    }

    @SuppressWarnings("all")
    public void beanDefinitionByConfig() throws IOException {
        log.info("spring-drools loading from config");
        // The concrete factory type is needed for registerSingleton and destroySingleton, which
        // the plain autowire-capable interface does not offer.
        DefaultListableBeanFactory beanFactory =
                (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
        for (DroolsProperties.DroolsKieBase kb : droolsProperties.getKieBase()) {
            String beanName = kb.getBeanName();
            // Resources from paths and from scripts are merged into one set, so duplicates that
            // compare equal are kept once.
            Set<Resource> resources = Sets.newHashSet();
            if (CollectionUtils.isNotEmpty(kb.getResourcePath())) {
                for (String path : kb.getResourcePath()) {
                    Set<Resource> pathResources = droolsRuleConverts.analysisResource(path);
                    if (CollectionUtils.isNotEmpty(pathResources)) {
                        resources.addAll(pathResources);
                    }
                }
            }
            Map<String, Set<String>> resourceScript = kb.getResourceScript();
            if (resourceScript != null) {
                for (Map.Entry<String, Set<String>> entry : resourceScript.entrySet()) {
                    // Each map key names a resource type, and its value holds the script bodies
                    // that are converted under drlTempPath.
                    ResourceType resourceType = ResourceType.getResourceType(entry.getKey());
                    Set<Resource> scriptResources = droolsRuleConverts.analysisResourceScript(droolsProperties.getDrlTempPath(),
                            resourceType, entry.getValue());
                    if (CollectionUtils.isNotEmpty(scriptResources)) {
                        resources.addAll(scriptResources);
                    }
                }
            }

            DroolsProperties.DroolsKieRelease release = kb.getRelease();
            // The check is by name only and decides between creating a base and updating one. A
            // bean of that name with another type makes the later typed getBean throw.
            boolean beanNameExists = applicationContext.containsBean(beanName);
            log.info("spring-drools loading bean:{} isExists:{} delFlag:{},resources size:{}", beanName, beanNameExists,
                    kb.isDelFalg(), resources == null ? 0 : resources.size());
            Set<String> statelessKieSessionBeanNames = kb.getSessionStateless();
            Set<String> statefulKieSessionBeanNames = kb.getSessionStateful();
            if (!beanNameExists) {
                // A flagged entry with no existing bean has nothing to destroy and is skipped.
                if (kb.isDelFalg()) {
                    continue;
                }
                // Stays null when no release is configured, and is passed to the factory as null.
                ReleaseId releaseId = null;
                if (release != null) {
                    releaseId = new ReleaseIdImpl(release.getGroupId(), release.getArtifactId(), release.getVersion());
                }
                KnowledgeBaseImpl kieBase = droolsFactory.createKiebase(kb.isVerifyRule(), releaseId, resources);
                beanFactory.registerSingleton(beanName, kieBase);
                // Sessions are created from the newly built base, after it is registered.
                registerStatefulKieSession(beanFactory, kieBase, statefulKieSessionBeanNames);
                registerStatelessKieSession(beanFactory, kieBase, statelessKieSessionBeanNames);
            } else {
                if (kb.isDelFalg()) {
                    // Only the knowledge base singleton is destroyed here. Session beans
                    // registered from it are left in place.
                    beanFactory.destroySingleton(beanName);
                    continue;
                }
                KnowledgeBaseImpl beanKieBase = applicationContext.getBean(beanName, KnowledgeBaseImpl.class);
                // The existing base is updated in place. Session names already registered are
                // skipped by the register helpers, so only new names get sessions.
                droolsFactory.kieAddRule(beanKieBase, resources);
                registerStatefulKieSession(beanFactory, beanKieBase, statefulKieSessionBeanNames);
                registerStatelessKieSession(beanFactory, beanKieBase, statelessKieSessionBeanNames);
                // Removal runs after rules are added in the same pass. Each key names a package,
                // and its values name the rules in that package.
                Map<String, Set<String>> removeScript = kb.getRemoveScript();
                if (removeScript != null) {
                    for (Map.Entry<String, Set<String>> entry : removeScript.entrySet()) {
                        // no rule names given: remove the whole package
                        if (CollectionUtils.isEmpty(entry.getValue())) {
                            droolsFactory.removeKieRule(beanKieBase, entry.getKey(), null);
                            continue;
                        }
                        // Each listed rule is removed on its own from the package named by the
                        // key.
                        for (String ruleName : entry.getValue()) {
                            droolsFactory.removeKieRule(beanKieBase, entry.getKey(), ruleName);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("all")
    public void executeTemplate(String templateId, DroolsRuleTemplateParams params) throws IOException {
        // A null parameter map is rejected before the template is looked up.
        if (params.getParams() == null) {
            throw new IllegalArgumentException(String.format("请指定模版%s需要的参数", templateId));
        }
        Map<String, DroolsProperties.DroolsTemplate> templateMap = droolsProperties.getTemplates();
        // An inline script takes precedence over a path. A template with both set uses only the
        // script, and a template with neither throws.
        if (templateMap != null && templateMap.containsKey(templateId)) {
            DroolsProperties.DroolsTemplate template = templateMap.get(templateId);
            if (StringUtils.isNotBlank(template.getTemplateScript())) {
                // One rendered DRL string is added to every knowledge base bean listed for the
                // template.
                String drl = droolsRuleConverts.template2Rule(template.getTemplateScript(), params);
                for (String kieBaseBeanName : template.getKieBaseBeanNames()) {
                    this.kieAddRule(kieBaseBeanName, Sets.newHashSet(drl));
                }
            } else if (StringUtils.isNotBlank(template.getTemplatePath())) {
                // A template path can render several DRL strings. An empty result is treated as an
                // error rather than a no-op.
                Set<String> drls = droolsRuleConverts.template2Rules(template.getTemplatePath(), params);
                if (CollectionUtils.isEmpty(drls)) {
                    throw new RuntimeException(String.format("模版路径%s下未匹配到规则", template.getTemplatePath()));
                }
                for (String kieBaseBeanName : template.getKieBaseBeanNames()) {
                    this.kieAddRule(kieBaseBeanName, drls);
                }
            } else {
                throw new RuntimeException("请配置模版");
            }
        } else {
            throw new IllegalArgumentException(String.format("模版%s不存在", templateId));
        }
    }

    private void kieAddRule(String kieBaseBeanName, Set<String> drls) {
        // The named bean must already exist as a KnowledgeBaseImpl, otherwise getBean throws. This
        // method never creates a base.
        KnowledgeBaseImpl beanKieBase = applicationContext.getBean(kieBaseBeanName, KnowledgeBaseImpl.class);
        Set<Resource> resources =
                droolsRuleConverts.analysisResourceScript(droolsProperties.getDrlTempPath(), ResourceType.DRL, drls);
        droolsFactory.kieAddRule(beanKieBase, resources);
    }

    /**
     * For each name not yet in the context, registers a new stateless session from the given base.
     * Names already taken are skipped silently, so a reused name keeps its first session.
     */
    private void registerStatelessKieSession(DefaultListableBeanFactory beanFactory, KnowledgeBaseImpl kieBase,
                                             Set<String> sessionBeanNames) {
        if (CollectionUtils.isNotEmpty(sessionBeanNames)) {
            for (String sessionBeanName : sessionBeanNames) {
                boolean beanNameExists = applicationContext.containsBean(sessionBeanName);
                if (!beanNameExists) {
                    // Each name gets its own session instance.
                    beanFactory.registerSingleton(sessionBeanName, kieBase.newStatelessKieSession());
                }
            }
        }
    }

    /**
     * Works like the stateless variant, but registers stateful sessions created with
     * newKieSession.
     */
    private void registerStatefulKieSession(DefaultListableBeanFactory beanFactory, KnowledgeBaseImpl kieBase,
                                            Set<String> sessionBeanNames) {
        if (CollectionUtils.isNotEmpty(sessionBeanNames)) {
            for (String sessionBeanName : sessionBeanNames) {
                boolean beanNameExists = applicationContext.containsBean(sessionBeanName);
                if (!beanNameExists) {
                    beanFactory.registerSingleton(sessionBeanName, kieBase.newKieSession());
                }
            }
        }
    }


    /**
     * Supplies all collaborators, including a context that setApplicationContext may later
     * replace.
     */
    public DroolsBeanDefinition(ConfigurableApplicationContext applicationContext,
                                DroolsRuleConverts droolsRuleConverts, DroolsProperties droolsProperties
            , DroolsFactory droolsFactory) {
        this.applicationContext = applicationContext;
        this.droolsRuleConverts = droolsRuleConverts;
        this.droolsProperties = droolsProperties;
        this.droolsFactory = droolsFactory;
    }
}
