/*
 * Drives the input-tax transfer-out proportion bill form. When the tax organization, transfer-out
 * type, date or manual flag changes, it gathers the month's parameters and may sum income figures
 * from account summary tables. It then calls the tcvat TransferOutProportionService getAmount
 * method to fill the unablededucttax, totalsales and projectsales fields. Three buttons open a
 * modal detail dialog, one per amount field; closedCallBack puts the dialog's adjustment records
 * into the page cache under adjustRecords_ plus the button key and writes the returned sum into
 * the field. A successful save or submit moves the cached records into til_draft_fetch_edit_list,
 * while recalc and new-bill draft runs delete them. preRunDraft adds the newest adjustment per
 * type onto each rule amount, whereas recalc writes the raw rule amounts.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.til.business.proportion.TilDraftDrillService;
import kd.taxc.til.dto.AdjustRecordDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 进项转出比例分摊单据插件
 */
public class TransferOutProportionFormPlugin extends AbstractLicenseCheckBillPlugin implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(TransferOutProportionFormPlugin.class);
    private static final String ORG = "org";
    private static final String ACCOUNT_ORG = "accountorg";
    private static final String TRANSFER_OUT_DATE = "transferoutdate";
    /**
     * taxmethodtype codes whose taxamount is also added into jyzstaxamount by both income-summary
     * methods; such a row still counts in the overall taxamount as well.
     */
    private static final Set<String> TAX_METHOD_JYZS = new HashSet<String>() {
        {
            add("4");
            add("5");
        }
    };

    /**
     * Each button key picks one amount field in getFieldInfoByButton and also names its page-cache
     * key, adjustRecords_ plus the key. These strings must therefore stay in step across
     * openDetailDialog, closedCallBack, the merge and the save steps.
     */
    private static final String BTN_VIEW_AND_MODIFY = "viewandmodify";
    private static final String BTN_VIEW_AND_MODIFY_1 = "viewandmodify1";
    private static final String BTN_VIEW_AND_MODIFY_2 = "viewandmodify2";

    private static final String DIALOG_TCRET_DETAIL = "tcret_detail_tz_dialog";

    @Override
    public void registerListener(EventObject e) {
        // Both basedata fields send their F7 opening through beforeF7Select, but only accountorg
        // gets a list filter there.
        BasedataEdit accountOrgEdit = this.getControl(ACCOUNT_ORG);
        accountOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit transferouttype = this.getControl("transferouttype");
        transferouttype.addBeforeF7SelectListener(this);

        // 注册按钮点击事件
        this.addClickListeners(BTN_VIEW_AND_MODIFY, BTN_VIEW_AND_MODIFY_1, BTN_VIEW_AND_MODIFY_2);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        // Only the three registered buttons open the dialog; any other control falls through after
        // the base click handling.
        if (source instanceof Control) {
            String key = ((Control) source).getKey();
            if (BTN_VIEW_AND_MODIFY.equals(key)) {
                openDetailDialog(BTN_VIEW_AND_MODIFY);
            } else if (BTN_VIEW_AND_MODIFY_1.equals(key)) {
                openDetailDialog(BTN_VIEW_AND_MODIFY_1);
            } else if (BTN_VIEW_AND_MODIFY_2.equals(key)) {
                openDetailDialog(BTN_VIEW_AND_MODIFY_2);
            }
        }
    }

    /**
     * Opens the modal detail dialog for one amount field. It passes the bill id, tax organization,
     * month bounds, field labels, current amount and bill status as custom parameters. The
     * dialog's result comes back in closedCallBack under the action id saveCallBack.
     */
    private void openDetailDialog(String buttonKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_proportion_bill_form");

        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("sourceButton", buttonKey);
        customParams.put("entry", "til_proportion_bill_info");

        // The primary key is taken as it stands; preRunDraft and recalc replace a 0 key with a
        // real id, so after a draft run the dialog receives that id.
        String billId = this.getModel().getDataEntity().getPkValue().toString();
        customParams.put("parentId", billId);

        // 根据按钮获取对应的字段信息
        FieldInfo fieldInfo = getFieldInfoByButton(buttonKey);

        // Adjustments edited earlier on this page but not yet saved are handed back, so the dialog
        // sees them together with the stored ones.
        String adjustRecordsJson = this.getPageCache().get("adjustRecords_" + buttonKey);
        if (StringUtils.isNotBlank(adjustRecordsJson)) {
            customParams.put("adjustRecords_" + buttonKey, adjustRecordsJson);
        }

        // 设置所属组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            customParams.put("orgId", org.getLong("id"));
        }
        // 设置税款所属期
        Date transferOutDate = (Date) this.getModel().getValue("transferoutdate");
        if (transferOutDate != null) {
            // taxperiod, skssqq and skssqz all hold the year-month of the transfer-out date.
            // startDate appends -01 to it, and endDate is the month's last day, so a date in a
            // 30-day month gives a 01 to 30 range.
            String taxPeriod = DateUtils.getFirstDateOfMonthStr(transferOutDate, "yyyy-MM");
            customParams.put("taxperiod", taxPeriod);
            customParams.put("skssqq", taxPeriod);
            customParams.put("skssqz", taxPeriod);
            customParams.put("startDate", taxPeriod + "-01");
            customParams.put("endDate", DateUtils.getLastDateOfMonthStr(transferOutDate, "yyyy-MM-dd"));
        }

        // 根据按钮传递不同的字段信息
        customParams.put("fieldName", fieldInfo.fieldKey);
        customParams.put("cellName", fieldInfo.cellName);
        customParams.put("customCaption", fieldInfo.caption);
        customParams.put("description", fieldInfo.description);

        // 设置金额，从父单据对应字段获取
        Object currentValue = this.getModel().getValue(fieldInfo.fieldKey);
        // An empty field is sent as zero so the dialog always receives a number.
        customParams.put("amount", currentValue != null ? currentValue : BigDecimal.ZERO);
        customParams.put("billstatus", this.getModel().getValue("billstatus"));

        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setParentPageId(this.getView().getPageId());

        // 设置关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "saveCallBack");
        parameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(parameter);
    }

    /**
     * 根据按钮key返回对应字段信息
     */
    private FieldInfo getFieldInfoByButton(String buttonKey) {
        // The constructor order is fieldKey, description, caption, cellName: description and
        // cellName get the short label and caption gets the longer detail title. An unrecognized
        // key yields all empty strings, so a merge for it would query with an empty row code.
        switch (buttonKey) {
            case BTN_VIEW_AND_MODIFY:
                return new FieldInfo("unablededucttax",
                        ResManager.loadKDString("无法划分的全部进项税额", "TransferOutProportionFormPlugin_3", "taxc-til", new Object[0]),
                        ResManager.loadKDString("进项转出比例分摊明细-无法划分的全部进项税额", "TransferOutProportionFormPlugin_4", "taxc-til", new Object[0]),
                        ResManager.loadKDString("无法划分的全部进项税额", "TransferOutProportionFormPlugin_3", "taxc-til", new Object[0]));
            case BTN_VIEW_AND_MODIFY_1:
                return new FieldInfo("totalsales",
                        ResManager.loadKDString("全部销售额", "TransferOutProportionFormPlugin_5", "taxc-til", new Object[0]),
                        ResManager.loadKDString("进项转出比例分摊明细-全部销售额", "TransferOutProportionFormPlugin_6", "taxc-til", new Object[0]),
                        ResManager.loadKDString("全部销售额", "TransferOutProportionFormPlugin_5", "taxc-til", new Object[0]));
            case BTN_VIEW_AND_MODIFY_2:
                return new FieldInfo("projectsales",
                        ResManager.loadKDString("项目销售额", "TransferOutProportionFormPlugin_7", "taxc-til", new Object[0]),
                        ResManager.loadKDString("进项转出比例分摊明细-项目销售额", "TransferOutProportionFormPlugin_8", "taxc-til", new Object[0]),
                        ResManager.loadKDString("项目销售额", "TransferOutProportionFormPlugin_7", "taxc-til", new Object[0]));
            default:
                return new FieldInfo("", "", "", "");
        }
    }

    /**
     * 字段信息封装类
     */
    private static class FieldInfo {
        /**
         * The model field that is read and written for this button; it is also used as the row
         * code when querying stored adjustments.
         */
        String fieldKey;
        String description;
        String caption;
        String cellName;

        FieldInfo(String fieldKey, String description, String caption, String cellName) {
            this.fieldKey = fieldKey;
            this.description = description;
            this.caption = caption;
            this.cellName = cellName;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The transfer-out date is moved to the first of its month after the account org is
        // chosen. The draft runs only when setAccountOrg succeeds, so a missing or unlicensed org
        // skips the automatic fetch.
        boolean success = this.setAccountOrg();
        this.getModel().setValue(TRANSFER_OUT_DATE, DateUtils.getFirstDateOfMonth((Date) this.getModel().getValue(TRANSFER_OUT_DATE)));
        if (success) {
            preRunDraft(true);
        }
    }

    /**
     * 设置账簿组织
     */
    private boolean setAccountOrg() {
        // Returns false after a notification when no org is set, or when OrgCheckUtil reports a
        // failed tcvat check, in which case the org is also cleared. Otherwise it sets accountorg
        // and returns true.
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue(ORG);
        if (ObjectUtils.isEmpty(taxOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TransferOutProportionFormPlugin_0", "taxc-til", new Object[0]));
            return false;
        }
        //判断税务组织是否开通增值税申报
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String orgid = org.getString("id");
        TaxAppEnum taxAppEnum = TaxAppEnum.getEnumInstanceByAppid("tcvat");
        // A true result means the check failed, so the org field is cleared and the caller skips
        // the draft run.
        Boolean checkResult = OrgCheckUtil.withoutLicenseCheck(getView(), orgid, "tcvat", taxAppEnum != null ? taxAppEnum.getCategoryCode() : null);
        if (checkResult) {
            getModel().setValue("org", null);
            return false;
        }
        Date transferOutDate = (Date) this.getModel().getValue(TRANSFER_OUT_DATE);
        List<Long> accountOrgIdList = this.getAccountOrgIdList(taxOrg.getLong("id"), transferOutDate);
        //默认引入账簿为第一个账簿
        this.getModel().setValue(ACCOUNT_ORG, accountOrgIdList.size() > 0 ? accountOrgIdList.get(0) : Long.valueOf(taxOrg.getLong("id")));
        return true;
    }

    /**
     * 获取账簿组织id集合
     *
     * @param taxorg         税务组织主键
     * @param transferOutDate 转出日期
     * @return 账簿组织集合
     */
    private List<Long> getAccountOrgIdList(Long taxorg, Date transferOutDate) {
        // The start and end of the lookup window are both the transfer-out date, so only relations
        // that hold on that day are returned.
        return TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxorg), transferOutDate, transferOutDate);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ACCOUNT_ORG.equals(name)) {
            this.setAccountOrgFilter(evt);
        }
    }

    /**
     * 账簿查询范围：税务组织在转出日期对应的使用账簿
     *
     * @param evt
     */
    private void setAccountOrgFilter(BeforeF7SelectEvent evt) {
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue(ORG);
        if (ObjectUtils.isEmpty(taxOrg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TransferOutProportionFormPlugin_0", "taxc-til", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // Uses the same relation lookup as setAccountOrg, so the F7 list offers exactly the
        // account orgs the default was picked from.
        Date transferOutDate = (Date) this.getModel().getValue(TRANSFER_OUT_DATE);
        List<Long> accountOrgIdList = this.getAccountOrgIdList(taxOrg.getLong("id"), transferOutDate);
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // 构造过滤条件
        QFilter filter = new QFilter("id", "in", accountOrgIdList);
        formShowParameter.getListFilterParameter().setFilter(filter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();

        // Reset on a manual bill zeroes the three amounts. Otherwise it reruns the draft with
        // isNewCreate false, which keeps stored and cached adjustments and adds them onto the
        // fresh rule amounts.
        if ("reset".equals(itemKey)) {
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            if (opResult != null && opResult.isSuccess()) {
                Boolean manualregiste = (Boolean) this.getModel().getValue("manualregiste");
                if (manualregiste) {
                    this.getModel().setValue("unablededucttax", BigDecimal.ZERO);
                    this.getModel().setValue("totalsales", BigDecimal.ZERO);
                    this.getModel().setValue("projectsales", BigDecimal.ZERO);
                } else {
                    preRunDraft(false);
                }
            }
        } else if ("save".equals(itemKey)) {
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            if (opResult != null && opResult.isSuccess()) {
                saveAdjustRecordsFromCache();
            }
        } else if ("recalc".equals(itemKey)) {
            Map<String, Object> params = new HashMap<>();
            DynamicObject transferouttype = (DynamicObject) getModel().getValue("transferouttype");
            if (null == transferouttype) {
                return;
            }
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            Date date = (Date) getModel().getValue("transferoutdate");
            String firstDateOfMonthStr = DateUtils.getFirstDateOfMonthStr(date, "yyyy-MM-dd");
            String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date, "yyyy-MM-dd");
            if (null == org) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TransferOutProportionFormPlugin_0", "taxc-til", new Object[0]));
                return;
            }
            List<Long> accountOrgIdList = this.getAccountOrgIdList(org.getLong("id"), date);
            params.put("ybnsrOrgRelation", accountOrgIdList);
            params.put("org", org.getString("id"));
            params.put("startDate", firstDateOfMonthStr);
            params.put("endDate", lastDateOfMonthStr);
            params.put("taxperiod", DateUtils.formatMonth(date));
            params.put("requestcontext", RequestContext.getOrCreate());
            params.put("taxpayertype", "zzsybnsr");
            params.put("rulePurpose", "nssb");
            params.put("transferouttype", transferouttype.getString("number"));

            String billId = this.getModel().getDataEntity().getPkValue().toString();
            if ("0".equals(billId)) {
                // Same id allocation as in preRunDraft, so recalc on an unsaved bill also gets a
                // real bill id.
                long newBillId = DBUtils.getLongId("til_proportion_bill");
                this.getModel().setValue("id", newBillId);
                billId = newBillId + "";
            }
            params.put("billId", billId);

            // Income amounts are looked up with the full parameter map, including the bill id just
            // settled, and are then passed to the service under incomeamount.
            Map<String, BigDecimal> incomeAmountMap = queryIncomeDraft(params);
            params.put("incomeamount", incomeAmountMap);
            String billno = (String) this.getModel().getValue("billno");
            params.put("billno", billno);
            // Same cache removal as in preRunDraft, for the same callbackinfo reason.
            IAppCache cache = AppCache.get("tcvat");
            cache.remove(billno);
            logger.info("进项转出比例分摊参数" + params);
            try {
                // Any exception raised by the service call, the field writes or the deletion of
                // adjustments is logged and shown as a failed ledger reset. Fields already written
                // before the exception keep their new values.
                Map<String, BigDecimal> result = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("taxc",
                        "tcvat", "TransferOutProportionService", "getAmount", new Object[]{params});

                logger.info("进项转出比例分摊结算结果" + result);
                // 填充数据到字段
                BigDecimal unablededucttax = result.get("unablededucttax") != null ? result.get("unablededucttax") : BigDecimal.ZERO;
                BigDecimal totalsales = result.get("totalsales") != null ? result.get("totalsales") : BigDecimal.ZERO;
                BigDecimal projectsales = result.get("projectsales") != null ? result.get("projectsales") : BigDecimal.ZERO;

                // Unlike preRunDraft, recalc writes the rule amounts without merging adjust
                // records, then discards all adjustments.
                this.getModel().setValue("unablededucttax", unablededucttax);
                this.getModel().setValue("totalsales", totalsales);
                this.getModel().setValue("projectsales", projectsales);
                // 重新取数时清空编辑记录
                clearAdjustRecords();
                this.getView().showSuccessNotification(ResManager.loadKDString("重置台账成功。", "TransferOutProportionFormPlugin_9", "taxc-til", new Object[0]));
            } catch (Exception ex) {
                logger.error("进项转出比例分摊异常", ex);
                this.getView().showErrorNotification(ResManager.loadKDString("重置台账失败。", "TransferOutProportionFormPlugin_10", "taxc-til", new Object[0]));
            }
        } else if ("submit".equals(itemKey)) {
            // 提交成功后保存编辑记录
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            if (opResult != null && opResult.isSuccess()) {
                saveAdjustRecordsFromCache();
            }
        }

    }

    /**
     * 获取所有金额调整记录的缓存key列表
     */
    private List<String> getAdjustRecordCacheKeys() {
        // Holds one key per button, in button order. Both clearing and saving walk this list, so a
        // new button needs its key added here.
        return Arrays.asList(
                "adjustRecords_" + BTN_VIEW_AND_MODIFY,
                "adjustRecords_" + BTN_VIEW_AND_MODIFY_1,
                "adjustRecords_" + BTN_VIEW_AND_MODIFY_2);
    }

    /**
     * 清空所有金额调整记录：删除pagecache缓存和数据库记录
     */
    private void clearAdjustRecords() {
        // 删除pagecache缓存
        for (String key : getAdjustRecordCacheKeys()) {
            // Cache entries are removed first, then the stored rows for the bill, so a later merge
            // for any field adds nothing to the rule amount.
            this.getPageCache().remove(key);
        }
        // 删除数据库记录
        String billId = this.getModel().getDataEntity().getPkValue().toString();
        // Stored adjustments are keyed by draftid, which is the bill's primary key. Both callers
        // replace a 0 id with a real one first, so the parse sees that id.
        QFilter billIdFilter = new QFilter("draftid", "=", Long.parseLong(billId));
        DeleteServiceHelper.delete("til_draft_fetch_edit_list", new QFilter[]{billIdFilter});
    }

    /**
     * 从pagecache读取所有金额调整记录并保存到数据库，同时删除pagecache缓存
     */
    private void saveAdjustRecordsFromCache() {
        // 从pagecache读取所有调整记录并转换为DTO
        List<AdjustRecordDTO> allRecords = new ArrayList<>();
        for (String key : getAdjustRecordCacheKeys()) {
            String json = this.getPageCache().get(key);
            if (StringUtils.isNotBlank(json)) {
                // Records from all three buttons go into one list and one save call; a blank entry
                // or a null parse result adds nothing.
                List<AdjustRecordDTO> records = JsonUtil.fromJsonList(json, AdjustRecordDTO.class);
                if (records != null) {
                    allRecords.addAll(records);
                }
            }
        }
        // 转换为DynamicObject并保存到数据库
        if (!allRecords.isEmpty()) {
            DynamicObject[] dynamicObjects = TilDraftDrillService.convertToDynamicObjects(allRecords);
            SaveServiceHelper.save(dynamicObjects);
        }
        // 保存到数据库后删除pagecache缓存
        for (String key : getAdjustRecordCacheKeys()) {
            this.getPageCache().remove(key);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String itemKey = source.getOperateKey();
        // An org that fails the main-data check cancels the save, but the callbackinfo copy below
        // still runs in the same pass.
        if ("save".equals(itemKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TransferOutProportionFormPlugin_1", "taxc-til", new Object[0]));
                args.setCancel(true);
            }
            // 将回写信息存到callbackinfo
            String billno = (String) this.getModel().getValue("billno");
            IAppCache cache = AppCache.get("tcvat");
            // Whatever list the tcvat app cache holds under the bill number is serialized into
            // callbackinfo; when none is held, the field keeps its previous value.
            List<Map<String, Object>> list = cache.get(billno, List.class);
            if (list != null) {
                String callbackinfo = SerializationUtils.toJsonString(list);
                this.getModel().setValue("callbackinfo", callbackinfo);
            }

        }

    }

    /**
     * Fetches the rule amounts for the current org, transfer-out type and month, adds the
     * adjustments, and writes the three fields. It returns silently when no transfer-out type is
     * set and with a notification when no org is set. With isNewCreate true, it deletes all
     * adjustments after writing; that is the case for new bills and for org, type, date and
     * manual-flag changes, while reset passes false.
     */
    private void preRunDraft(Boolean isNewCreate) {
        Map<String, Object> params = new HashMap<>();
        DynamicObject transferouttype = (DynamicObject) getModel().getValue("transferouttype");
        if (null == transferouttype) {
            return;
        }
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Date date = (Date) getModel().getValue("transferoutdate");
        String firstDateOfMonthStr = DateUtils.getFirstDateOfMonthStr(date, "yyyy-MM-dd");
        String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date, "yyyy-MM-dd");
        if (null == org) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织", "TransferOutProportionFormPlugin_0", "taxc-til", new Object[0]));
            return;
        }
        // The account org list is looked up with the stored transfer-out date, which
        // afterCreateNewData and propertyChanged set to the first of the month.
        List<Long> accountOrgIdList = this.getAccountOrgIdList(org.getLong("id"), date);
        params.put("ybnsrOrgRelation", accountOrgIdList);
        params.put("org", org.getString("id"));
        params.put("startDate", firstDateOfMonthStr);
        params.put("endDate", lastDateOfMonthStr);
        params.put("taxperiod", DateUtils.formatMonth(date));
        params.put("requestcontext", RequestContext.getOrCreate());
        params.put("taxpayertype", "zzsybnsr");
        params.put("rulePurpose", "nssb");
        params.put("transferouttype", transferouttype.getString("number"));

        String billId = this.getModel().getDataEntity().getPkValue().toString();
        // An unsaved bill has primary key 0. A fresh id for til_proportion_bill is set on the
        // model, so the service call, the adjustment queries and the delete in clearAdjustRecords
        // all use the same id.
        if ("0".equals(billId)) {
            long newBillId = DBUtils.getLongId("til_proportion_bill");
            this.getModel().setValue("id", newBillId);
            billId = newBillId + "";
        }
        params.put("billId", billId);

        Map<String, BigDecimal> incomeAmountMap = queryIncomeDraft(params);
        params.put("incomeamount", incomeAmountMap);
        String billno = (String) this.getModel().getValue("billno");
        params.put("billno", billno);
        IAppCache cache = AppCache.get("tcvat");
        // Clearing the entry under this bill number before the call means a later save copies into
        // callbackinfo only what was stored after this run began.
        cache.remove(billno);
        logger.info("进项转出比例分摊参数" + params);
        try {
            Map<String, BigDecimal> result = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("taxc",
                    "tcvat", "TransferOutProportionService", "getAmount", new Object[]{params});
            logger.info("进项转出比例分摊结算结果" + result);
            // 填充数据到字段
            BigDecimal unablededucttax = result.get("unablededucttax") != null ? result.get("unablededucttax") : BigDecimal.ZERO;
            BigDecimal totalsales = result.get("totalsales") != null ? result.get("totalsales") : BigDecimal.ZERO;
            BigDecimal projectsales = result.get("projectsales") != null ? result.get("projectsales") : BigDecimal.ZERO;
            // 合并金额调整记录
            unablededucttax = mergeAdjustRecordsAndGetTotal(BTN_VIEW_AND_MODIFY, unablededucttax);
            totalsales = mergeAdjustRecordsAndGetTotal(BTN_VIEW_AND_MODIFY_1, totalsales);
            projectsales = mergeAdjustRecordsAndGetTotal(BTN_VIEW_AND_MODIFY_2, projectsales);
            this.getModel().setValue("unablededucttax", unablededucttax);
            this.getModel().setValue("totalsales", totalsales);
            this.getModel().setValue("projectsales", projectsales);
            // The deletion happens after the merged sums are written, so the fields show totals
            // that include the old adjustments while the next merge starts from the rule amount
            // alone.
            if (isNewCreate) {
                clearAdjustRecords();
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "TransferOutProportionFormPlugin_2", "taxc-til", new Object[0]));
        } catch (Exception ex) {
            logger.error("进项转出比例分摊异常", ex);
            this.getView().showErrorNotification(ResManager.loadKDString("重新取数失败。", "TransferOutProportionFormPlugin_11", "taxc-til", new Object[0]));
        }
    }

    /**
     * 提算后合并调整记录
     * <p>
     * 合并数据库与缓存中的调整记录，按调整类型分组，每组取创建时间最新的记录，
     * 累加其调整金额，再加上规则提算的原始金额
     * </p>
     *
     * @param buttonKey  按钮key（BTN_VIEW_AND_MODIFY等）
     * @param ruleAmount 规则提算的原始金额
     * @return 合并后的栏次总金额
     */
    private BigDecimal mergeAdjustRecordsAndGetTotal(String buttonKey, BigDecimal ruleAmount) {
        String cacheKey = "adjustRecords_" + buttonKey;
        FieldInfo fieldInfo = getFieldInfoByButton(buttonKey);
        String rowcode = fieldInfo.fieldKey;

        // 读取DB + 缓存中的调整记录
        String billId = this.getModel().getDataEntity().getPkValue().toString();
        List<AdjustRecordDTO> dbRecords = new ArrayList<>(12);
        // Only stored rows for this bill and this button's row code, with "1" as the last
        // argument, are read.
        DynamicObjectCollection dbCollection = TilDraftDrillService.queryAdjustRecord(Long.parseLong(billId), rowcode, "1");
        if (dbCollection != null && !dbCollection.isEmpty()) {
            dbRecords = TilDraftDrillService.convertToAdjustRecordDTOList(dbCollection);
        }

        List<AdjustRecordDTO> cacheRecords = new ArrayList<>();
        String json = this.getPageCache().get(cacheKey);
        if (StringUtils.isNotBlank(json)) {
            List<AdjustRecordDTO> parsed = JsonUtil.fromJsonList(json, AdjustRecordDTO.class);
            if (parsed != null) {
                cacheRecords = parsed;
            }
        }

        // 按调整类型分组
        Map<String, List<AdjustRecordDTO>> mergedByType = new LinkedHashMap<>();
        // Stored rows are added before cached ones, so a type's list can hold both; the sort below
        // decides which record counts, not insertion order.
        for (AdjustRecordDTO record : dbRecords) {
            mergedByType.computeIfAbsent(record.getAdjustType(), k -> new ArrayList<>()).add(record);
        }
        for (AdjustRecordDTO record : cacheRecords) {
            mergedByType.computeIfAbsent(record.getAdjustType(), k -> new ArrayList<>()).add(record);
        }

        BigDecimal totalAmount = BigDecimal.ZERO;

        for (Map.Entry<String, List<AdjustRecordDTO>> entry : mergedByType.entrySet()) {
            List<AdjustRecordDTO> group = entry.getValue();
            // 组内按创建时间降序（最新的在前），取首条记录
            group.sort(Comparator.comparing(AdjustRecordDTO::getCreateTime,
                    Comparator.nullsLast(Comparator.reverseOrder())));
            AdjustRecordDTO first = group.get(0);

            // 累加金额：仅调整记录（OriginAmount非空），规则基准值不单独累加
            if (first.getOriginAmount() != null) {
                totalAmount = totalAmount.add(first.getTzszh());
            }
        }

        // 合并上规则提算的原始金额
        totalAmount = totalAmount.add(ruleAmount);

        return totalAmount;
    }


    /**
     * Returns an empty map when no apportionment rule matches the transfer-out type, or when
     * neither draft flag on the rule is set. Otherwise it delegates to the summary lookup chosen
     * by isZjg.
     */
    private Map<String, BigDecimal> queryIncomeDraft(Map<String, Object> params) {
        Map<String, BigDecimal> resultMap = new HashMap<>(8);
        DynamicObject resultRule = queryApportionRule(params);
        if (null == resultRule) {
            return resultMap;
        }
        boolean taxAmountFromIncomeDraft = resultRule.getBoolean("isfromdraft1");
        // Here the rule's wfhfzclx equals the transfer-out type number: when it is "1" the
        // isfromdraft12 flag is read, otherwise isfromdraft11.
        boolean projectSalesFromIncomeDraft = resultRule.getBoolean("1".equals(resultRule.getString("wfhfzclx")) ? "isfromdraft12" : "isfromdraft11");
        if (taxAmountFromIncomeDraft || projectSalesFromIncomeDraft) {
            if (isZjg()) {
                resultMap = queryOrRunForZjgIncomeAmount(params, resultMap);
            } else {
                resultMap = queryOrRunForYbnsrIncomeAmount(params, resultMap);
            }
        }
        return resultMap;
    }

    /**
     * Sums tcvat_hz_account_summary rows for the org whose startdate equals the transfer-out date,
     * which is normalized to the first of its month. When no row exists, it falls back to
     * YbhzIncomeEngineService.
     */
    private Map<String, BigDecimal> queryOrRunForZjgIncomeAmount(Map<String, Object> params, Map<String, BigDecimal> resultMap) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Date date = (Date) this.getModel().getValue(TRANSFER_OUT_DATE);
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter taxPeriodFilter = new QFilter("startdate", "=", date);
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load("tcvat_hz_account_summary",
                "description,taxamount,accountingamount,invoiceamount,businessamount,taxmethodtype,taxrate,taxperiod,serialno,jzjt,businesstype,taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,taxmethod,org,ruleid,invoicetaxamount,nonetaxamount,specialinvoiceamount,otherinvoiceamount,othertaxamount,totaltaxamount,pricetaxamount,specialtaxamount,deadline,initaccountingamount,id",
                new QFilter[]{orgFilter, taxPeriodFilter});
        if (genericObjects.length > 0) {
            BigDecimal taxAmount = BigDecimal.ZERO;
            BigDecimal jyzsTaxAmount = BigDecimal.ZERO;
            BigDecimal msTaxAmount = BigDecimal.ZERO;
            BigDecimal ckmsAmount = BigDecimal.ZERO;
            // Example: rows with taxamount 100 and taxmethodtype "4", 50 and "3", 20 and "19", and
            // 10 with any other code give taxamount 180, jyzstaxamount 100, mstaxamount 50 and
            // ckmsamount 20.
            for (DynamicObject object : genericObjects) {
                taxAmount = taxAmount.add(object.getBigDecimal("taxamount"));
                if (TAX_METHOD_JYZS.contains(object.getString("taxmethodtype"))) {
                    jyzsTaxAmount = jyzsTaxAmount.add(object.getBigDecimal("taxamount"));
                }
                if ("3".equals(object.getString("taxmethodtype"))) {
                    msTaxAmount = msTaxAmount.add(object.getBigDecimal("taxamount"));
                }
                if ("19".equals(object.getString("taxmethodtype"))) {
                    ckmsAmount = ckmsAmount.add(object.getBigDecimal("taxamount"));
                }
            }
            resultMap.put("taxamount", taxAmount);
            resultMap.put("jyzstaxamount", jyzsTaxAmount);
            resultMap.put("mstaxamount", msTaxAmount);
            resultMap.put("ckmsamount", ckmsAmount);
        } else {
            // With no summary rows, the engine's returned map replaces the empty one passed in, so
            // the keys present then depend on that service.
            resultMap = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("taxc", "tcvat",
                    "YbhzIncomeEngineService", "execute", new Object[]{params});
        }
        return resultMap;
    }

    /**
     * True only when the first zzs org-group row valid on the transfer-out date has
     * orgrow.declaration "2"; a failed or empty result gives false.
     */
    private boolean isZjg() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Date date = (Date) this.getModel().getValue(TRANSFER_OUT_DATE);
        TaxResult<DynamicObjectCollection> orgGroupResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByOrgIdAndTaxTypeWithValidDate(org.getLong("id"), "zzs", date, date);
        if (orgGroupResult.isSuccess() && !CollectionUtils.isEmpty(orgGroupResult.getData())) {
            DynamicObject groupOrg = orgGroupResult.getData().get(0);
            return "2".equals(groupOrg.getString("orgrow.declaration"));
        }
        return false;
    }

    /**
     * Scans the sharing and org-level APPORTION rules for ybnsr and nssb in returned order. It
     * returns the first rule whose wfhfzclx equals the transfer-out type number, or null when none
     * does.
     */
    private DynamicObject queryApportionRule(Map<String, Object> params) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        String transferouttype = (String) params.get("transferouttype");
        List<DynamicObject> apportionRuleList = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(org.getLong("id"), RuleTypeEnum.APPORTION,
                "ybnsr", "nssb").get(RuleTypeEnum.APPORTION);
        DynamicObject resultRule = null;
        for (DynamicObject rule : apportionRuleList) {
            String ruleTransferOutType = rule.getString("wfhfzclx");
            if (ruleTransferOutType.equals(transferouttype)) {
                resultRule = rule;
                break;
            }
        }
        return resultRule;
    }

    /**
     * Applies the same summing as queryOrRunForZjgIncomeAmount to tcvat_account_summary, but
     * filters on taxperiod and falls back to IncomeEngineService.
     */
    private Map<String, BigDecimal> queryOrRunForYbnsrIncomeAmount(Map<String, Object> params, Map<String, BigDecimal> resultMap) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Date date = (Date) this.getModel().getValue(TRANSFER_OUT_DATE);
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        // Formatting the month's last day as yyyy-MM gives only the year-month, so rows match on
        // that string.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "=", DateUtils.getLastDateOfMonthStr(date, "yyyy-MM"));
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load("tcvat_account_summary",
                "description,taxamount,accountingamount,invoiceamount,businessamount,taxmethodtype,taxrate,taxperiod,serialno,jzjt,businesstype,taxreductioncode,taxreductionname,taxreductiontype,taxreductionid,taxmethod,org,ruleid,invoicetaxamount,nonetaxamount,specialinvoiceamount,otherinvoiceamount,othertaxamount,totaltaxamount,pricetaxamount,specialtaxamount,deadline,initaccountingamount,id",
                new QFilter[]{orgFilter, taxPeriodFilter});
        if (genericObjects.length > 0) {
            BigDecimal taxAmount = BigDecimal.ZERO;
            BigDecimal jyzsTaxAmount = BigDecimal.ZERO;
            BigDecimal msTaxAmount = BigDecimal.ZERO;
            BigDecimal ckmsAmount = BigDecimal.ZERO;
            for (DynamicObject object : genericObjects) {
                taxAmount = taxAmount.add(object.getBigDecimal("taxamount"));
                if (TAX_METHOD_JYZS.contains(object.getString("taxmethodtype"))) {
                    jyzsTaxAmount = jyzsTaxAmount.add(object.getBigDecimal("taxamount"));
                }
                if ("3".equals(object.getString("taxmethodtype"))) {
                    msTaxAmount = msTaxAmount.add(object.getBigDecimal("taxamount"));
                }
                if ("19".equals(object.getString("taxmethodtype"))) {
                    ckmsAmount = ckmsAmount.add(object.getBigDecimal("taxamount"));
                }
            }
            resultMap.put("taxamount", taxAmount);
            resultMap.put("jyzstaxamount", jyzsTaxAmount);
            resultMap.put("mstaxamount", msTaxAmount);
            resultMap.put("ckmsamount", ckmsAmount);
        } else {
            resultMap = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("taxc", "tcvat",
                    "IncomeEngineService", "execute", new Object[]{params});
        }
        return resultMap;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();

        // 校验当前税务组织是否开通申报增值税的许可
        if (name.equals("org")) {
            DynamicObject orgDyn = (DynamicObject) this.getModel().getValue(ORG);
            if (orgDyn == null) return;

            Long orgId = orgDyn.getLong("id");
            TaxResult<Boolean> licenseResult = TaxcLicenseCheckDataServiceHelper.check(orgId, "tcvat");

            // A null license result ends handling for this change, so no draft run follows.
            if (licenseResult.getData() == null) {
                return;
            }

            // True means the org fails the tcvat license check: the message is shown, org is
            // cleared, and no draft runs for this change.
            if (licenseResult.getData()) {
                this.getView().showErrorNotification(licenseResult.getMessage());
                this.getModel().setValue("org", null);
                return;
            }
        }

        if (null == newValue) {
            return;
        }
        // Turning manual registration off reruns the draft; turning it on leaves the fields as
        // they are.
        if (name.equals("manualregiste") && !(boolean) newValue) {
            preRunDraft(true);
            return;
        }
        // Org and type changes refetch only for non-manual bills; manualregiste is read from the
        // model, not from this change.
        if (name.equals("org") || name.equals("transferouttype")) {
            Boolean manualregiste = (Boolean) this.getModel().getValue("manualregiste");
            if (manualregiste) {
                return;
            }
            preRunDraft(true);
        }

        if (name.equals("transferoutdate")) {
            Boolean manualregiste = (Boolean) this.getModel().getValue("manualregiste");
            if (manualregiste) {
                return;
            }
            // A date on the 15th is reset to the 1st, which gives a dayDiff of 14, so this pass
            // skips the draft. Only a new value already on the 1st gives 0 and runs preRunDraft;
            // if the reset raises its own change event, that pass runs the draft once.
            if (name.equals(TRANSFER_OUT_DATE)) {
                this.getModel().setValue(TRANSFER_OUT_DATE, DateUtils.getFirstDateOfMonth((Date) newValue));
                Date transferOutDate = (Date) this.getModel().getValue(TRANSFER_OUT_DATE);
                long dayDiff = DateUtils.getDayDiff((Date) newValue, transferOutDate);
                if (0 == dayDiff) {
                    preRunDraft(true);
                }
            }
        }
    }

    /**
     * 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if ("saveCallBack".equals(actionId)) {
            // The dialog returns its custom parameters; an empty or null map leaves the cache and
            // fields unchanged.
            Map<String, Object> customParams = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(customParams)) {
                return;
            }
            String sourceButton = customParams.getOrDefault("sourceButton", "").toString();
            String adjustStr = customParams.getOrDefault("adjustRecords_" + sourceButton, "").toString();
            // The string is stored even when empty. With no sourceButton, the key is just
            // adjustRecords_, which the save, clear and merge steps never read.
            this.getPageCache().put("adjustRecords_" + sourceButton, adjustStr);

            String fieldName = customParams.getOrDefault("fieldName", "").toString();
            String adjustsumamout = customParams.getOrDefault("adjustsumamout", "0").toString();
            // The field takes the dialog's adjustsumamout, or "0" when absent, replacing whatever
            // amount the last draft run wrote.
            this.getView().getModel().setValue(fieldName, adjustsumamout);
        }
    }

}
