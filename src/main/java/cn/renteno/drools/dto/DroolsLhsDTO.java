/*
 * Empty Drools DTO subtype that adds nothing to its base.
 */
package cn.renteno.drools.dto;

import lombok.Data;

@Data
public class DroolsLhsDTO extends DroolsBaseDTO {
}
