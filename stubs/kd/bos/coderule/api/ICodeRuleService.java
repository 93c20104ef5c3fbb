// Stand-in for the host platform's API (not part of the product): the code rule service that numbers new bills.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entity, DynamicObject bill, String orgId);
}
