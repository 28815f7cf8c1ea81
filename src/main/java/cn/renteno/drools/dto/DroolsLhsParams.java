/*
 * Holds one recorded rule hit: which rule fired, on which thread, and when its execution started
 * and ended. Instances are built through the constructor and printed in DroolsRhsDTO's joined
 * summary.
 */
package cn.renteno.drools.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Data
public class DroolsLhsParams extends DroolsBaseDTO {

    private String rulePackage;

    private String ruleName;

    private String thread;

    @JsonSerialize(using = DateSerializer.class)
    private Date exeStartTime;

    @JsonSerialize(using = DateSerializer.class)
    private Date exeEndTime;

    /**
     * Replaces Lombok's toString with a reflective dump of the fields in bracketed name=value
     * form, without the class name.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(
                this, ToStringStyle.NO_CLASS_NAME_STYLE
        );
    }

    public DroolsLhsParams(String rulePackage, String ruleName, String thread, Date exeStartTime, Date exeEndTime) {
        this.rulePackage = rulePackage;
        this.ruleName = ruleName;
        this.thread = thread;
        this.exeStartTime = exeStartTime;
        this.exeEndTime = exeEndTime;
    }
}
