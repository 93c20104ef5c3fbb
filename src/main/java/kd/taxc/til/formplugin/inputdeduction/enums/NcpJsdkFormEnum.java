/*
 * Links the dialog's data-source codes and entity names to one another. Each constant carries a
 * display name in the current language and the list of fields its filter shows. Both lookups scan
 * the constants in declaration order and compare with equals on the stored value, so a null or
 * unknown argument matches nothing and returns null.
 */
package kd.taxc.til.formplugin.inputdeduction.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * Data sources of the filter-scheme dialog: each with its entity and the filter fields the dialog
 * offers and relabels.
 */
public enum NcpJsdkFormEnum {
    /** 发票 */
    INVOICE("3", "rim_invoice", "农产品发票", "NcpJsdkFormEnum_0",
            Arrays.asList("tax_org.name", "tax_period", "invoice_amount", "transport_deduction", "spec_model",
                    "goods_code", "detail_amount")),
    /** 核算台账 */
    ACCOUNTING("4", "til_ncp_accounting", "农产品核算台账", "NcpJsdkFormEnum_1",
            Arrays.asList("org.name", "tax_period", "spec_model", "goods_code", "detail_amount"));

    private final String dataSource;
    private final String entityName;
    private final String dataSourceName;
    private final String resourceId;
    /**
     * Built with Arrays.asList, so it is fixed-size: callers can replace elements but not add or
     * remove them.
     */
    private final List<String> filterFields;

    /**
     * The data-source code and the entity name should each be unique across constants, because
     * each lookup returns the first match.
     */
    NcpJsdkFormEnum(String dataSource, String entityName, String dataSourceName, String resourceId, List<String> filterFields) {
        this.dataSource = dataSource;
        this.entityName = entityName;
        this.dataSourceName = dataSourceName;
        this.resourceId = resourceId;
        this.filterFields = filterFields;
    }

    /** An unknown data source gives null. */
    public static NcpJsdkFormEnum getEnumByDataSource(String dataSource) {
        for (NcpJsdkFormEnum value : values()) {
            if (value.dataSource.equals(dataSource)) {
                return value;
            }
        }
        return null;
    }

    /** An unknown entity gives null. */
    public static NcpJsdkFormEnum getEnumByEntityName(String entityName) {
        for (NcpJsdkFormEnum value : values()) {
            if (value.entityName.equals(entityName)) {
                return value;
            }
        }
        return null;
    }

    public String getDataSourceName() {
        // Loaded on each call from the taxc-til resource group, keyed by the constant's
        // resourceId, with the stored Chinese text passed as the default text.
        return ResManager.loadKDString(dataSourceName, resourceId, "taxc-til", new Object[0]);
    }

    public List<String> getFilterFields() {
        return filterFields;
    }
}
