/*
 * Describes one rule found in a knowledge base, with its package, name, source path, content and
 * resource type, and is built through the Lombok builder.
 */
package cn.renteno.drools.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import lombok.Builder;
import lombok.Data;

import org.kie.api.io.ResourceType;

@Builder
@Data
public class DroolsRuleAnalysisDTO extends DroolsBaseDTO {

    private String sourcePath;

    @Schema(description = "规则package")
    private String packageName;

    @Schema(description = "规则名")
    private String ruleName;

    @Schema(description = "规则内容")
    private String ruleContent;

    @Schema(description = "规则类型")
    private ResourceType resourceType;

    // 仅按 packageName 与 ruleName 判等
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison keeps subclass instances unequal. Because hashCode uses the same
        // two fields, a set holding two entries that differ only in content keeps one.
        if (o != null && getClass() == o.getClass()) {
            DroolsRuleAnalysisDTO that = (DroolsRuleAnalysisDTO) o;
            return Objects.equals(packageName, that.packageName) && Objects.equals(ruleName, that.ruleName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, ruleName);
    }
}
