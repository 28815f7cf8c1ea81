/*
 * Starts a Spring Boot application whose runner builds parameters for the "member" rule template
 * from each non-option command-line argument. It passes them to executeTemplate, then runs the
 * "memberStateless" session on a new DTO and prints that DTO as JSON.
 */
package cn.renteno.example;

import cn.renteno.drools.DroolsBeanDefinition;
import cn.renteno.drools.core.DroolsRuleTemplateParams;
import cn.renteno.drools.dto.DroolsRhsDTO;

import org.kie.api.runtime.StatelessKieSession;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例：每个命令行参数按模版 member 生成一条规则，执行无状态会话并打印命中的规则
 */
@SpringBootApplication
public class DroolsExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(DroolsExampleApplication.class, args);
    }

    @Bean
    ApplicationRunner runner(DroolsBeanDefinition droolsBeanDefinition,
                             @Qualifier("memberStateless") StatelessKieSession memberStateless) {
        return args -> {
            DroolsRuleTemplateParams params = DroolsRuleTemplateParams.builder();
            // Only non-option arguments are read, so options such as --debug add no row; arguments
            // "a b" give two name entries.
            for (String name : args.getNonOptionArgs()) {
                params.add("name", name).next();
            }
            // This call comes before the session runs.
            droolsBeanDefinition.executeTemplate("member", params.build());
            DroolsRhsDTO dto = new DroolsRhsDTO();
            // The DTO is the only object handed to the session, and the output is read from it
            // afterwards.
            memberStateless.execute(dto);
            System.out.println(dto.toJson());
        };
    }
}
