// Stand-in for the tax common library (not part of the product): kinds of tax rules.
package kd.taxc.bdtaxr.common.constant;

public enum RuleTypeEnum {
    APPORTION
}
