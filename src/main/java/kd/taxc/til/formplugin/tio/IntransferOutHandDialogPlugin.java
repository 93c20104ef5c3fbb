/*
 * Drives a dialog that registers a manual transfer-out bill of type til_in_transfer_out_bill. When
 * the dialog opens it picks a default tax organization from the current organization and the
 * user's permitted tax organizations. It restricts the F7 lookups for org, checkorg and
 * typebasedata by permission or by transfer date. On OK it validates the organization and the tax
 * period, builds and saves the bill with its entry rows, runs the voucher write step, refreshes
 * the parent list and closes.
 */
package kd.taxc.til.formplugin.tio;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;
import kd.taxc.til.formplugin.utils.SbbQueryUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Serves as both the form plugin and the F7 listener, so one beforeF7Select handles all three
 * basedata fields and tells them apart by property name.
 */
public class IntransferOutHandDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
    private static final Log LOGGER = LogFactory.getLog(IntransferOutHandDialogPlugin.class);
    
    private static final String BTN_OK = "btnok";
    
    @Override
    public void initialize() {
        super.initialize();
        
    }
    
    @Override
    public void registerListener(EventObject e) {
        // Only fields registered here reach beforeF7Select, so a new filtered basedata field must
        // also be added to this method.
        this.addClickListeners(BTN_OK);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit checkorg = this.getControl("checkorg");
        checkorg.addBeforeF7SelectListener(this);
        BasedataEdit typebasedata = this.getControl("typebasedata");
        typebasedata.addBeforeF7SelectListener(this);
    }
    
    
    
    
    @Override
    public void afterCreateNewData(EventObject e) {
        long userId = RequestContext.get().getCurrUserId();
        long bizUnitOrgId = RequestContext.get().getOrgId();
        String appid = this.getView().getFormShowParameter().getAppId();
        // 取用户有权限的 税务组织集合
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId, appid,"til_in_transfer_out_bill", "2+/L8/818OJN");
        // The permitted list may be null or empty, and the checks below treat both the same.
        List<Long> hasPermOrgIds = taxResult.getData();
        // 如果当前组织是税务组织
        if (this.isTaxOrg(bizUnitOrgId)) {
            // The current organization becomes the default only if it is itself a permitted tax
            // organization.
            if (CollectionUtils.isNotEmpty(hasPermOrgIds) && hasPermOrgIds.contains(bizUnitOrgId)) {
                this.getModel().setValue("org", bizUnitOrgId);
            } else {
                // 根据业务单元ID取税务组织集合
                TaxResult<List<Long>> taxcOrgIdsRs = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(bizUnitOrgId);
                List<Long> taxOrgIds = taxcOrgIdsRs.getData();
                // 取交集，只保留有权限的税务组织
                if (CollectionUtils.isNotEmpty(hasPermOrgIds)) {
                    // retainAll changes the returned list in place. When the permitted list is
                    // empty the intersection is skipped, so every tax organization linked to the
                    // business unit stays a candidate.
                    taxOrgIds.retainAll(hasPermOrgIds);
                }
                if (CollectionUtils.isNotEmpty(taxOrgIds)) {
                    // Of several candidates the first one in the returned order is taken.
                    this.getModel().setValue("org", taxOrgIds.get(0));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "IntransferOutHandDialogPlugin_0",
                            "taxc-til", new Object[0]));
                }
            }
        } else {
            // 不是税务组织，判断当前组织是否是核算组织
            if (this.isAccountOrg(bizUnitOrgId)) {
                // 根据业务单元ID取税务组织集合
                TaxResult<List<Long>> taxcOrgIdsRs = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(bizUnitOrgId);
                List<Long> taxOrgIds = taxcOrgIdsRs.getData();
                // 取交集，只保留有权限的税务组织
                if (CollectionUtils.isNotEmpty(hasPermOrgIds)) {
                    taxOrgIds.retainAll(hasPermOrgIds);
                }
                // An accounting organization with no linked permitted tax organization leaves org
                // null, and the check below reports it.
                this.getModel().setValue("org", CollectionUtils.isNotEmpty(taxOrgIds) ? taxOrgIds.get(0) : null);
            } else {
                // 既不是税务组织也不是核算组织，税务组织置空
                this.getModel().setValue("org", null);
            }
           
            // This check covers both the accounting-organization branch and the neither-kind
            // branch. The tax-organization branch reports its own error above.
            if (this.getModel().getValue("org") == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "IntransferOutHandDialogPlugin_0",
                        "taxc-til", new Object[0]));
            }
        }
    }
    
    /**
     * 根据业务组织id判断该业务组织是否是核算组织
     *
     * @param bizUnitOrgId 业务组织ID
     * @return 是核算组织返回true 不是核算组织返回false
     */
    private boolean isAccountOrg(long bizUnitOrgId) {
        // True only when a bos_org row has this id and fisaccounting set to true.
        return QueryServiceHelper.exists("bos_org",
                new QFilter[]{new QFilter("id", "=", bizUnitOrgId), 
                        new QFilter("fisaccounting", "=", true)});
    }
    
    /**
     * 根据业务组织id判断该业务组织是否是税务组织
     *
     * @param bizUnitOrgId 业务组织ID
     * @return true:是，false:否
     */
    private boolean isTaxOrg(long bizUnitOrgId) {
        // Reads the Boolean payload of the service result directly.
        return TaxcMainDataServiceHelper.isTaxcMainByOrgId(bizUnitOrgId).getData();
    }
    
    /**
     * 根据组织id寻找组织间关系下的组织
     *
     * @param bizUnitOrgId 业务组织id
     * @return 关系下的第一个目标组织id，没有时返回null
     */
    private Long findByOrgRelation(long bizUnitOrgId) {
        QFilter typeRelationFilters[] = new QFilter[1];
        typeRelationFilters[0] = new QFilter("number", "=", "orgunit2tax");
        DynamicObject relationtype = QueryServiceHelper.queryOne("bos_org_typerelation", "id,number", typeRelationFilters);
        QFilter orgRelationFilters[] = new QFilter[1];
        orgRelationFilters[0] = new QFilter("typerelation", "=", relationtype.getLong("id"))
        	.and("fromorg", "=", bizUnitOrgId);
        DynamicObjectCollection toorgs = QueryServiceHelper.query("bos_org_orgrelation", "toorg", orgRelationFilters);
        return CollectionUtils.isEmpty(toorgs) ? null
                : Long.valueOf(toorgs.get(0).getLong("toorg"));
    }
    
    /**
     * 获取用户默认组织
     *
     * @return 返回组织Id
     */
    private Long getDefaultOrgId() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView().getParentView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgId = OrgCheckUtil.setDefaultOrg(null, RequestContext.get().getOrgId(), col);
        return orgId != null ? orgId : 0L;
    }
    
    @Override
    public void click(EventObject evt) {
        
        Control control = (Control) evt.getSource();
        // Checks run in a fixed order and each one returns early: org present, org still a valid
        // tax organization, then no declaration for the chosen period. Nothing is saved until all
        // of them pass.
        if(BTN_OK.equals(control.getKey())) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if(org == null ) {
                this.getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空。", "IntransferOutHandDialogPlugin_1",
                        "taxc-til", new Object[0]));
                return;
            }
            
            // The org chosen at open time is checked again here because the user may have picked a
            // different one through F7.
            if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()){
                //错误提示当前税务组织未审核或不可用，无法执行当前操作。
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "IntransferOutHandDialogPlugin_2",
                        "taxc-til", new Object[0]));
                return;
            }
            
            
            Long orgid = org.getLong("id");
            Date transferdate = (Date)this.getModel().getValue("transferdate");
            // A declaration record already existing for the organization and transfer date blocks
            // registration. The message names the year and month taken from that date.
            boolean existsSbb = SbbQueryUtils.existsSbb(orgid, transferdate);
            if(existsSbb) {
                int yearOfDate = DateUtils.getYearOfDate(transferdate);
                int monthOfDate = DateUtils.getMonthOfDate(transferdate);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前选中的“转出所属税期%1$s年%2$s月”已存在申报记录，请重新选择。", "IntransferOutHandDialogPlugin_3", "taxc-til", new Object[0]),yearOfDate,monthOfDate));
                return;
            }
            // The save comes before the parent refresh so the refreshed list "billlistap" already
            // contains the new bill.
            this.submitClick(orgid);
            IFormView parentView = this.getView().getParentView();
            BillList billList = parentView.getControl("billlistap");
            billList.refresh();
            // The dialog closes only after a successful save, and every validation failure keeps
            // it open.
            this.getView().close();
        }
        
    }

    private void submitClick(Long orgid) {
        // Builds the bill directly from the dialog's fields instead of opening the bill form. The
        // status "C" and data source "2" are fixed for every bill made here.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("til_in_transfer_out_bill")); 
        bill.set("org", this.getModel().getValue("org"));
        // org is set before the number is requested, so the bill given to the code rule already
        // carries its organization.
        bill.set("billno", this.getNumber(bill));
        BigDecimal signamount = (BigDecimal)this.getModel().getValue("signtaxamount");
        bill.set("signamount", this.getModel().getValue("signtaxamount"));
        String signtype = (String)this.getModel().getValue("signtype");
        bill.set("signtype", signtype);
        bill.set("projecttype", this.getProjecttype());
        // The allocation state follows the sign type: "1" gives "1", and any other sign type gives
        // "2".
        bill.set("allocatestate", signtype.equals("1") ? "1" : "2");
        // The transfer date is stored as the first day of its month, so any day picked in a month
        // saves as day 1 of that month.
        bill.set("transferdate", DateUtils.getFirstDateOfMonth((Date)this.getModel().getValue("transferdate")));
        bill.set("datasource", "2");
        bill.set("billstatus", "C");
        bill.set("mark", this.getModel().getValue("mark"));
        bill.set("invoicecode", "");
        bill.set("invoiceno", "");
        bill.set("modifier", RequestContext.get().getUserId());
        bill.set("modifytime", new Date());
        bill.set("invoicesigntype", InvoiceSignTypeEnum.manualsign.getType());
        bill.set("checkorg", this.getModel().getValue("checkorg"));
        DynamicObjectCollection subTable = bill.getDynamicObjectCollection("entryentity");
        createSubTable(signamount, signtype, this.getProjecttype(),subTable);
        // Saves one bill and reads its generated id from the first returned object.
        Object[] save = SaveServiceHelper.save(new DynamicObject[] {bill});
        DynamicObject obj = (DynamicObject)save[0];
        // Runs the voucher write for the "audit" operation on the saved id. Its result is only
        // logged and does not stop the success message.
        Boolean dapResult = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("til_in_transfer_out_bill", "audit",
                Collections.singletonList(obj.getLong("id")), DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        LOGGER.info("til id : {},dapResult:{}",obj.getLong("id"),dapResult);
        // The message is shown on the parent view because this dialog is closed right after.
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("登记成功", "IntransferOutHandDialogPlugin_4", "taxc-til", new Object[0]));
    }

    private String getProjecttype() {
        String signtype = (String)this.getModel().getValue("signtype");
        // Sign type "1" forces project type "1" and ignores the form's project type field.
        return "1".equals(signtype) ? "1" : (String)this.getModel().getValue("projecttype");
    }

    private String getNumber(DynamicObject bill) {
        ICodeRuleService codeRuleService = (ICodeRuleService)ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber("til_in_transfer_out_bill", bill, null);
    }

    private void createSubTable(BigDecimal signamount, String signtype, String projecttype,DynamicObjectCollection subTable) {
        // The signed amount is carried into the rows only for sign type "1", and every other sign
        // type writes zero amounts.
        BigDecimal amount = signtype.equals("1") ? signamount : BigDecimal.ZERO;
        // Project type "4" gets two rows with seq 1 and 2 and no type basedata. For example, sign
        // type "2" with project type "4" yields two rows, each with amount 0.
        if("4".equals(projecttype)) {
            createRow(subTable,0L,amount,1);
            createRow(subTable,0L,amount,2);
        }else if("3".equals(projecttype) || "2".equals(projecttype)) {
            createRow(subTable,0L,amount,1);
        }else {
            // Any other project type, including "1" forced by sign type "1", uses the selected
            // typebasedata. The id is 0 when none is selected.
            Long typeBaseDataId = Optional.ofNullable((DynamicObject)this.getModel().getValue("typebasedata")).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            createRow(subTable,typeBaseDataId,amount,1);
        }        
    }
    
    /**
     * Adds one entry row with the given type basedata id, amount and seq. Callers pass seq
     * explicitly instead of relying on row order.
     */
    private void createRow(DynamicObjectCollection subTable, Long typeBaseDataId, BigDecimal amount,int seq) {
        DynamicObject row = subTable.addNew();
        row.set("typebasedata", typeBaseDataId);
        row.set("amount", amount);
        row.set("seq", seq);
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        long userId = RequestContext.get().getCurrUserId();
        String appid = this.getView().getFormShowParameter().getAppId();
        // The F7 list parameter is changed in place before the lookup opens, so the filters set
        // below shape what the user can pick.
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        // Checked once for every F7. If it reports permission over all organizations, the org and
        // checkorg lookups stay unfiltered.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(appid,
                "til_in_transfer_out_bill", "2+/L8/818OJN");
        if(beforeF7SelectEvent.getProperty().getName().equals("org")) {
        	// 取用户有权限的税务组织集合
        	HasPermOrgResult taxRs = PermissionServiceHelper.getAllPermOrgs(userId, "40", appid, "til_in_transfer_out_bill", "2+/L8/818OJN");
        	List<Long> taxOrgs = taxRs.getHasPermOrgs();
            // The offered tax organizations are the permitted ones plus those linked to the
            // permitted accounting organizations, following the comments above each query.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
            	HasPermOrgResult accountingRs = PermissionServiceHelper.getAllPermOrgs(userId, "10", appid, "til_in_transfer_out_bill", "2+/L8/818OJN");
				List<Long> accOrgs = accountingRs.getHasPermOrgs();
                TaxResult<List<Long>> taxcOrgIds = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgIds(accOrgs);
                taxOrgs.addAll(taxcOrgIds.getData());
                if (EmptyCheckUtils.isNotEmpty(taxOrgs)) {
                	listFilterParameter.setFilter(new QFilter("id", "in", taxOrgs));
				}else {
					// An empty permission set becomes a filter on id 0 rather than no filter, so
					// the lookup is not left open to every organization.
					listFilterParameter.setFilter(new QFilter("id", "=", 0));
				}
			}
        }else if(beforeF7SelectEvent.getProperty().getName().equals("checkorg")){
        	// 取用户有权限的核算组织集合
        	HasPermOrgResult accountingRs = PermissionServiceHelper.getAllPermOrgs(userId, "10", appid, "til_in_transfer_out_bill", "2+/L8/818OJN");
			List<Long> accOrgs = accountingRs.getHasPermOrgs();
            // This mirrors the org branch in reverse. It offers permitted accounting organizations
            // plus those linked to the permitted tax organizations.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                HasPermOrgResult taxRs = PermissionServiceHelper.getAllPermOrgs(userId, "40", appid, "til_in_transfer_out_bill", "2+/L8/818OJN");
                List<Long> taxOrgs = taxRs.getHasPermOrgs();
                TaxResult<List<Long>> accOrgIds = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgIds(taxOrgs);
                accOrgs.addAll(accOrgIds.getData());
                if (EmptyCheckUtils.isNotEmpty(accOrgs)) {
                	// setFilter replaces the list's filter, whereas the typebasedata branch
                	// appends to the existing QFilters.
                	listFilterParameter.setFilter(new QFilter("id", "in", accOrgs));
				}else {
					listFilterParameter.setFilter(new QFilter("id", "=", 0));
				}
            }
        }else if(beforeF7SelectEvent.getProperty().getName().equals("typebasedata")){
            Date transferdate = (Date)this.getModel().getValue("transferdate");
            // A transfer date is required here because the date window below depends on it.
            // Without one the lookup is cancelled and a tip is shown instead.
            if(transferdate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据，请调整转出所属税期。", "IntransferOutHandDialogPlugin_5",
                        "taxc-til", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Keeps type basedata whose validity covers the transfer date: it starts on or before
            // the date and ends on or after it, or has no end date.
            QFilter filter = new QFilter("startdate", "<=", transferdate).and(new QFilter("enddate", ">=", transferdate).or(new QFilter("enddate", "is null", null)));
            listFilterParameter.getQFilters().add(filter);
        }
    }
    
}
