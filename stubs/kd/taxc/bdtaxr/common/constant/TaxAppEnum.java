// Stand-in for the tax common library (not part of the product): the tax applications and their category codes.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    TCVAT("tcvat", "zzs");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum app : values()) {
            if (app.appId.equals(appId)) {
                return app;
            }
        }
        return null;
    }
}
