/*
 * Maps its one manual-registration constant to a stored string code, read through getType.
 */
package kd.taxc.til.formplugin.tio.enums;

/**
 * 转出登记方式
 */
public enum InvoiceSignTypeEnum {
    /** 手工登记 */
    manualsign("2");

    private final String type;

    InvoiceSignTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
