/*
 * Registers the drools package for component scanning and enables binding of DroolsProperties, so
 * including this class activates both.
 */
package cn.renteno.drools;

import cn.renteno.drools.config.DroolsProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;

@ComponentScan(basePackages = "cn.renteno.drools")
@EnableConfigurationProperties({DroolsProperties.class})
public class DroolsAutoConfiguration {
}
