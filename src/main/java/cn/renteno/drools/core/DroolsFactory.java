/*
 * Builds Drools knowledge bases from rule resources, verifying them first when asked, then adds
 * more compiled packages to an existing base, removes a whole package or one rule, and reads rules
 * back. Reading returns a map from package name to DTOs holding each rule's package, name and the
 * full text of the resource it came from. The component holds no state besides its logger.
 */
package cn.renteno.drools.core;

import cn.renteno.drools.dto.DroolsRuleAnalysisDTO;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.drools.core.definitions.rule.impl.RuleImpl;
import org.drools.core.impl.KnowledgeBaseImpl;
import org.kie.api.builder.Message;
import org.kie.api.builder.ReleaseId;
import org.kie.api.builder.Results;
import org.kie.api.definition.KiePackage;
import org.kie.api.definition.rule.Rule;
import org.kie.api.io.Resource;
import org.kie.internal.builder.KnowledgeBuilder;
import org.kie.internal.builder.KnowledgeBuilderFactory;
import org.kie.internal.builder.KnowledgeBuilderResult;
import org.kie.internal.builder.KnowledgeBuilderResults;
import org.kie.internal.builder.ResultSeverity;
import org.kie.internal.utils.KieHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

/**
 * @description 加载解析drools规则
 *
 */
@Component
public class DroolsFactory {

    private final static Logger log = LoggerFactory.getLogger(DroolsFactory.class);

    /**
     * 创建知识库
     *
     * @param verify    开启规则文件校验
     * @param resources 规则资源集合
     * @return 知识库
     */
    public KnowledgeBaseImpl createKiebase(boolean verify, Set<Resource> resources) {

        return createKiebase(verify, null, resources);
    }

    /**
     * 创建知识库
     *
     * @param verify    开启规则文件校验
     * @param resources 规则资源集合
     * @return 知识库
     */
    public KnowledgeBaseImpl createKiebase(boolean verify, Resource... resources) {

        // Collecting the varargs into a hash set drops repeated references to the same resource
        // before they are added to the helper.
        return createKiebase(verify, null, Sets.newHashSet(resources));
    }

    /**
     * 创建知识库
     *
     * @param verify    开启规则文件校验
     * @param releaseId 知识库版本标识，可为空
     * @param resources 规则资源集合
     * @return 知识库
     */
    public KnowledgeBaseImpl createKiebase(boolean verify, ReleaseId releaseId, Set<Resource> resources) {

        KieHelper helper = new KieHelper();
        // A release id is optional; without one the helper is left as created.
        if (releaseId != null) {
            helper.setReleaseId(releaseId);
        }
        // A null or empty resource set is not an error: the build then goes ahead with no rule
        // resources added.
        if (CollectionUtils.isNotEmpty(resources)) {
            for (Resource resource : resources) {
                helper.addResource(resource);
            }
        }
        if (verify) {
            // Verification happens before building, so a failing rule set throws here and no
            // knowledge base is built.
            Results results = helper.verify();
            // Warnings are treated like errors, so a rule set that only produces warnings is also
            // rejected.
            if (results.hasMessages(Message.Level.WARNING, Message.Level.ERROR)) {
                List<Message> messages = results.getMessages(Message.Level.WARNING, Message.Level.ERROR);
                StringBuffer errorMsg = new StringBuffer("Drools Rule Verify Error.");
                for (Message message : messages) {
                    // Each message is appended straight after the prefix with no separator; for
                    // example, path rules/a.drl and text X give 'Drools Rule Verify
                    // Error.rules/a.drl X;'.
                    errorMsg.append(message.getPath()).append(" ").append(message.getText()).append(";");
                    log.error("Drools Rule {} Verify Error: {}", message.getPath(), message.getText());
                }
                throw new IllegalStateException(errorMsg.toString());
            }
        }
        // The cast relies on the helper producing a KnowledgeBaseImpl, which is the type that the
        // add, remove and analysis methods in this class take.
        return (KnowledgeBaseImpl) helper.build();
    }

    /**
     * 知识库中添加规则
     *
     * @param kieBase   知识库
     * @param resources 规则资源集合
     */
    public void kieAddRule(KnowledgeBaseImpl kieBase, Set<Resource> resources) {

        kieAddRule(kieBase, resources.toArray(new Resource[0]));
    }

    /**
     * 知识库中添加规则
     *
     * @param kieBase   知识库
     * @param resources 规则资源集合
     */
    public void kieAddRule(KnowledgeBaseImpl kieBase, Resource... resources) {

        KnowledgeBuilder kb = KnowledgeBuilderFactory.newKnowledgeBuilder();

        for (Resource resource : resources) {
            // Each resource is compiled as the type recorded on the resource itself, not one
            // chosen here.
            kb.add(resource, resource.getResourceType());
        }

        KnowledgeBuilderResults results = kb.getResults(ResultSeverity.ERROR, ResultSeverity.WARNING);
        // Any warning or error from any resource aborts the call before packages are added, so the
        // knowledge base is left untouched on failure.
        if (CollectionUtils.isNotEmpty(results)) {
            StringBuffer errorMsg = new StringBuffer("Drools Rule Verify Error.");
            for (KnowledgeBuilderResult result : results) {
                errorMsg.append(result.toString()).append(";");
            }
            throw new IllegalStateException(errorMsg.toString());
        }
        kieBase.addPackages(kb.getKnowledgePackages());
    }

