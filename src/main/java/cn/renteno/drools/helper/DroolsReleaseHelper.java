/*
 * Loads a released rule module by its Maven coordinates and opens a named session on it, either
 * stateless or stateful. Each path adds the module to the shared KIE repository from a URL
 * resource, but only when that release is not already there. It then builds a container for the
 * release and creates the session. Finally it hands the session's knowledge base to DroolsFactory
 * for rule analysis, whose result is only written to the debug log.
 */
package cn.renteno.drools.helper;

import cn.renteno.drools.core.DroolsFactory;
import cn.renteno.drools.dto.DroolsRuleAnalysisDTO;

import java.util.Map;
import java.util.Set;

import org.drools.compiler.kproject.ReleaseIdImpl;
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
public class DroolsReleaseHelper {

    private static final Logger log = LoggerFactory.getLogger(DroolsReleaseHelper.class);

    @Autowired
    private DroolsFactory droolsFactory;


    /**
     * 创建Base下指定的一个StatelessKieSession
     *
     * @param resource   KieResources.newUrlResource确定的URL路径
     * @param groupId    pom.xml确定的groupId
     * @param artifactId pom.xml确定的artifactId
     * @param version    pom.xml确定的version
     * @param sessionName kmodule.xml中定义的StatelessKieSession
     * @return StatelessKieSession
     */
    public StatelessKieSession newStatelessKieSession(String resource, String groupId, String artifactId, String version, String sessionName) {
        KieServices ks = KieServices.Factory.get();
        // The container is built from this id, not from the added module, so these coordinates
        // must match the ones declared by the module at the URL.
        ReleaseIdImpl releaseId = new ReleaseIdImpl(groupId, artifactId, version);
        // A release already in the shared repository is reused and its URL is not read again. A
        // changed module published under the same coordinates is therefore not reloaded by this
        // call.
        if (ks.getRepository().getKieModule(releaseId) == null) {
            ks.getRepository().addKieModule(ks.getResources().newUrlResource(resource));
        }
        KieContainer kContainer = ks.newKieContainer(releaseId);
        if(kContainer ==null){
            throw new RuntimeException(String.format("Release loading failed,resource:%s, groupId:%s, artifactId:%s, version:%s",resource,groupId,artifactId,version));
        }

        StatelessKieSession kSession = kContainer.newStatelessKieSession(sessionName);
        // A missing session comes back to the caller as null, while a missing container raises an
        // exception.
        if(kSession ==null){
            return null;
        }
        // The cast expects the session's knowledge base to be a KnowledgeBaseImpl. The returned
        // map is used only for the debug line below.
        Map<String, Set<DroolsRuleAnalysisDTO>> rules = droolsFactory.analysisKieBase((KnowledgeBaseImpl) kSession.getKieBase(), null,null);
        log.debug("newStatelessKieSession resource:{},groupId:{}, artifactId:{}, version:{} {}={},rules:{}",resource,groupId,artifactId,version, sessionName, kSession.getClass(), rules);
        return kSession;
    }

    /**
     * Follows the same steps as newStatelessKieSession but opens a stateful KieSession, which
     * keeps facts between calls. The caller owns it and should dispose it.
     */
    public KieSession newKieSession(String resource, String groupId, String artifactId, String version, String sessionName) {
        KieServices ks = KieServices.Factory.get();

        ReleaseIdImpl releaseId = new ReleaseIdImpl(groupId, artifactId, version);
        if (ks.getRepository().getKieModule(releaseId) == null) {
            ks.getRepository().addKieModule(ks.getResources().newUrlResource(resource));
        }
        KieContainer kContainer = ks.newKieContainer(releaseId);
        if(kContainer ==null){
            throw new RuntimeException(String.format("Release loading failed,resource:%s, groupId:%s, artifactId:%s, version:%s",resource,groupId,artifactId,version));
        }
        KieSession kSession = kContainer.newKieSession(sessionName);
        if(kSession ==null){
            return null;
        }
        Map<String, Set<DroolsRuleAnalysisDTO>> rules = droolsFactory.analysisKieBase((KnowledgeBaseImpl) kSession.getKieBase(),null,null);
        log.debug("newKieSession resource:{},groupId:{}, artifactId:{}, version:{} {}={},rules:{}",resource,groupId,artifactId,version, sessionName, kSession.getClass(), rules);
        return kSession;
    }

}
