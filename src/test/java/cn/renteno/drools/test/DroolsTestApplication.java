package cn.renteno.drools.test;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 测试用的宿主应用：spring-drools 只经 META-INF/spring.factories 的自动配置加载
 */
@SpringBootApplication
public class DroolsTestApplication {
}