    /**
     * 移除drools rule
     *
     * @param kieBase     知识库
     * @param packageName 规则包名称
     * @param ruleName    {@code StringUtils.isBlank(ruleName)} 时,移除整个规则包, 反之移除具体规则
     */
    public void removeKieRule(KnowledgeBaseImpl kieBase, String packageName, String ruleName) {

        // The package name is always required, even when only a single rule is removed.
        if (StringUtils.isBlank(packageName)) {
            throw new IllegalArgumentException("请指定需要移除规则对应的package");
        }
        // A blank rule name, such as null, empty or spaces, removes the whole package rather than
        // one rule.
        if (StringUtils.isBlank(ruleName)) {
            kieBase.removeKiePackage(packageName);
            return;
        }
        kieBase.removeRule(packageName, ruleName);
    }

    /**
     * 分析KnowledgeBase中的Rules
     *
     * @param kieBase 知识库
     * @return packageName|ruleName --- rule
     */
    public Map<String, Set<DroolsRuleAnalysisDTO>> analysisKieBase(KnowledgeBaseImpl kieBase, String packageName, String ruleName) {

        // With both package and rule set, this returns at most that rule. With only the package
        // set, it returns that package. With a blank package, it returns every package and ignores
        // any rule name.
        if (StringUtils.isNotBlank(packageName)) {
            if (StringUtils.isNotBlank(ruleName)) {
                return analysisKieBaseByPackageAndRule(kieBase, packageName, ruleName);
            }
            return analysisKieBaseByPackage(kieBase, packageName);
        }
        return analysisKieBase(kieBase);
    }

    /**
     * 分析KnowledgeBase中的Rules
     *
     * @param kieBase 知识库
     * @return packageName---rules
     */
    @SneakyThrows
    private Map<String, Set<DroolsRuleAnalysisDTO>> analysisKieBase(KnowledgeBaseImpl kieBase) {

        // A null package collection yields null rather than an empty map, so callers must check
        // for null.
        Collection<KiePackage> kiePackages = kieBase.getKiePackages();
        if (kiePackages == null) {
            return null;
        }
        Map<String, Set<DroolsRuleAnalysisDTO>> res = Maps.newHashMap();
        for (KiePackage kiePackage : kiePackages) {
            Set<DroolsRuleAnalysisDTO> dtos = Sets.newHashSet();
            Collection<Rule> rules = kiePackage.getRules();
            // Packages whose rule collection is null get no entry in the result, while a package
            // with an empty collection maps to an empty set.
            if (rules == null) {
                continue;
            }
            for (Rule rule : rules) {
                // The cast to RuleImpl is needed to reach the resource the rule was compiled from.
                RuleImpl ruleImpl = (RuleImpl) rule;
                Resource resource = ruleImpl.getResource();
                // The whole resource is read, so two rules from the same file both carry that
                // file's full text. An IOException propagates undeclared through @SneakyThrows.
                String ruleContent = FileCopyUtils.copyToString(resource.getReader());
                DroolsRuleAnalysisDTO dto = DroolsRuleAnalysisDTO.builder().packageName(rule.getPackageName())
                        .ruleName(rule.getName()).ruleContent(ruleContent).resourceType(resource.getResourceType())
                        .sourcePath(resource.getSourcePath()).build();
                dtos.add(dto);
            }
            res.put(kiePackage.getName(), dtos);
        }
        return res;
    }

    /**
     * 分析KnowledgeBase中的Rules
     *
     * @param kieBase 知识库
     * @return packageName---rules
     */
    @SneakyThrows
    private Map<String, Set<DroolsRuleAnalysisDTO>> analysisKieBaseByPackage(KnowledgeBaseImpl kieBase, String packageName) {

        // Returns null when the package is missing or has a null rule collection.
        KiePackage kiePackage = kieBase.getKiePackage(packageName);
        if (kiePackage == null) {
            return null;
        }
        Collection<Rule> rules = kiePackage.getRules();
        if (rules == null) {
            return null;
        }
        Set<DroolsRuleAnalysisDTO> dtos = Sets.newHashSet();
        for (Rule rule : rules) {
            RuleImpl ruleImpl = (RuleImpl) rule;
            String ruleContent = FileCopyUtils.copyToString(ruleImpl.getResource().getReader());
            // Unlike the all-packages view, these DTOs set only package name, rule name and
            // content, leaving resource type and source path unset.
            DroolsRuleAnalysisDTO dto = DroolsRuleAnalysisDTO.builder().packageName(rule.getPackageName())
                    .ruleName(rule.getName()).ruleContent(ruleContent).build();
            dtos.add(dto);
        }
        Map<String, Set<DroolsRuleAnalysisDTO>> res = Maps.newHashMap();
        res.put(kiePackage.getName(), dtos);
        return res;
    }

    /**
     * 分析KnowledgeBase中的Rules
     *
     * @param kieBase 知识库
     * @return packageName---rules
     */
    @SneakyThrows
    private Map<String, Set<DroolsRuleAnalysisDTO>> analysisKieBaseByPackageAndRule(KnowledgeBaseImpl kieBase, String packageName, String ruleName) {

        Rule rule = kieBase.getRule(packageName, ruleName);
        if (rule == null) {
            return null;
        }
        RuleImpl ruleImpl = (RuleImpl) rule;
        String ruleContent = FileCopyUtils.copyToString(ruleImpl.getResource().getReader());
        DroolsRuleAnalysisDTO dto = DroolsRuleAnalysisDTO.builder().packageName(rule.getPackageName())
                .ruleName(rule.getName()).ruleContent(ruleContent).build();
        Set<DroolsRuleAnalysisDTO> dtos = Sets.newHashSet(dto);
        Map<String, Set<DroolsRuleAnalysisDTO>> res = Maps.newHashMap();
        // The single-entry map is keyed by the rule's own package name, giving the same shape as
        // the other two views.
        res.put(rule.getPackageName(), dtos);
        return res;
    }


}
