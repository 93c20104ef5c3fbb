/*
 * Save operation for the transfer-out dialog. Its validator rejects rows without a tax
 * organization and any organization whose general VAT return for the transfer month is not in
 * draft status A. After the transaction, each row's registration values are copied onto the
 * matching til_invoice_list records, which are saved asynchronously.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class InputTransferOutDialogSaveOp extends AbstractOperationServicePlugIn {

    private static String REAL_OUTPUT_AMOUNT = "real_output_amount";
    private static String REAL_TRANSFERDATE = "real_transferdate";
    private static String OUTPUT_SIGNTYPE = "output_signtype";
    private static String OUTPUT_TYPE = "output_type";
    private static final Log LOGGER = LogFactory.getLog(InputTransferOutDialogSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Each data entity is checked on its own, with its own org list and name map.
                for(ExtendedDataEntity dataEntity :dataEntities){
                    Date transferperiod = dataEntity.getDataEntity().getDate("transferperiod");
                    DynamicObjectCollection entryentity = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                    List<String> taxOrgIds = new ArrayList<>();
                    Map<String,String> orgName = new HashMap<>();
                        // Org ids are collected as strings with duplicates kept. The map keeps id
                        // to name for the error text.
                        for (DynamicObject object : entryentity) {
                            DynamicObject org = object.getDynamicObject("tax_org");
                            if (null == org) {
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票代码:“%1$s” 发票号码:“%2$s” 的税务组织为空", "InputTransferOutDialogSaveOp_0", "taxc-til", new Object[0]),  object.getString("invoice_code"),  object.getString("invoice_no")));
                                continue;
                            }
                            taxOrgIds.add(org.getString("id"));
                            orgName.put(org.getString("id"),org.getString("name"));
                        }
                    // The "yyyy-MM" month string is used only in messages. The first day of the
                    // month is what the query compares.
                    String startDate = DateUtils.getFirstDateOfMonthStr(transferperiod, "yyyy-MM");
                    Date transferperiodDate = DateUtils.getFirstDateOfMonth(transferperiod);
                    DynamicObjectCollection declareDataCollection = queryZzsSbb(taxOrgIds, "zzsybnsr", transferperiodDate);
                        // One fatal error is added per matching return, naming its org and month.
                        if (declareDataCollection.size()>0) {
                            for (DynamicObject object: declareDataCollection){
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”在“%2$s”的申报表非暂存状态，不支持转出登记，请重新勾选", "InputTransferOutDialogSaveOp_1", "taxc-til", new Object[0]),  orgName.get(object.getString("org")), startDate));
                            }
                        }
                }
            }
        });
    }

    public  static DynamicObjectCollection queryZzsSbb(List<String> orgList, String type, Date transferperiodDate) {
        // Ids are parsed with Long.parseLong, so a non-numeric id throws NumberFormatException. A
        // return matches when the given date lies between skssqq and skssqz inclusive and
        // billstatus is not A.
        QFilter orgidFilter = new QFilter("org", "in", orgList.stream().map(Long::parseLong).collect(Collectors.toList()));
        QFilter stypeFilter = new QFilter("type", "=", type);
        QFilter startDateFilter = new QFilter("skssqq", "<=", transferperiodDate);
        QFilter endDateFilter = new QFilter("skssqz", ">=", transferperiodDate);
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        return QueryServiceHelper.query("tcvat_nsrxx", "declarestatus,org,id", new QFilter[]{orgidFilter,stypeFilter,billstatusFilter,startDateFilter,endDateFilter});
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only the first data entity of the operation is written back.
        DynamicObject dataEntity = e.getDataEntities()[0];
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
        // Keyed by the row id field, which the dialog filled with invoice ids. If an id repeats,
        // the later row wins.
        Map<Long, DynamicObject> idMap= entry.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v, (k1,k2)->k2));
        DynamicObject[] invoices = BusinessDataServiceHelper.load(idMap.keySet().toArray(new Long[0]), EntityMetadataCache.getDataEntityType("til_invoice_list"));
        for(DynamicObject invoice : invoices){
            invoice.set(REAL_OUTPUT_AMOUNT,idMap.get(invoice.getLong("id")).getBigDecimal(REAL_OUTPUT_AMOUNT));
            // The date is formatted to its month and parsed back, so the stored value is the month
            // start. Example: a mid-month date becomes the first of that month.
            invoice.set(REAL_TRANSFERDATE, DateUtils.stringToDate(DateUtils.formatMonth(idMap.get(invoice.getLong("id")).getDate(REAL_TRANSFERDATE)),"yyyy-MM"));
            invoice.set(OUTPUT_SIGNTYPE,idMap.get(invoice.getLong("id")).getString(OUTPUT_SIGNTYPE));
            invoice.set(OUTPUT_TYPE,idMap.get(invoice.getLong("id")).getString(OUTPUT_TYPE));
            // Copies only the id of the row's transfer-type reference.
            invoice.set("outputtypebasedata",idMap.get(invoice.getLong("id")).get("outputtypebasedata.id"));
        }
        // The save is submitted to a thread pool, so this method returns without waiting for it.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(invoices)));
    }
}
