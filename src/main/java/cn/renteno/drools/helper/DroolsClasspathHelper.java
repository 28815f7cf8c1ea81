/*
 * Spring component that builds named Drools sessions from the classpath container and logs the
 * rules in each session's knowledge base. Both methods fetch the KieServices singleton and the
 * classpath KieContainer on every call, ask the container for the session by name, and pass the
 * session's knowledge base to the injected DroolsFactory for analysis. The analysis result feeds
 * only the debug log, and the session is returned to the caller.
 */
package cn.renteno.drools.helper;

import cn.renteno.drools.core.DroolsFactory;
import cn.renteno.drools.dto.DroolsRuleAnalysisDTO;

import java.util.Map;
import java.util.Set;

import org.drools.core.impl.KnowledgeBaseImpl;
import org.kie.api.KieServices;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.StatelessKieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DroolsClasspathHelper {

    private static final Logger log = LoggerFactory.getLogger(DroolsClasspathHelper.class);


    @Autowired
    private DroolsFactory droolsFactory;

    /**
     * 创建Base下指定的一个StatelessKieSession
     *
     * @param sessionName 定义在drools文件中的值
     * @return StatelessKieSession
     */
    public StatelessKieSession newStatelessKieSession(String sessionName) {
        KieServices ks = KieServices.Factory.get();
        KieContainer kContainer = ks.getKieClasspathContainer();
        StatelessKieSession kSession = kContainer.newStatelessKieSession(sessionName);
        // A missing session is returned as null without analysis.
        if(kSession ==null){
            return null;
        }
        // The cast needs the knowledge base to be a KnowledgeBaseImpl, otherwise it throws
        // ClassCastException. The last two arguments are passed as null.
        Map<String, Set<DroolsRuleAnalysisDTO>> rules = droolsFactory.analysisKieBase((KnowledgeBaseImpl) kSession.getKieBase(), null,null);
        log.debug("newStatelessKieSession {}={},rules:{}", sessionName, kSession.getClass(), rules);
        return kSession;
    }

    public KieSession newKieSession(String sessionName) {
        KieServices ks = KieServices.Factory.get();
        KieContainer kContainer = ks.getKieClasspathContainer();
        KieSession kSession = kContainer.newKieSession(sessionName);
        if(kSession ==null){
            return null;
        }
        Map<String, Set<DroolsRuleAnalysisDTO>> rules = droolsFactory.analysisKieBase((KnowledgeBaseImpl) kSession.getKieBase(),null,null);
        log.debug("newKieSession {}={},rules:{}", sessionName, kSession.getClass(), rules);
        return kSession;
    }

}
