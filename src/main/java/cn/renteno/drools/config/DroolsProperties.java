/*
 * Binds configuration under the spring.drools prefix into a tree of KieBase definitions and rule
 * templates keyed by template id. Lombok @Data generates the accessors used for binding, and
 * @Valid marks the nested collections so their elements' constraints are checked when validation
 * runs.
 */
package cn.renteno.drools.config;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "spring.drools")
@Data
public class DroolsProperties {
    private final static Logger log = LoggerFactory.getLogger(DroolsProperties.class);

    /**
     * Used as given unless a drl-temp-path property under the prefix overrides it.
     */
    private String drlTempPath = "/tmp";
    @Valid
    private Set<DroolsKieBase> kieBase;
    @Valid
    @Schema(description = "模版，key=模版id，value=模版内容")
    private Map<String, DroolsTemplate> templates;

    /**
     * Equality and hash use beanName alone, so two entries in the kieBase set with the same
     * beanName count as duplicates, whatever their other fields.
     */
    @Data
    @EqualsAndHashCode(of = "beanName")
    public static class DroolsKieBase {
        @Schema(description = "实例化后的bean名称")
        @NotBlank
        private String beanName;
        @Schema(description = "删除标识")
        private boolean delFalg;
        @Schema(description = "是否在bean初始化时验证规则内容")
        private boolean verifyRule;
        private Set<String> sessionStateless;
        private Set<String> sessionStateful;
        @Schema(description = "规则资源-classpath路径")
        private Set<String> resourcePath;
        @Valid
        @Schema(description = "规则资源-脚本")
        private Map<String, Set<String>> resourceScript;
        /**
         * When present, all three coordinates must be non-blank for the release to validate.
         */
        @Valid
        private DroolsKieRelease release;
        @Schema(description = "需要移除的资源，key=packagename，value=rulename数组；针对动态配置资源时使用")
        private Map<String, Set<String>> removeScript;
    }

    @Data
    public static class DroolsKieRelease {
        @NotBlank
        private String groupId;
        @NotBlank
        private String artifactId;
        @NotBlank
        private String version;
    }

    /**
     * No field is marked for inclusion, so equals and hashCode compare no fields at all.
     */
    @Data
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    public static class DroolsTemplate {
        @Schema(description = "摘要")
        private String digest;
        @Schema(description = "模版归属KieBase的bean名称")
        private Set<String> kieBaseBeanNames;
        @Schema(description = "模版-路径")
        private String templatePath;
        @Schema(description = "模版-脚本")
        private String templateScript;
    }

}
