/*
 * Collects rows of template field values. add fills the current row, next moves it into the row
 * set and starts a fresh one, and build moves a final unfinished row in. getParams then supplies
 * these rows to the template compiling done in DroolsRuleConverts.
 */
package cn.renteno.drools.core;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * @description 用于构建drools 规则模板参数
 *
 *
 */
public class DroolsRuleTemplateParams {

    private Set<Map<String, Object>> params;

    private Map<String, Object> temp;

    public static DroolsRuleTemplateParams builder() {

        return new DroolsRuleTemplateParams();
    }

    public DroolsRuleTemplateParams add(String name, Object value) {

        temp = Optional.ofNullable(temp).orElse(Maps.newHashMap());
        temp.put(name, value);
        return this;
    }

    public DroolsRuleTemplateParams next() {

        if (temp != null) {
            params = Optional.ofNullable(params).orElse(Sets.newHashSet());
            params.add(temp);
            temp = null;
        }
        return this;
    }

    public DroolsRuleTemplateParams build() {
        if (temp != null) {
            params = Optional.ofNullable(params).orElse(Sets.newHashSet());
            // Unlike next, build keeps temp set, so later add calls still change the row already
            // stored.
            params.add(temp);
        }
        return this;
    }

    public Set<Map<String, Object>> getParams() {
        return params;
    }

    public Map<String, Object> getTemp() {
        return temp;
    }
}
