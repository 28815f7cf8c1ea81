/*
 * Collects the rules hit during one execution and renders them as a readable summary or as JSON.
 * Each hit is stamped with the current time as its end time.
 */
package cn.renteno.drools.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
public class DroolsRhsDTO extends DroolsBaseDTO {

    private List<DroolsLhsParams> rules;

    protected static final ObjectMapper MAPPER = new ObjectMapper();


    public void hitRule(String rulePackage, String ruleName, String thread) {
        // The list is created on the first hit, so it stays null until a rule fires.
        this.rules = Optional.ofNullable(rules).orElse(Lists.newArrayList());
        this.rules.add(new DroolsLhsParams(rulePackage,ruleName,thread,null,new Date())); //命中规则时，exeStartTime未赋值，理想状态为规则在命中前记录下时间，然后在业务执行完成后记录命令返回时的时间
    }

    public void hitRule(String rulePackage, String ruleName, String thread, Date exeStartTime) {
        this.rules = Optional.ofNullable(rules).orElse(Lists.newArrayList());
        this.rules.add(new DroolsLhsParams(rulePackage,ruleName,thread,exeStartTime,new Date()));
    }


    /**
     * Kept out of JSON. Joins each hit's toString with semicolons, or returns a fixed message when
     * the list was never created.
     */
    @JsonIgnore
    public String getHitRule() {
        if (this.rules == null) {
            return "未匹配到合适的规则";
        }
        return StringUtils.join(rules, ";");
    }

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (Exception e) {
            // If serialization fails, the caller gets the exception message instead of JSON.
            return e.getMessage();
        }
    }
}
