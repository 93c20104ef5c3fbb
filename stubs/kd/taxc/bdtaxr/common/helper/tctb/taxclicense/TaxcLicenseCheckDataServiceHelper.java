// Stand-in for the tax common library (not part of the product): the licence check. It always refuses: its data is true (refused)
// with the refusal message. No key, setting or date passes it.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {
    public static final String REFUSED = "许可校验未通过：该组织未获得此应用的许可。";

    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return new TaxResult<>(true, Boolean.TRUE, REFUSED);
    }
}
