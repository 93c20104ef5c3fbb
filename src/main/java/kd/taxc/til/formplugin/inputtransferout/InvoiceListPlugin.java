/*
 * Drives the input-invoice list for registering and cancelling transfer-out. The filter panel and
 * toolbar are shaped by the invoicetype custom parameter. On register, afterDoOperation sorts the
 * selected invoices, refuses mixed-reason or red-letter selections, and warns about invoices
 * already registered or already in a generated declaration. It then passes the remaining ids
 * through the page cache to confirmCallBack and openRegisterDialog, which opens the modal register
 * form. On cancel, it clears the transfer fields of invoices whose period has no generated
 * declaration, saves the batch on a thread pool and reports counts; both paths match invoices to
 * declarations through filterDeclareByCondition over one preloaded query.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.common.enums.InputInvoiceTypeEnum;

/**
 * State carried between events lives in the page cache under invoiceidlist, reason and
 * outputReason.
 */
public class InvoiceListPlugin extends AbstractListPlugin {
    /**
     * Field keys on rim_invoice that a cancelled registration resets: the amount goes to zero and
     * the others to null.
     */
    private static String REAL_OUTPUT_AMOUNT = "real_output_amount";
    private static String REAL_TRANSFERDATE = "real_transferdate";
    private static String OUTPUT_SIGNTYPE = "output_signtype";
    private static String OUTPUT_TYPE = "output_type";
    private static String OUTPUT_TYPE_BASEDATA = "outputtypebasedata";
    /**
     * Separator between per-invoice failure lines in the cancel result message.
     */
    private final static String NEW_LINE = "\r\n";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these two toolbar items lead to operations whose keys afterDoOperation
        // branches on.
        this.addClickListeners("registered", "unregistered");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing parameter into the text "null", so only an explicit "0"
        // keeps the invoice_type.name filter column.
        String invoicetype = String.valueOf(customParams.get("invoicetype"));
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        if (!"0".equals(invoicetype)) {
            filterColumnList.removeIf(e -> "invoice_type.name".equals(e.getFieldName()));
        }

