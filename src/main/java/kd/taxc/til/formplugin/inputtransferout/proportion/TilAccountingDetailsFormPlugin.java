/*
 * Fills the "entryentity" grid of a popup form with til_proportion_bill_info records and returns
 * the sum of their fetchamount values. queryRightList reads parentId, orgId and fieldName from the
 * custom parameters and calls queryBillData, which filters only on sbbid and fetchitemnumber. It
 * then creates one row per record in a single beginInit/endInit batch, copies the record's fields
 * into that row, and refreshes the grid view once all rows are filled.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 入账明细
 */
public class TilAccountingDetailsFormPlugin extends AbstractEditPopFormPlugin{

    /**
     * Entity that queryBillData reads the detail records from.
     */
    private static final String BILL_ENTITY = "til_proportion_bill_info";

    @Override
    protected BigDecimal queryRightList(Map<String, Object> customParams) {
        BigDecimal detailAmountSum=BigDecimal.ZERO;

        // Missing keys fall back to 0 or the empty string; a present but non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        Long parentId = customParams.containsKey("parentId") ? Long.parseLong(customParams.get("parentId").toString()) : 0L;
        Long orgId = customParams.containsKey("orgId") ? Long.parseLong(customParams.get("orgId").toString()) : 0L;
        String fieldName = customParams.containsKey("fieldName") ? customParams.get("fieldName").toString() : "";

        DynamicObjectCollection dynamicObjects = queryBillData(parentId, orgId,fieldName);

        // With no matching records, no rows are created and zero is returned.
        if (dynamicObjects.size()>0){
            IDataModel model = this.getModel();
            model.beginInit();

            // Every row is created up front, one per record, and rowIndex points at the next row
            // to fill. For example, with three records where the second is a "dgqs" record, three
            // rows are created and one is deleted, so the third record fills row 1.
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());

            int rowIndex = 0;

            for (DynamicObject dynamicObject : dynamicObjects) {
                long tableId = dynamicObject.getLong("table");
                BigDecimal fetchamount = dynamicObject.getBigDecimal("fetchamount");
                String bizname = dynamicObject.getString("bizname");
                // A record with table 0 and bizname "dgqs" still counts toward the returned sum.
                // It gets no row of its own and does not advance rowIndex: the last, still empty
                // row created for it is removed.
                if(0L==tableId && "dgqs".equals(bizname)){
                    detailAmountSum = detailAmountSum.add(fetchamount);
                    model.deleteEntryRow("entryentity", model.getEntryRowCount("entryentity") - 1);
                    continue;
                }
                model.setValue("id",dynamicObject.get("id"),rowIndex);
                model.setValue("bizname",bizname,rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("fetchamount",fetchamount,rowIndex);
                model.setValue("table",dynamicObject.get("table"),rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                model.setValue("absolute",dynamicObject.get("absolute"),rowIndex);
                // The amount is summed only after the row has been written.
                detailAmountSum = detailAmountSum.add(fetchamount);
                // Optional columns are copied only when the record carries the property.
                if(dynamicObject.containsProperty("conditionjson")) {
                    model.setValue("conditionjson",dynamicObject.get("conditionjson"),rowIndex);
                }
                if(dynamicObject.containsProperty("filtercondition")) {
                    model.setValue("filtercondition",dynamicObject.get("filtercondition"),rowIndex);
                    model.setValue("filtercondition_tag",dynamicObject.get("filtercondition"),rowIndex);
                    // The large-text control shows its tag field, which gets the filter text or,
                    // if that text is empty, a localized "filter condition is empty" message.
                    LargeTextEdit largeTextEdit = this.getView().getControl("filtercondition");
                    if(largeTextEdit!=null) {
                        String tagPropName = largeTextEdit.getTagFieldKey();
                        String largeText = (String)dynamicObject.get("filtercondition");

                        if (StringUtil.isEmpty(largeText)) {
                            largeText = ResManager.loadKDString("过滤条件为空。", "TilAccountingDetailsFormPlugin_1", "taxc-til", new Object[0]);
                        }


                        this.getModel().setValue(tagPropName, largeText, rowIndex);
                    }
                }
                // rowIndex advances only for records that were written to a row.
                rowIndex++;
            }

            model.endInit();
            this.getView().updateView("entryentity");
        }
        return detailAmountSum;
    }

    private DynamicObjectCollection queryBillData(Long parentId,Long orgId,String fieldName) {
        // The two filters are combined with AND, so a record must match both parentId and
        // fieldName.
        QFilter filters= new QFilter("sbbid", QCP.equals,parentId);
        filters.and(new QFilter("fetchitemnumber", QCP.equals,fieldName));

        return QueryServiceHelper.query(BILL_ENTITY,
                "id,fetchitemnumber,org,bizname,taxperiod,fetchamount,table,amountfield,datatype,datadirection,absolute,type,accountorg,conditionjson,filtercondition",
                new QFilter[]{filters});
    }

}
