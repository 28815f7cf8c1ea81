package cn.renteno.drools.core;

import cn.renteno.drools.dto.DroolsRuleAnalysisDTO;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.drools.decisiontable.InputType;
import org.drools.decisiontable.SpreadsheetCompiler;
import org.drools.template.ObjectDataCompiler;
import org.kie.api.io.ResourceType;
import org.kie.internal.io.ResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

/**
 * @description 解析drools 规则
 * 每个具体的 {@code org.kie.api.io.Resource} 由 {@code org.kie.api.io.ResourceType} 指定
 *
 */
@Component
public class DroolsRuleConverts {

    private final static Logger log = LoggerFactory.getLogger(DroolsRuleConverts.class);

    /**
     * 根据template 动态生成规则文件
     *
     * @param path           模板classpath resource 路径地址
     * @param templateParams 模板中需要填充的字段值
     * @return 规则文件集合
     * @throws IOException
     */
    public Set<String> template2Rules(String path, DroolsRuleTemplateParams templateParams) throws IOException {

        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Resource[] resources = resolver.getResources(path);
        // A pattern with no matches returns null, not an empty set, so callers must check for
        // null.
        if (resources == null || resources.length == 0) {
            log.warn("drools tempalte 2 rule resource {} is empty", path);
            return null;
        }
        Set<String> rules = Sets.newHashSet();
        for (Resource resource : resources) {
            // Matches that cannot be read are skipped without a warning.
            if (resource.isReadable()) {
                try (InputStream io = resource.getInputStream()) {
                    String rule = template2Rule(io, templateParams);
                    // Templates that generate identical rule text collapse into one entry.
                    rules.add(rule);
                }
            }
        }
        return rules;
    }

    /**
     * 根据template 动态生成规则文件
     *
     * @param classPath      template 模板地址
     * @param clazz          template 模板对应的类，主要使用其类加载器加载对应的classPath
     * @param templateParams 模板中需要填充的字段值
     * @return 规则文件内容
     * @throws IOException
     */
    public String template2Rule(String classPath, Class clazz, DroolsRuleTemplateParams templateParams) throws IOException {

        org.kie.api.io.Resource resource = ResourceFactory.newClassPathResource(classPath, clazz);
        try (InputStream ruleIo = resource.getInputStream()) {
            return template2Rule(ruleIo, templateParams);
        }
    }

    /**
     * 根据template 动态生成规则文件
     *
     * @param url            资源请求http地址
     * @param templateParams 模板中需要填充的字段值
     * @return 规则文件内容
     * @throws IOException
     */
    public String template2Rule(URL url, DroolsRuleTemplateParams templateParams) throws IOException {

        org.kie.api.io.Resource resource = ResourceFactory.newUrlResource(url);
        try (InputStream io = resource.getInputStream()) {
            return template2Rule(io, templateParams);
        }
    }

    /**
     * 根据template 动态生成规则文件
     *
     * @param io             模板
     * @param templateParams 模板中需要填充的字段值
     * @return 规则文件内容
     */
    public String template2Rule(InputStream io, DroolsRuleTemplateParams templateParams) {

        ObjectDataCompiler converter = new ObjectDataCompiler();
        // One rule block is generated per map in params.
        return converter.compile(templateParams.getParams(), io);
    }

    /**
     * 根据template 动态生成规则文件
     *
     * @param ruleDrl        模板字符串可二进制文件
     * @param templateParams 模板中需要填充的字段值
     * @return 规则文件内容
     */
    public String template2Rule(String ruleDrl, DroolsRuleTemplateParams templateParams) throws IOException {

        // The bytes use the platform default charset, as in the other byte-array resources.
        org.kie.api.io.Resource resource = ResourceFactory.newByteArrayResource(ruleDrl.getBytes());
        return template2Rule(resource.getInputStream(), templateParams);
    }


    /**
     * 解析classpath 资源文件，用于动态加载drools 规则
     *
     * @param classPath drools 规则地址
     * @param clazz     drools 规则对应的类，主要使用其类加载器加载对应的classPath
     * @return {@code org.kie.api.io.Resource}
     */
    public org.kie.api.io.Resource analysisClasspathResource(String classPath, Class clazz) {

        return ResourceFactory.newClassPathResource(classPath, clazz);
    }