        // The org.name and tax_org.name columns get their defaults from
        // PermissionUtils.getDefaultOrgId, called with "10" and "40" respectively and the current
        // org.
        Long orgId = RequestContext.get().getOrgId();
        for (FilterColumn filterColumn : filterColumnList) {
            if (filterColumn.getFieldName().equals("org.name") && filterColumn instanceof CommonFilterColumn) {
                long accountingDefaultOrgId = PermissionUtils.getDefaultOrgId(getView(), "10", orgId);
                filterColumn.setDefaultValue(String.valueOf(accountingDefaultOrgId));
            } else if (filterColumn.getFieldName().equals("tax_org.name") && filterColumn instanceof CommonFilterColumn) {
                long taxDefaultOrgId = PermissionUtils.getDefaultOrgId(getView(), "40", orgId);
                filterColumn.setDefaultValue(String.valueOf(taxDefaultOrgId));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both buttons start visible and are hidden only when invoicetype is "0".
        this.getView().setVisible(Boolean.TRUE, "registered", "generatevoucher");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        if (StringUtil.isNotBlank(invoiceType) && "0".equals(invoiceType)) {
            this.getView().setVisible(Boolean.FALSE, "registered", "generatevoucher");
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        if ("registered".equals(key)) {
            String operateName = ResManager.loadKDString("登记", "InvoiceListPlugin_0", "taxc-til");
            String operateDescription = ResManager.loadKDString("进项转出发票登记弹窗打开成功", "InvoiceListPlugin_1", "taxc-til");
            // The operation is logged as soon as the register button runs, before any of the
            // selection checks below.
            OperatorDialogUtils.operateDialog("zzs", "til_invoice_list", operateName, operateDescription);

            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            // With nothing selected, the register path does nothing further.
            if (selectCollection.size() > 0) {
                QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                DynamicObjectCollection query = QueryServiceHelper.query(
                        "rim_invoice",
                        "id,invoice_code,invoice_no,tax_org,serial_no,invoice_type,output_reason,invoice_status,real_transferdate",
                        new QFilter[]{idFilter});
                AtomicInteger emptyReason = new AtomicInteger(0);
                AtomicInteger notEmptyPeriod = new AtomicInteger(0);
                AtomicInteger declaredCount = new AtomicInteger(0);
                StringBuffer codeAndNoStr = new StringBuffer();
                List<String> specialidList = new ArrayList<>(query.size());
                List<Long> invoiceidList = new ArrayList<>(query.size());
                Set<String> outputReasonSet = new HashSet<>(query.size());
                // Declarations for every selected tax org are fetched once here, then matched per
                // invoice in memory by filterDeclareByCondition.
                List<Long> orgIds = query.stream().map(v -> v.getLong("tax_org")).collect(Collectors.toList());
                DynamicObjectCollection sbbCollection = queryZzsSbb(orgIds, "zzsybnsr");
                query.stream().forEach(q -> {
                    // 红字专用发票的 类型，包含红字正式发票
                    if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCodeList().contains(q.getLong("invoice_type"))) {
                        // Only serial numbers are gathered here; whether an invoice is red-letter
                        // is decided later from rim_inv_special.
                        specialidList.add(q.getString("serial_no"));
                    }
                    // 没有选择原因的
                    if (StringUtil.isBlank(q.getString("output_reason"))) {
                        emptyReason.incrementAndGet();
                    }

                    // 有【 登记月份】的是已登记
                    if (StringUtil.isNotBlank(q.getString(REAL_TRANSFERDATE))) {
                        // 已登记的，还需要再判断，其【登记月份】属于的税款所属期，是否已生成申报表，（已生成的也不能继续登记）
                        // 判断是否已经生成申报表
                        DynamicObject declareData = filterDeclareByCondition(sbbCollection, q.getDate("real_transferdate"),
                                q.getLong("tax_org"));
                        // An invoice already in a generated declaration is left out of
                        // invoiceidList and listed by code and number; one whose period has no
                        // declaration stays in the list as a re-registration candidate.
                        if (null != declareData) {
                            declaredCount.incrementAndGet();
                            codeAndNoStr.append(q.getString("invoice_code")).append('-').append(q.getString("invoice_no"))
                                    .append('；');
                        } else {
                            notEmptyPeriod.incrementAndGet();
                            // 已登记的，收集下，提供给弹窗里面，判断是否需要重新登记
                            invoiceidList.add(q.getLong("id"));
                        }
                    } else {
                        // Invoices without a transfer date always go into the list.
                        invoiceidList.add(q.getLong("id"));
                    }
                    // Every reason, blank ones included, goes into the set, so its size tells
                    // whether the selection shares one reason.
                    outputReasonSet.add(q.getString("output_reason"));
                });
                // Cached before any check runs, because confirmCallBack and openRegisterDialog
                // read these keys in later events rather than from locals.
                this.getPageCache().put("invoiceidlist", JsonUtil.toJson(invoiceidList));
                this.getPageCache().put("reason", emptyReason.get() > 0 ? "empty" : "notempty");
                // Checks run in a fixed order and the first failing one ends the method: differing
                // reasons, mixed blank and non-blank reasons, red-letter invoices, then the prompt
                // about registered or declared invoices.
                if (outputReasonSet.size() > 1) {
                    this.getView().showConfirm(ResManager.loadKDString("存在转出原因不一致的发票，请检查，并重新选择", "InvoiceListPlugin_2", "taxc-til"), MessageBoxOptions.OK,
                            new ConfirmCallBackListener(key + "refused", this));
                    return;
                } else {
                    // Exactly one distinct reason remains here, and it is handed to the register
                    // form through the cache.
                    outputReasonSet.stream().findFirst().ifPresent(s -> this.getPageCache().put("outputReason", s));
                }
                // Refuses a selection where some but not all reasons are blank; none blank or all
                // blank passes.
                if (emptyReason.get() > 0 && emptyReason.get() != query.size()) {
                    this.getView().showConfirm(ResManager.loadKDString("“转出原因”不允许同时包含空值和非空值 ，请分开勾选。", "InvoiceListPlugin_3", "taxc-til"), MessageBoxOptions.OK,
                            new ConfirmCallBackListener(key + "refused", this));
                    return;
                }
                // Red-letter status is read from rim_inv_special by serial number; each record
                // with type "1" is counted and its code and number appended to the detail text.
                QFilter specialIdFilter = new QFilter("serial_no", "in", specialidList);
                DynamicObjectCollection special = QueryServiceHelper.query("rim_inv_special",
                        "id,type,invoice_code,invoice_no", new QFilter[]{specialIdFilter});
                AtomicInteger redCount = new AtomicInteger(0);
                StringBuilder redCodeNo = new StringBuilder();
                redCodeNo.append(ResManager.loadKDString("红字发票:", "InvoiceListPlugin_4", "taxc-til"));
                special.stream().forEach(s -> {
                    if ("1".equals(s.getString("type"))) {
                        redCount.incrementAndGet();
                        redCodeNo.append(s.getString("invoice_code")).append('-').append(s.getString("invoice_no")).append('、');
                    }
                });
                // Any such invoice blocks registration; the OK box answers under the refused
                // callback id, so it leads nowhere.
                if (redCount.get() > 0) {
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString(
                                            "红字发票不支持转出登记，请前往【涉税数据管理】-【进项发票】-【红字专用发票信息表】中登记",
                                            "InvoiceListPlugin_5", "taxc-til"),
                                    redCodeNo.toString(), MessageBoxOptions.OK, ConfirmTypes.Save,
                                    new ConfirmCallBackListener(key + "refused", this));
                    return;
                }
                // Here the user is asked instead of refused: the box uses the plain operation key,
                // so Yes in confirmCallBack opens the register form with the cached list. Declared
                // invoices are already excluded from that list, so even when only declared ones
                // are reported, Yes opens the form with the rest.
                if (notEmptyPeriod.get() > 0 || declaredCount.get() > 0) {
                    StringBuilder msg = new StringBuilder();
                    if (declaredCount.get() > 0) {
                        // The count and the code-number text fill %1$s and %2$s; each entry in
                        // that text ends with a full-width semicolon.
                        msg.append(
                                String.format(
                                        ResManager
                                                .loadKDString(
                                                        "存在%1$s条发票在【实际转出税期】内已生成申报表, 本次不进入登记列表,发票代码-发票号码: “%2$s”。",
                                                        "InvoiceListPlugin_6", "taxc-til"),
                                        declaredCount, codeAndNoStr));
                    }
                    if (notEmptyPeriod.get() > 0) {
                        msg.append(
                                String.format(ResManager.loadKDString("存在%s条发票已登记，是否重新进行转出登记?", "InvoiceListPlugin_7",
                                        "taxc-til"), notEmptyPeriod.get()));
                    }
                    this.getView().showConfirm(msg.toString(), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(key, this));
                    return;
                } else {

                    // No registered or declared invoice was found, so the form opens without a
                    // prompt.
                    this.openRegisterDialog(invoiceidList);
                }
            }
        }
        // “取消登记”操作：只处理已登记进项转出、有【登记月份】的发票
        if ("unregistered".equals(key)) {
            // 已选发票;
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            // Only invoices with both output_type and real_transferdate set are loaded; selected
            // rows lacking either count as not registered.
            if (selectCollection.size() > 0) {
                QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                QFilter registerType = new QFilter(OUTPUT_TYPE, "is not null", null);
                QFilter transferDate = new QFilter(REAL_TRANSFERDATE, "is not null", null);
                DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice",
                        "tax_org,invoice_no,invoice_code,output_signtype,output_type,serial_no,invoice_type,output_reason,invoice_status,real_output_amount,real_transferdate,outputtypebasedata",
                        new QFilter[]{idFilter, registerType, transferDate});
                // If none qualify, nothing is saved and the list is not refreshed.
                if (invoices.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选发票未进行转出登记，无需取消。", "InvoiceListPlugin_8", "taxc-til"));
                    return;
                }
                // Loaded rows hold tax_org as a nested object, so its id and name are read by
                // path.
                List<Long> orgIds = Arrays.stream(invoices).map(v -> v.getLong("tax_org.id")).collect(Collectors.toList());
                DynamicObjectCollection sbbCollection = queryZzsSbb(orgIds, "zzsybnsr");
                StringBuilder errorMsg = new StringBuilder();
                // Failure detail has two layouts, with code and number when the code is present
                // and with number only otherwise; detailMsg3 names the tax org and the period
                // month and fills their last slot.
                String detailMsg1 = ResManager.loadKDString("发票（发票代码：%1$s，发票号码：%2$s）取消登记失败：%3$s",
                        "InvoiceListPlugin_14", "taxc-til");
                String detailMsg2 = ResManager.loadKDString("发票（发票号码：%1$s）取消登记失败：%2$s", "InvoiceListPlugin_15",
                        "taxc-til");
                String detailMsg3 = ResManager.loadKDString("%1$s在“%2$s”的申报表非暂存态，不支持取消登记",
                        "InvoiceListPlugin_16", "taxc-til");
                List<DynamicObject> failInvoices = new ArrayList<>();
                List<DynamicObject> validInvoices = new ArrayList<>();
                // Each loaded invoice with a transfer date lands in exactly one of failInvoices or
                // validInvoices; the load filter makes that date non-null for every row.
                for (DynamicObject invoice : invoices) {
                    boolean isError = false;
                    Date realTransferdate = invoice.getDate("real_transferdate");
                    if (realTransferdate != null) {
                        // 是否已经生成申报表
                        DynamicObject declareData = filterDeclareByCondition(sbbCollection, realTransferdate,
                                invoice.getLong("tax_org.id"));
                        // A matching declaration blocks cancellation for this invoice; its reason
                        // line is joined to earlier ones with NEW_LINE.
                        if (null != declareData) {
                            String detailMsg = String.format(detailMsg3,
                                    invoice.getString("tax_org.name"), DateUtils.format(realTransferdate, "yyyy-MM"));
                            if (errorMsg.length() > 0) {
                                errorMsg.append(NEW_LINE);
                            }
                            if (StringUtil.isNotBlank(invoice.getString("invoice_code"))) {
                                errorMsg.append(String.format(detailMsg1, invoice.getString("invoice_code"),
                                        invoice.getString("invoice_no"), detailMsg));
                            } else {
                                errorMsg.append(String.format(detailMsg2, invoice.getString("invoice_no"), detailMsg));
                            }
                            isError = true;
                            failInvoices.add(invoice);
                        }
                        // 有效的发票，需要进行取消登记
                        if (!isError) {
                            validInvoices.add(invoice);
                        }
                    }
                }
                // 满足条件的发票，取消登记
                for (DynamicObject invoice : validInvoices) {
                    String operateName = ResManager.loadKDString("取消登记", "InvoiceListPlugin_9", "taxc-til");
                    String operateDescription = String.format(
                            ResManager.loadKDString("发票代码%1$s，发票号码%2$s的发票取消登记成功", "InvoiceListPlugin_10",
                                    "taxc-til"),
                            invoice.getString("invoice_code"), invoice.getString("invoice_no"));
                    OperatorDialogUtils.operateDialog("zzs", "til_invoice_list", operateName, operateDescription);
                    invoice.set(REAL_TRANSFERDATE, null);
                    invoice.set(REAL_OUTPUT_AMOUNT, BigDecimal.ZERO);
                    invoice.set(OUTPUT_SIGNTYPE, null);
                    invoice.set(OUTPUT_TYPE, null);
                    invoice.set(OUTPUT_TYPE_BASEDATA, null);
                }
                // The whole loaded array is passed, failed invoices included, though those were
                // left unchanged above. Counts are shown only when the thread pool accepts the
                // task.
                boolean submit = ThreadPoolsService.getInstance()
                        .submit(new PartitionSaveTask(Arrays.asList(invoices)));
                if (submit) {
                    String resultMsg1 = ResManager.loadKDString("成功%1$s条（其中%2$s条发票未登记转出，无需取消），失败%3$s条。",
                            "InvoiceListPlugin_17", "taxc-til");
                    String resultMsg2 = ResManager.loadKDString("成功%1$s条，失败%2$s条。", "InvoiceListPlugin_18",
                            "taxc-til");
                    String msg = null;
                    // Selected rows missing from the load are counted as successes that needed no
                    // change. Example: 5 selected, 3 loaded, 1 failing gives success 2 + 2 = 4, of
                    // which 2 were unregistered, and 1 failed.
                    if (selectCollection.size() > invoices.length) {
                        int unRegisteredCount = selectCollection.size() - invoices.length;
                        msg = String.format(resultMsg1, validInvoices.size() + unRegisteredCount, unRegisteredCount,
                                failInvoices.size());
                    } else {
                        msg = String.format(resultMsg2, validInvoices.size(), failInvoices.size());
                    }
                    // The detailed message with the failure list appears only when some invoice
                    // failed; otherwise a notification shows the shorter counts format.
                    if (errorMsg.length() > 0) {
                        this.getView().showMessage(msg, errorMsg.toString(), MessageTypes.Default);
                    } else {
                        this.getView().showSuccessNotification(
                                String.format(resultMsg2, validInvoices.size(), failInvoices.size()));
                    }
                }
                // The list is refreshed whether or not the save task was accepted.
                BillList billlist = this.getControl("billlistap");
                billlist.refresh();
            }
        }
    }

    /**
     * 是否已经生成申报表
     */
    private DynamicObject filterDeclareByCondition(DynamicObjectCollection sbbCollection, Date realTransferdate,
                                                   Long orgId) {
        // No declarations, whether null or empty, means no match.
        if (null == sbbCollection) {
            return null;
        }
        if (EmptyCheckUtils.isEmpty(sbbCollection)) {
            return null;
        }
        // A declaration matches when its org equals orgId and its period covers the date: the
        // period start and the transfer date are both normalized through DateUtils.getDayFirst,
        // while the normalized period end is compared with the raw transfer date. The first match
        // in collection order wins.
        Date transferdate = DateUtils.getDayFirst(realTransferdate);
        return sbbCollection.stream()
                .filter(
                        v -> DateUtils.getDayFirst(v.getDate("skssqq")).compareTo(transferdate) <= 0
                                && DateUtils.getDayFirst(v.getDate("skssqz")).compareTo(realTransferdate) >= 0
                                && v.getLong("org") == orgId)
                .findFirst().orElse(null);
    }

    /**
     * 查询增值税一般纳税人申报表存在 生效状态，并指定性质，指定账期的税款所属期
     */
    public static DynamicObject queryZzsSbb(Long org, String type, String startDate, String endDate) {
        // Returns one record whose period spans the parsed startDate to endDate; both strings go
        // through DateUtils.stringToDate and then addMonth with zero months.
        QFilter orgidFilter = new QFilter("org", "in", org);
        QFilter stypeFilter = new QFilter("type", "=", type);
        QFilter startDateFilter = new QFilter("skssqq", "<=", DateUtils.addMonth(DateUtils.stringToDate(startDate), 0));
        QFilter endDateFilter = new QFilter("skssqz", ">=", DateUtils.addMonth(DateUtils.stringToDate(endDate), 0));
        // Records with billstatus "A" are excluded, here and in the list query below.
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "org,id",
                new QFilter[]{orgidFilter, stypeFilter,
                        billstatusFilter, startDateFilter, endDateFilter});
    }

    /**
     * 查询增值税一般纳税人申报表存在 生效状态，并指定性质
     */
    public static DynamicObjectCollection queryZzsSbb(List<Long> orgIds, String type) {
        // Returns every matching record for the orgs with its period bounds for in-memory
        // matching; an org with several periods yields several rows.
        QFilter orgidFilter = new QFilter("org", "in", orgIds);
        QFilter stypeFilter = new QFilter("type", "=", type);
        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
        return QueryServiceHelper.query("tcvat_nsrxx", "org,id,skssqq,skssqz",
                new QFilter[]{orgidFilter, stypeFilter,
                        billstatusFilter});
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        if ("registered".equals(key)) {
            // Only a Yes result continues. The OK-only boxes that refuse a selection answer under
            // "registeredrefused", so their OK opens nothing.
            if ("Yes".equals(messageBoxClosedEvent.getResult().name())) {
                // The id list built in afterDoOperation is read back from the page cache, since
                // this callback runs in a later event.
                List<Long> invoiceidlist = JsonUtil.fromJson(this.getPageCache().get("invoiceidlist"), List.class);
                this.openRegisterDialog(invoiceidlist);
            }
        }

    }

    /**
     * Opens the register form as a modal, passing the ids plus the reason flag and shared reason
     * cached by afterDoOperation.
     */
    private void openRegisterDialog(List<Long> invoiceIdList) {
        FormShowParameter param = new FormShowParameter();
        HashMap<String, Object> customParams = new HashMap<>(10);
        customParams.put("invoicelist", invoiceIdList);
        customParams.put("reason", this.getPageCache().get("reason"));
        customParams.put("outputReason", this.getPageCache().get("outputReason"));
        param.setFormId("til_transfer_register");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("进项发票登记", "InvoiceListPlugin_13", "taxc-til"));
        // Closing the form triggers closedCallBack under the id "close".
        CloseCallBack closeCallBack = new CloseCallBack(this, "close");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every closed child form, whatever its callback id, refreshes the invoice list so changes
        // made in the register form show.
        super.closedCallBack(closedCallBackEvent);
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();
    }
}
