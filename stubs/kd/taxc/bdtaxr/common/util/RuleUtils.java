// Stand-in for the tax common library (not part of the product): tax rules, from stored tcvat_rule_apportion records: the shared
// ones (no org) and the org's own.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;

public class RuleUtils {
    public static Map<RuleTypeEnum, Object> getSharingAndOrgRules(Long orgId, RuleTypeEnum type, String taxpayerType, String purpose) {
        QFilter filter = new QFilter("org", "=", orgId).or(new QFilter("org", "is null", null));
        Map<RuleTypeEnum, Object> rules = new HashMap<>();
        rules.put(type, new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("tcvat_rule_apportion", "id", filter.toArray()))));
        return rules;
    }
}