    /**
     * 解析http 资源文件，用于动态加载drools 规则
     *
     * @param url drools 规则http 地址
     * @return {@code org.kie.api.io.Resource}
     */
    public org.kie.api.io.Resource analysisUrlResource(URL url) {

        return ResourceFactory.newUrlResource(url);
    }

    /**
     * 解析本地文件资源库，用于动态加载drools 规则
     *
     * @param path {@code ResourceUtils.CLASSPATH_URL_PREFIX } 前缀为classpath下的ant风格路径，否则为文件系统中的ant风格路径
     * @return 规则文件集合
     * @throws IOException
     */
    public Set<org.kie.api.io.Resource> analysisResource(String path) throws IOException {

        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Resource[] resources = resolver.getResources(path);
        if (resources == null || resources.length == 0) {
            log.warn("analysis drools resource {} is empty", path);
            return null;
        }
        Set<org.kie.api.io.Resource> rules = Sets.newHashSet();
        for (Resource resource : resources) {
            // Matches backed by files become file resources. Others, such as jar entries, are
            // loaded by URL.
            if (resource.isFile()) {
                rules.add(ResourceFactory.newFileResource(resource.getFile()));
            } else if (resource.isReadable()) {
                rules.add(ResourceFactory.newUrlResource(resource.getURL()));
            }
        }
        return rules;
    }

    /**
     * 解析drools 规则脚本，用于动态加载drools 规则
     *
     * @param resourceType drools 规则资源类型
     * @param drl          drools 规则脚本内容
     * @return {@code org.kie.api.io.Resource}
     */
    public org.kie.api.io.Resource analysisResourceScript(ResourceType resourceType, String drl) {

        // getBytes uses the JVM's default charset, so non-ASCII rule text depends on the platform
        // encoding.
        return ResourceFactory.newByteArrayResource(drl.getBytes()).setResourceType(resourceType);
    }

    /**
     * 解析drools 规则脚本，用于动态加载drools 规则
     *
     * @param drlTempPath  目标文件路径
     * @param resourceType drools 规则资源类型
     * @param drls         drools 规则脚本内容
     * @return 资源
     */
    public Set<org.kie.api.io.Resource> analysisResourceScript(String drlTempPath, ResourceType resourceType, Set<String> drls) {

        return drls.stream().map(drl -> {
            org.kie.api.io.Resource resource = ResourceFactory.newByteArrayResource(drl.getBytes());
            resource.setResourceType(resourceType);
            // Each script gets its own random 20-digit file name under drlTempPath, so many
            // in-memory DRLs do not share one target path. For example, "rules" becomes "rules/"
            // followed by 20 digits.
            resource.setTargetPath(String.format("%s/%s", drlTempPath, RandomStringUtils.randomNumeric(20)));
            return resource;
        }).collect(Collectors.toSet());
    }

    /**
     * 解析 {@code org.kie.api.io.Resource} 转换为DroolsRuleAnalysisDTO
     *
     * @param resource 资源
     * @return 规则解析结果
     */
    public DroolsRuleAnalysisDTO analysisResource2Str(org.kie.api.io.Resource resource) throws IOException {

        if (resource == null) {
            throw new IllegalStateException("analysis drools resource is null");
        }
        ResourceType resourceType = resource.getResourceType();
        if (resourceType == null) {
            throw new IllegalStateException("analysis drools resource,resourceType is null");
        }
        DroolsRuleAnalysisDTO.DroolsRuleAnalysisDTOBuilder builder = DroolsRuleAnalysisDTO.builder()
                .sourcePath(resource.getSourcePath()).resourceType(resourceType);

        // For decision tables, ruleContent holds the DRL generated from the spreadsheet, not the
        // spreadsheet itself.
        if (resourceType.equals(ResourceType.DTABLE)) {
            try (InputStream io = resource.getInputStream()) {
                // The decision-table type depends only on a case-sensitive "csv" suffix. Any other
                // suffix, including ".CSV", is read as XLS. The resource must have a source path,
                // or this throws NullPointerException.
                InputType inputType = resource.getSourcePath().endsWith("csv") ? InputType.CSV : InputType.XLS;
                String rule = new SpreadsheetCompiler().compile(io, inputType);
                return builder.ruleContent(rule).build();
            }
        }
        try (Reader reader = resource.getReader()) {
            String rule = FileCopyUtils.copyToString(reader);
            return builder.ruleContent(rule).build();
        }
    }
}
