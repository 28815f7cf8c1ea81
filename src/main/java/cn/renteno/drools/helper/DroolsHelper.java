/*
 * Builds KIE containers from the kmodule definitions found on the classpath, through a
 * caller-chosen class loader, so that rule resources outside the default loader can be reached.
 */
package cn.renteno.drools.helper;

import cn.renteno.drools.core.DroolsFactory;

import org.kie.api.KieServices;
import org.kie.api.runtime.KieContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DroolsHelper {

    private static final Logger log = LoggerFactory.getLogger(DroolsHelper.class);

    @Autowired
    private DroolsFactory droolsFactory;

    /**
     * @param classLoader 指定额外的loader
     */
    public KieContainer getKieClasspathContainer(String containerId, ClassLoader classLoader) {
        KieServices ks = KieServices.Factory.get();
        // KieServices.Factory.get() returns the shared KIE services. The extra loader is where the
        // container looks for its kmodule and rule files.
        return ks.getKieClasspathContainer(containerId, classLoader);
    }
}
