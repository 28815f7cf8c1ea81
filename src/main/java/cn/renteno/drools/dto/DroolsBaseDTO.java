/*
 * Abstract serializable root for the Drools DTOs.
 */
package cn.renteno.drools.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * Jackson applies these to subclasses as well: null fields are left out of JSON and unknown
 * properties are skipped when reading.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public abstract class DroolsBaseDTO implements Serializable {
    private static final long serialVersionUID = 1L;
}
