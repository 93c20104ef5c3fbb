/*
 * Drives a dialog that records input-tax transfer-out for a batch of invoices passed in through
 * the show parameters. afterCreateNewData queries those invoices, fills the entry grid in one
 * batch and totals the deduct and prepay tax. propertyChanged then pushes header choices (register
 * type, transfer type, period) onto every row and keeps actualtax in step with the chosen
 * radiogroup mode: full amount, a percentage, or manual per-row amounts. The custom parameter
 * reason decides the base column: effective_tax_amount when it is "empty", otherwise
 * output_amount. Page-cache flags "enable" and "signratechange" carry the current mode between
 * change events.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class InputTransferOutDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Entry column keys used both when building rows and in the change handlers; the save
     * operation reads the same keys from the saved rows.
     */
    private static String REAL_OUTPUT_AMOUNT="real_output_amount";
    private static String REAL_TRANSFERDATE="real_transferdate";
    private static String REGISTER_TYPE="output_signtype";
    private static String OUT_TYPE="output_type";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"save"});
        this.addClickListeners(new String[]{"exit"});
        // beforeF7Select below is registered only on this basedata control, so it limits the
        // transfer-type lookup alone.
        BasedataEdit transfertypebasedata = this.getControl("transfertypebasedata");
        transfertypebasedata.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object invoicelist = customParams.get("invoicelist");
        Object reason = customParams.get("reason");
        String outputReason = (String) customParams.get("outputReason");

        // When a transfer-out reason is supplied, it is mapped through til_rollout_type_config
        // rows whose mapfield is zcyy, and the matched name is resolved to a basedata id.
        if (StringUtil.isNotBlank(outputReason)) {
            QFilter fieldFilter = new QFilter("mapfield", "=", "zcyy");
            QFilter valueFilter = new QFilter("mapvalue", "=", outputReason);

            DynamicObject query = QueryServiceHelper.queryOne("til_rollout_type_config", "outputtype,name", new QFilter[]{fieldFilter, valueFilter});
            if (query != null) {
                this.getModel().setValue("transfertypebasedata", this.getTransferTypeBaseData(query.getString("name")));
                //增加设置控件只读
                DynamicObject value = ((DynamicObject) this.getModel().getValue("transfertypebasedata"));
                // If no basedata matched, getTransferTypeBaseData returned null, the field stays
                // empty and remains editable.
                if (value != null) {
                    this.getView().setEnable(false,  "transfertypebasedata");
                }
            }
        }

        // invoicelist goes straight into an "in" filter, so grid rows follow the order of the
        // query result.
        DynamicObjectCollection query=QueryServiceHelper.query("rim_invoice","id,tax_org,org,invoice_type,invoice_code,invoice_date,invoice_no,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,output_amount,output_reason",
                new QFilter[]{new QFilter("id","in",invoicelist)});
        BigDecimal deductTax=BigDecimal.ZERO;
        BigDecimal perpayTax=BigDecimal.ZERO;
        AbstractFormDataModel model=(AbstractFormDataModel)this.getModel();
        // Rows are created in one batch between beginInit and endInit, and updateView then redraws
        // the grid.
        model.beginInit();
        // Eighteen fields are declared here, and each addRow array must list its values in exactly
        // this order.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("id",new Object[0]);
        vs.addField("tax_org",new Object[0]);
        vs.addField("org",new Object[0]);
        vs.addField("invoice_type",new Object[0]);
        vs.addField("invoice_code",new Object[0]);
        vs.addField("invoice_no",new Object[0]);
        vs.addField("invoice_date",new Object[0]);
        vs.addField("invoice_amount",new Object[0]);
        vs.addField("total_tax_amount",new Object[0]);
        vs.addField("total_amount",new Object[0]);
        vs.addField("effective_tax_amount",new Object[0]);
        vs.addField("output_amount",new Object[0]);
        vs.addField("output_reason",new Object[0]);
        vs.addField(REGISTER_TYPE,new Object[0]);
        vs.addField(OUT_TYPE,new Object[0]);
        vs.addField("outputtypebasedata",new Object[0]);
        vs.addField(REAL_OUTPUT_AMOUNT,new Object[0]);
        vs.addField(REAL_TRANSFERDATE,new Object[0]);
        String registertype=(String)this.getModel().getValue("registertype");
        String transfertype=(String)this.getModel().getValue("transfertype");
        // Falls back to 0 when no transfer type is chosen yet, so every row gets a numeric type
        // id.
        Long transferTypeBasedataId = Optional.ofNullable((DynamicObject)this.getModel().getValue("transfertypebasedata")).map(s-> s.getLong("id")).orElseGet(()->0L);
        Date transferperiod=(Date)this.getModel().getValue("transferperiod");
        for(int i=0;i<query.size();i++){
            DynamicObject object = query.get(i);
            // Register type "2" writes "-" as output type and 0 as type id. The row's real amount
            // starts from the base column, and its real transfer date starts as the header period.
            vs.addRow(new Object[]{object.getLong("id"),object.getLong("tax_org"),object.getLong("org"),
                    object.getString("invoice_type"),object.getString("invoice_code"),object.getString("invoice_no"),
                    object.getDate("invoice_date"),object.getBigDecimal("invoice_amount"),object.getBigDecimal("total_tax_amount"),
                    object.getBigDecimal("total_amount"),object.getBigDecimal("effective_tax_amount"),object.getBigDecimal("output_amount"),
                    object.getString("output_reason"),registertype,"2".equals(registertype)?"-":transfertype,"2".equals(registertype)?Long.valueOf(0L):transferTypeBasedataId,
                    "empty".equals(reason)?object.getBigDecimal("effective_tax_amount"):object.getBigDecimal("output_amount"),transferperiod});
            this.getView().setEnable(Boolean.FALSE,i,new String[]{"tax_org","org","invoice_type","invoice_code","invoice_no","invoice_date","invoice_amount","total_tax_amount","total_amount","effective_tax_amount","output_amount","output_reason","output_signtype","output_type",REAL_OUTPUT_AMOUNT,REAL_TRANSFERDATE});
            // Both totals are summed whatever the reason. Example: effective 10 and 6, output 4
            // and 3 give deducttax 16, with perpaytax 16 when reason is "empty" and 7 otherwise.
            deductTax = deductTax.add(object.getBigDecimal("effective_tax_amount"));
            perpayTax=perpayTax.add(object.getBigDecimal("output_amount"));
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
        model.setValue("deducttax",deductTax);
        BigDecimal prepayTaxAmount = "empty".equals(reason)?deductTax:perpayTax;
        model.setValue("perpaytax",prepayTaxAmount);
        Object radiogroup=model.getValue("radiogroup");
        // Mode "1" means the actual tax equals the full prepay total, so the percentage field is
        // locked.
        if(radiogroup.equals("1")){
            model.setValue("actualtax",prepayTaxAmount);
            this.getView().setEnable(Boolean.FALSE,new String[]{"signrate"});
        }
        FieldEdit control = this.getControl("transfertypebasedata");
        // The transfer type is required only for register type "1".
        if (null != control) {
            control.setMustInput("1".equals(registertype));
        }
    }

    /**
     * 通过name获取系统中存在的基础资料ID
     */
    private Long getTransferTypeBaseData(String name){
        // The name is matched with a contains-style like, so queryOne returns one of possibly
        // several matches. When nothing matches, null comes back.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef_entity", "id", new QFilter[]{
                new QFilter("value", "like", "%" + name + "%")
        });
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object reason = customParams.get("reason");
        // Base column for every amount computed below, picked the same way as in
        // afterCreateNewData.
        String fieldName = "empty".equals(reason) ? "effective_tax_amount" : "output_amount";
        String name = args.getProperty().getName();
        // Only the first entry of the change set is read, which is enough for single-field edits.
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        // Register type change: the transfer-type controls are visible and required only for "1".
        // Every row then takes the new register type.
        if("registertype".equals(name)){
            this.getView().setVisible("1".equals(newValue), new String[]{"transfertypebasedata", "transfer"});
            FieldEdit control = this.getControl("transfertypebasedata");
            if (null != control) {
                control.setMustInput("1".equals(newValue));
            }
            DynamicObjectCollection  entry = this.getView().getModel().getEntryEntity("entryentity");
            DynamicObjectType dot = entry.getDynamicObjectType();
            //获取先前表头转出类别
            DynamicObject transfertypebasedata = (DynamicObject)this.getModel().getValue("transfertypebasedata");
            for(int i=0;i<entry.size();i++){
                DynamicObject data = entry.get(i);
                // Values are written straight onto the row entities with setValueFast, so the grid
                // shows them only after the updateView below.
                dot.getProperty(REGISTER_TYPE).setValueFast(data,newValue);
                // Type "2" clears each row's type id, zeroes and locks its real amount. Any other
                // type restores the header transfer type and the base-column amount.
                if("2".equals(newValue)) {
                    dot.getProperty("outputtypebasedata").setValueFast(data,0);
                    this.getView().setEnable(Boolean.FALSE,i,new String[]{REAL_OUTPUT_AMOUNT});
                    dot.getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data,BigDecimal.ZERO);
                }else {//给一行一行的数据赋值为先前表头转出类别
                    dot.getProperty("outputtypebasedata").setValueFast(data,transfertypebasedata);
                    //切换为其他登记类型时，回显本次实际转出税额
                    data.getDynamicObjectType().getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data, data.getBigDecimal(fieldName));
                }
            }
            this.getView().updateView("entryentity");
            // Switching to type "2" also sets the mode to "1".
            if("2".equals(newValue))
                this.getModel().setValue("radiogroup","1");
        }
        //更改转出类别，查出所有列表，设置为现在的值
        if("transfertypebasedata".equals(name)){
            // Copies the new header transfer type onto every row, replacing per-row values.
            DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
            for (DynamicObject data: entry){
                data.getDynamicObjectType().getProperty("outputtypebasedata").setValueFast(data,newValue);
            }
            this.getView().updateView("entryentity");
        }

        if("transferperiod".equals(name)){
            // Keeps each row's real transfer date equal to the header period.
            DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
            for (DynamicObject data: entry){
                data.getDynamicObjectType().getProperty(REAL_TRANSFERDATE).setValueFast(data,newValue);
            }
            this.getView().updateView("entryentity");
        }

        if ("radiogroup".equals(name)){
           // The percentage field is editable only in mode "2".
           this.getView().setEnable("2".equals(newValue), new String[]{"signrate"});
           DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
           BigDecimal perpaytax=(BigDecimal)this.getModel().getValue("perpaytax");
             // Mode "1": actualtax becomes perpaytax. Each row gets its base amount, or 0 under
             // register type "2".
             if("1".equals(newValue)){
                 this.getPageCache().put("enable","false");
                 this.getModel().setValue("actualtax",perpaytax);
                 for (DynamicObject data: entry){
                     BigDecimal amount = "2".equals(this.getModel().getValue("registertype")) ? BigDecimal.ZERO:data.getBigDecimal(fieldName);
                     data.getDynamicObjectType().getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data,amount);
                 }
                 this.getView().updateView("entryentity");
             }
             // Mode "2" applies signrate as a percentage, rounded half-up to 2 places. Example:
             // perpaytax 123.45 at 30 gives 3703.5 / 100 = 37.035, which rounds to 37.04.
             if("2".equals(newValue)){
                 this.getPageCache().put("enable","false");
                 // Lets later signrate edits recompute the amounts through the signrate branch.
                 this.getPageCache().put("signratechange","true");
                 BigDecimal signrate=(BigDecimal)this.getModel().getValue("signrate");
                 BigDecimal actualtax = perpaytax.multiply(signrate).divide(new BigDecimal(100)).setScale(2,BigDecimal.ROUND_HALF_UP);
                 this.getModel().setValue("actualtax",actualtax);
                 for (DynamicObject data: entry){
                     data.getDynamicObjectType().getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data,data.getBigDecimal(fieldName).multiply(signrate).divide(new BigDecimal(100)).setScale(2,BigDecimal.ROUND_HALF_UP));
                 }
                 this.getView().updateView("entryentity");
             }
            // Leaving mode "2" clears the flag before blanking signrate, so the blanked value is
            // not fed into the percentage formula.
            if("2".equals(oldValue)) {
                this.getPageCache().put("signratechange", "false");
                this.getModel().setValue("signrate", "");
            }
            // Mode "3" unlocks every row's real amount for manual entry. The header total is then
            // the sum of the rows.
            if("3".equals(newValue)){
                for(int i=0;i<entry.size();i++)
                    this.getView().setEnable(Boolean.TRUE,i,new String[]{REAL_OUTPUT_AMOUNT});
                this.getPageCache().put("enable","true");
                this.getModel().setValue("actualtax", getEntryEntityAmount(this.getView(), "entryentity", REAL_OUTPUT_AMOUNT));
            }
        }
        // Manual row edits are checked only while mode "3" has set the flag. A row may not exceed
        // its effective tax when reason is "empty", otherwise its output_amount.
        if(REAL_OUTPUT_AMOUNT.equals(name)){
            if("true".equals(this.getPageCache().get("enable"))){
                if("empty".equals(reason)){
                    BigDecimal realOutPutAmount = (BigDecimal)args.getChangeSet()[0].getNewValue();
                    //获取的是抵扣税额
                    BigDecimal effectiveTaxAmount = args.getChangeSet()[0].getDataEntity().getBigDecimal("effective_tax_amount");
                    // Example: effective 60, input 75 gives a tip, the row is reset to 0, and the
                    // method returns before the total is recalculated.
                    if (realOutPutAmount.compareTo(effectiveTaxAmount) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("输入的实际转出税额大于抵扣税额,请重新输入", "InputTransferOutDialogPlugin_0", "taxc-til", new Object[0]));
                        this.getModel().setValue(REAL_OUTPUT_AMOUNT,BigDecimal.ZERO,rowIndex);
                        return;
                    }
                }else {
                    BigDecimal realOutPutAmount = (BigDecimal) args.getChangeSet()[0].getNewValue();
                    BigDecimal outputAmount = args.getChangeSet()[0].getDataEntity().getBigDecimal("output_amount");
                    if (realOutPutAmount.compareTo(outputAmount) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("输入的实际转出税额最大不得超过【转出金额】,请重新输入", "InputTransferOutDialogPlugin_1", "taxc-til", new Object[0]));
                        this.getModel().setValue(REAL_OUTPUT_AMOUNT,BigDecimal.ZERO,rowIndex);
                        return;
                    }
                }
                // actualtax is recomputed as the sum over all rows, not adjusted by this row's
                // difference.
                this.getModel().setValue("actualtax", getEntryEntityAmount(this.getView(), "entryentity", REAL_OUTPUT_AMOUNT));
            }
        }

        if("signrate".equals(name)){
            // Recomputes only while mode "2" is active, using the same formula and rounding as the
            // mode switch.
            if("true".equals(this.getPageCache().get("signratechange"))) {
                BigDecimal perpaytax=(BigDecimal)this.getModel().getValue("perpaytax");
                BigDecimal signrate =(BigDecimal)this.getModel().getValue("signrate");
                BigDecimal actualtax = perpaytax.multiply(signrate).divide(new BigDecimal(100)).setScale(2,BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("actualtax", actualtax);
                DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
                for (DynamicObject data : entry){
                    data.getDynamicObjectType().getProperty(REAL_OUTPUT_AMOUNT).setValueFast(data,data.getBigDecimal(fieldName).multiply(signrate).divide(new BigDecimal(100)).setScale(2,BigDecimal.ROUND_HALF_UP));
                }
                this.getView().updateView("entryentity");
           }
        }
        // After any change, every row's real amount is locked again unless the mode is "3", so
        // rows enabled or added elsewhere stay read-only.
        if(!"3".equals(this.getModel().getValue("radiogroup"))){
            DynamicObjectCollection entry = this.getView().getModel().getEntryEntity("entryentity");
            for(int i=0;i<entry.size();i++) {
                this.getView().setEnable(Boolean.FALSE,i,new String[]{REAL_OUTPUT_AMOUNT});
            }
        }
    }

    /**
     * Sums one decimal column of an entry on the given view. Example: rows 1.10 and 2.20 give
     * 3.30.
     */
    public static BigDecimal getEntryEntityAmount(IFormView view, String entryName, String totalAmount) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryName);
        return getTotalAmount(entryEntity, totalAmount);
    }

    public static BigDecimal getTotalAmount(DynamicObjectCollection entryEntity, String totalAmount) {
        if (entryEntity.size() > 0) {
            // The reduction starts from BigDecimal.ZERO and adds are order-independent, so the
            // parallel stream gives the same sum. An empty entry returns ZERO through the else
            // branch.
            return entryEntity.parallelStream().map((s) -> {
                return s.getBigDecimal(totalAmount);
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
        } else {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns "close" to the parent each time the dialog closes, whichever button closed it.
        this.getView().returnDataToParent("close");
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String name = beforeF7SelectEvent.getProperty().getName();
        if("transfertypebasedata".equals(name)){
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            Date transferperiod =(Date)this.getModel().getValue("transferperiod");
            // Without a transfer period the lookup is cancelled with a tip, but the filter below
            // is still built with the null period.
            if(ObjectUtils.isEmpty(transferperiod)){
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据，请调整转出税期。", "InputTransferOutDialogPlugin_10", "taxc-til", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            // Shows only transfer types valid at the period: start on or before it, and end on or
            // after it or open-ended.
            QFilter filter = new QFilter("startdate", "<=", transferperiod).and(new QFilter("enddate", ">=", transferperiod).or(new QFilter("enddate", "is null", null)));
            listShowParameter.getListFilterParameter().setFilter(filter);
        }
    }

}
