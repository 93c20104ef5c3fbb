/*
 * Drives a pop-up for one amount with two card rows: row 0 holds the rule adjustment on top of the
 * detail sum, and row 1 holds a manual adjustment. On creation, the subclass fills the right-side
 * list and returns the detail sum. Earlier adjustment records, from the database and from JSON in
 * the form's custom parameters, are cached in the page cache as old values, and the two cards are
 * built from them. Saving compares the card values with those cached old values, appends the
 * resulting records to that JSON and returns the parameters to the parent view. The cache must
 * therefore be filled before any save.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.helper.TaxcParamsConfigHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.business.proportion.TilDraftDrillService;
import kd.taxc.til.dto.AdjustRecordDTO;

/**
 * @Description 抽象编辑表单插件
 */
public abstract class AbstractEditPopFormPlugin extends AbstractFormPlugin implements EntryGridBindDataListener,
        HyperLinkClickListener {
    /**
     * Key of the card entry. Code throughout assumes index 0 is the rule adjustment row and index
     * 1 is the manual adjustment row, in the order setCardContent creates them.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    protected static final String DIFFERENCE_INVOICE = "differenceinvoice";
    private static final String CACHE_KEY_RULE_ADJUST = "ruleAdjustRecord";
    private static final String CACHE_KEY_MANUAL_ADJUST = "manualAdjustRecord";
    /**
     * Page cache flag set to "1" by propertyChanged; the save operation closes without building
     * records unless this flag is present.
     */
    private static final String CACHE_KEY_IS_CHANGED = "isChanged";

    /**
     * Field keys of the card rows and of the header sum fields, shared by the model reads and
     * writes here and passed to validTzsmMustInput.
     */
    public static String CARDCELLNAME = "cardcellname";
    public static String CARDITEMNAME = "carditemname";
    public static String CARDTAXORG = "cardtaxorg";
    public static String CARDORIGINAMOUNT = "cardoriginamount";
    public static String CARDADJUSTAMOUNT = "cardadjustamount";
    public static String CARDTOTALAMOUNT = "cardtotalamount";
    public static String CARDTZSM = "cardtzsm";
    public static String SUMAMOUNT = "sumamount";
    public static String ADJUSTSUMAMOUNT = "adjustsumamount";

    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener is added only when the form actually contains an "entryentity"
        // grid, so forms without the detail grid still load.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 右侧固定内容
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs first because the returned detail sum becomes the origin amount of the rule card;
        // setVisible runs last because it needs the card rows that setCardContent creates.
        BigDecimal detailAmountSum = queryRightList(customParams);
        // 左侧卡片内容
        setCardContent(customParams, detailAmountSum);
        // 是否显示调增或调减
        setVisible(customParams);
    }

    private void setVisible(Map<String, Object> customParams) {
        // A missing bill status counts as "A", the only status that leaves the card fields
        // editable.
        String operation = (String) customParams.getOrDefault("billstatus", "A");
        CardEntry entry = this.getControl(ENTRYENTITY_CARD);
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_CARD);
        // For any other status, every card row has its item, org, adjustment, total and
        // explanation fields disabled.
        if (!"A".equals(operation)) {
            for (int i = 0; i < rowCount; i++) {
                entry.setChildEnable(false, i, new String[]{CARDITEMNAME, CARDTAXORG, CARDADJUSTAMOUNT,
                        CARDTOTALAMOUNT, CARDTZSM});
            }
        }
        // Applied in every status: the manual row (index 1) shows no item, org, total or origin
        // amount, leaving only its name, adjustment and explanation visible.
        entry.setChildVisible(Boolean.FALSE, 1, new String[]{CARDITEMNAME, CARDTAXORG, CARDTOTALAMOUNT,
                CARDORIGINAMOUNT});
    }

    // 默认选中第一张卡片，并触发行选择变化以刷新右侧内容
    @Override
    public void afterBindData(EventObject e) {
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0), null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any property change marks the form as changed, including changes that only touch the
        // explanation.
        this.getPageCache().put(CACHE_KEY_IS_CHANGED, "1");
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so the row index refers to that single
        // changed cell.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // Adjustment and total stay linked as total = origin + adjustment. For example, with
        // origin 100, entering adjustment 20 sets the total to 120. Entering total 150 instead
        // sets the adjustment to 50. A change to "otheradjustamount" only refreshes the grand sum.
        if (CARDADJUSTAMOUNT.equals(name) || CARDTOTALAMOUNT.equals(name) || "otheradjustamount".equals(name)) {
            if (CARDADJUSTAMOUNT.equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue(CARDORIGINAMOUNT, rowIndex);
                this.getModel().setValue(CARDTOTALAMOUNT, adjustamount.add(amount), rowIndex);
            }
            if (CARDTOTALAMOUNT.equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue(CARDORIGINAMOUNT, rowIndex);
                this.getModel().setValue(CARDADJUSTAMOUNT, totalamount.subtract(amount), rowIndex);
            }
            // After the paired field is written, the header total is recomputed from all card
            // totals.
            refreshAdjustSumAmount();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Donothing operations are handled; other operation types pass through untouched.
        if (!(args.getSource() instanceof Donothing)) {
            return;
        }
        String operateKey = ((Donothing) args.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {
            // 如果未发生变化，则不执行保存的后续逻辑
            if (!"1".equals(this.getPageCache().get(CACHE_KEY_IS_CHANGED))) {
                // 关闭
                close();
                // Nothing was edited, so the dialog and its parent close without building records
                // or returning data.
                return;
            }
            // 校验调整说明
            if (!validTzsmMustInput(this, ENTRYENTITY_CARD, CARDTZSM, CARDTOTALAMOUNT, CARDORIGINAMOUNT)) {
                // Cancelling the operation keeps the dialog open so that the highlighted
                // explanations can be filled in.
                args.setCancel(true);
                return;
            }
            // 通过延迟客户端回调执行保存
            this.getView().addClientCallBack("saveCallBack", 1000);
        } else if ("cancel".equals(operateKey)) {
            // 关闭
            close();
        }
    }

    // 客户端回调
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The save itself happens here, one second after the save operation scheduled this
        // callback, and is followed by closing the parent and this view.
        if (StringUtil.equals(e.getName(), "saveCallBack")) {
            // 保存并返回
            doSaveOperate();
            // 关闭
            close();
        }
    }


    /**
     * Sums every card row. With detail sum 100, rule adjustment 20 and manual adjustment 5, the
     * totals are 120 and 5, so "adjustsumamout" becomes 125 and "adjustamount" becomes 25. Both
     * are stored as strings in the map that is returned to the parent.
     */
    public void doSaveOperate() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 计算调整合计
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream()
                .map(s -> s.getBigDecimal(CARDTOTALAMOUNT))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 计算本次调整金额
        BigDecimal cardadjustamount = entryentitycard.stream()
                .map(a -> a.getBigDecimal(CARDADJUSTAMOUNT))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        customParams.put("adjustsumamout", adjustsumamount.toString());
        customParams.put("adjustamount", cardadjustamount.toString());
        // Records are kept under a key built from the source button, so each button that opened
        // the dialog keeps its own list; an absent button gives the key "adjustRecords_".
        String sourceButton = customParams.getOrDefault("sourceButton", "").toString();
        // 构建用户调整记录
        List<AdjustRecordDTO> adjustRecordDTOS = saveEditRecordAndMarkDraftModified(customParams, buildModelParam());
        // 合并已有的调整记录与本次调整记录
        String adjustStr = customParams.getOrDefault("adjustRecords_" + sourceButton, "").toString();
        // Records from earlier saves in the same parent session come first and new ones are
        // appended. Repeated saves therefore grow the list, and queryAdjustRecordMap later sorts
        // it by creation time.
        List<AdjustRecordDTO> recordDTOList = new ArrayList<>(12);
        if (!ObjectUtils.isEmpty(adjustStr)) {
            recordDTOList.addAll(JsonUtil.fromJsonList(adjustStr, AdjustRecordDTO.class));
        }
        recordDTOList.addAll(adjustRecordDTOS);
        String json = JsonUtil.toJson(recordDTOList);
        customParams.put("adjustRecords_" + sourceButton, json);
        customParams.put("sourceButton", sourceButton);
        // 返回调整记录给父页面
        this.getView().getParentView().returnDataToParent(customParams);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 构建经过编辑操作之后发生变化的调整记录
     */
    public List<AdjustRecordDTO> saveEditRecordAndMarkDraftModified(Map<String, Object> customParams, Map<String, Object> modelParam) {
        // 该方法只构造调整记录的数据，不执行db操作
        List<AdjustRecordDTO> saveList = new ArrayList<>();
        // ############### 封装规则调整记录 ###############
        // 原规则调整值
        BigDecimal oldRuleAdjustAmount = new BigDecimal((String) modelParam.getOrDefault("oldRuleAdjustAmount", "0"));
        // 当前规则调整值，用于确认是否需要重新保存
        BigDecimal ruleAdjustAmount = (BigDecimal) modelParam.getOrDefault(CARDADJUSTAMOUNT, BigDecimal.ZERO);
        // ############### 封装手动调整金额 ###############
        BigDecimal oldManualAdjustAmount = new BigDecimal((String) modelParam.getOrDefault("oldManualAdjustAmount", "0"));
        // At most two records are built: type "1" for the rule row and type "2" for the manual
        // row. A record is created when its amount differs from the cached old amount, compared
        // with compareTo so that 1.0 and 1.00 count as equal. It is also created when an old
        // explanation was cached and the current one differs from it.
        BigDecimal manualAdjustAmount = (BigDecimal) modelParam.getOrDefault("manualAdjustAmount", BigDecimal.ZERO);
        BigDecimal adjustsumamount = (BigDecimal) modelParam.getOrDefault("adjustsumamount", BigDecimal.ZERO);
        String tzsm0 = (String) modelParam.get("tzsm0");
        Object oldRuleTzsm = modelParam.get("oldRuleTzsm");
        Object oldManualTzsm = modelParam.get("oldManualTzsm");
        // When no old rule explanation was cached, because no earlier record exists, editing only
        // the explanation produces no rule record.
        if (ruleAdjustAmount.compareTo(oldRuleAdjustAmount) != 0 || (oldRuleTzsm != null && !Objects.equals(tzsm0, oldRuleTzsm))) {
            AdjustRecordDTO adjustRecordDTO = new AdjustRecordDTO();
            adjustRecordDTO.setAdjustType("1");
            adjustRecordDTO.setDatastatus(customParams.getOrDefault("datastatus", "1").toString());
            // The description is read without a default, so it must be present in the custom
            // parameters.
            adjustRecordDTO.setItemName(customParams.get("description").toString());
            // 组织
            adjustRecordDTO.setTaxorg(Long.parseLong(customParams.getOrDefault("orgId", "0").toString()));
            // 调整值前
            adjustRecordDTO.setTzszq(oldRuleAdjustAmount);
            // 调整值后
            adjustRecordDTO.setTzszh(ruleAdjustAmount);
            adjustRecordDTO.setRemark(tzsm0);
            // 草稿数据id
            adjustRecordDTO.setDraftid(Long.parseLong(customParams.getOrDefault("parentId", "0").toString()));
            // 字段唯一标识号
            adjustRecordDTO.setRowcode(customParams.getOrDefault("fieldName", "").toString());
            // 原始金额
            adjustRecordDTO.setOriginAmount(new BigDecimal(modelParam.get(CARDORIGINAMOUNT).toString()));
            // 新增人id
            adjustRecordDTO.setCreator(getCurrentUserId());
            // 新增时间
            adjustRecordDTO.setCreateTime(new Date());
            // 本次是否重新调整过
            adjustRecordDTO.setIsrefreshmodify(Boolean.FALSE);
            saveList.add(adjustRecordDTO);
        }
        String tzsm1 = (String) modelParam.get("tzsm1");
        if (manualAdjustAmount.compareTo(oldManualAdjustAmount) != 0 || (oldManualTzsm != null && !Objects.equals(tzsm1, oldManualTzsm))) {
            AdjustRecordDTO adjustRecordDTO = new AdjustRecordDTO();
            adjustRecordDTO.setAdjustType("2");
            adjustRecordDTO.setDatastatus(customParams.getOrDefault("datastatus", "1").toString());
            // The manual record has no item or org, so it uses "--" and 0 as fixed placeholders.
            adjustRecordDTO.setItemName("--");
            // 组织
            adjustRecordDTO.setTaxorg(0L);
            // 调整值前
            adjustRecordDTO.setTzszq(oldManualAdjustAmount);
            // 调整值后
            adjustRecordDTO.setTzszh(manualAdjustAmount);
            adjustRecordDTO.setRemark(tzsm1);
            // 草稿数据id
            adjustRecordDTO.setDraftid(Long.parseLong(customParams.get("parentId").toString()));
            // 字段唯一标识号
            adjustRecordDTO.setRowcode(customParams.getOrDefault("fieldName", "").toString());
            // 原始金额
            adjustRecordDTO.setOriginAmount(new BigDecimal(modelParam.get(CARDORIGINAMOUNT).toString()));
            // 新增人id
            adjustRecordDTO.setCreator(getCurrentUserId());
            // 新增时间
            adjustRecordDTO.setCreateTime(new Date());
            // 本次是否重新调整过
            adjustRecordDTO.setIsrefreshmodify(Boolean.FALSE);
            saveList.add(adjustRecordDTO);
        }
        return saveList;
    }

    protected Map<String, Object> buildModelParam() {
        // Snapshots the cached old values, which are strings, next to the current model values of
        // row 0 and row 1. The keys match those read by saveEditRecordAndMarkDraftModified, and
        // subclasses can override this method to supply other values.
        Map<String, Object> modelParam = new HashMap<>(16);
        modelParam.put("oldRuleAdjustAmount", this.getView().getPageCache().get("oldRuleAdjustAmount"));
        modelParam.put(CARDADJUSTAMOUNT, this.getModel().getValue(CARDADJUSTAMOUNT, 0));
        modelParam.put("oldManualAdjustAmount", this.getView().getPageCache().get("oldManualAdjustAmount"));
        modelParam.put("manualAdjustAmount", this.getModel().getValue(CARDADJUSTAMOUNT, 1));
        modelParam.put("tzsm0", this.getModel().getValue(CARDTZSM, 0));
        modelParam.put("oldRuleTzsm", this.getView().getPageCache().get("oldRuleTzsm"));
        modelParam.put("oldManualTzsm", this.getView().getPageCache().get("oldManualTzsm"));
        modelParam.put(CARDORIGINAMOUNT, this.getModel().getValue(CARDORIGINAMOUNT, 0));
        modelParam.put("tzsm1", this.getModel().getValue(CARDTZSM, 1));
        modelParam.put(ADJUSTSUMAMOUNT, this.getModel().getValue(ADJUSTSUMAMOUNT));
        return modelParam;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Opens the draft detail list for the clicked detail row; a row without a "table"
        // reference does nothing.
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject table = selectedRow.getDynamicObject("table");
        String detailId = selectedRow.getString("id");
        if (table != null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            FormShowParameter parameter = new FormShowParameter();
            
            // 数据源实体名称为空时提示并返回
            String entityname = table.getString("entityname");
            // Without a data source entity name the drill-down cannot be built, so a tip is shown
            // and no form opens.
            if (StringUtils.isEmpty(entityname)) {
                String msg = ResManager.loadKDString("无法获取数据源实体名称。", "AbstractEditPopFormPlugin_6", "taxc-til", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            
            parameter.setCustomParam("bizdimensionid", customParams.getOrDefault("bizdimensionid", "0"));
            parameter.setCustomParam("caption", customParams.get("caption"));
            // 传入实体名称
            parameter.setCustomParam("entityname", entityname);
            parameter.setCustomParam("entityid", table.getString("id"));
            parameter.setCustomParam("conditionjson", selectedRow.getString("conditionjson"));
            // The difference-invoice flag is passed on only for detail rows whose type has that
            // property.
            if (selectedRow.containsProperty(DIFFERENCE_INVOICE)) {
                parameter.setCustomParam(DIFFERENCE_INVOICE, selectedRow.getBoolean(DIFFERENCE_INVOICE));
            }

            // The same data source id is also passed as a long, alongside the string form set
            // under "entityid".
            parameter.setCustomParam("datasourceid", table.getLong("id"));
            parameter.setCustomParam("serialno", customParams.get("taxaccountserialno"));
            // 传入对应的草稿单据id
            String updateDraft = (String) customParams.get("updateDraft");
            parameter.setCustomParam("draftEntry", updateDraft);
            // 告诉父标识当前所属类型
            parameter.setCustomParam("entityType", customParams.get("entry"));
            parameter.setCustomParam("fieldName", customParams.get("fieldName"));
            // The org id is read without a default, so it must be present in this dialog's
            // parameters.
            parameter.setCustomParam("orgid", customParams.get("orgId").toString());
            setPeriod(selectedRow, parameter);
            // The amount field name is optional and is passed only when the row type defines
            // "amountfield" and the reference is set.
            if (selectedRow.getDynamicObjectType().getProperties().containsKey("amountfield")) {
                DynamicObject amountfield = selectedRow.getDynamicObject("amountfield");
                if (amountfield != null) {
                    parameter.setCustomParam("amountName", amountfield.getString("fieldname"));
                }
            }
            parameter.setCustomParam("detailid", detailId);
            // A hook that subclasses can override to add extra parameters directly into the map of
            // the form being opened.
            this.addCustomParams(parameter.getCustomParams());
            // The period bounds are read from the parent view, so the drill-down needs both a
            // parent and a grandparent; otherwise it returns silently after building the
            // parameters.
            if (this.getView().getParentView() == null ||
                    this.getView().getParentView().getParentView() == null) {
                return;
            }
            // The period bounds come from the parent dialog's parameters, which the bill sets.
            Map<String, Object> parentParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
            parameter.setCustomParam("startDate", parentParams.get("startDate"));
            parameter.setCustomParam("endDate", parentParams.get("endDate"));
            parameter.setFormId("tcvat_draft_detail_list");
            // Opened non-modal, so the user can keep this dialog and the detail list open side by
            // side.
            parameter.getOpenStyle().setShowType(ShowType.NonModal);
            this.getView().showForm(parameter);
        }
    }

    protected void setPeriod(DynamicObject selectedRow, FormShowParameter parameter) {
        // Passes the row's period as "taxperiod". A Date value is formatted by
        // DateUtils.formatMonth and any other value is passed as its string. When the row type has
        // neither property, null is passed.
        DynamicObjectType dot = selectedRow.getDynamicObjectType();
        String tp = null;
        // 优先取税期字段，否则取开始日期字段
        String periodKey = null;
        if (dot.getProperties().containsKey("taxperiod")) {
            periodKey = "taxperiod";
        } else if (dot.getProperties().containsKey("startdate")) {
            periodKey = "startdate";
        }
        if (StringUtils.isNotBlank(periodKey)) {
            Object taxperiod = selectedRow.get(periodKey);
            if (taxperiod instanceof Date) {
                tp = DateUtils.formatMonth(selectedRow.getDate(periodKey));
            } else {
                tp = selectedRow.getString(periodKey);
            }
        }
        parameter.setCustomParam("taxperiod", tp);
    }

    protected void addCustomParams(Map<String, Object> customParams) {
        // Copies the draft purpose and accounting org from this dialog's parameters into the given
        // map, which belongs to the form being opened.
        Map<String, Object> custom = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("draftpurpose", custom.get("draftpurpose"));
        customParams.put("accountorg", custom.get("accountorg"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Acts only when the message box with callback id "save" is answered Yes. It saves, then
        // refreshes the grandparent and closes, unlike the client callback path, which does not
        // refresh.
        String callBackId = e.getCallBackId();
        if ("save".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // 保存并返回
            doSaveOperate();
            // 刷新前端并关闭
            refreshAndClose();
        }
    }

    /**
     * 查询右侧列表内容
     */
    protected abstract BigDecimal queryRightList(Map<String, Object> customParams);

    /**
     * 查询所有调整记录
     */
    public void queryAdjustAmount(Map<String, Object> customParams) {

        // In each type group only the first record, which is the newest after the sort in
        // queryAdjustRecordMap, supplies the old amount and the explanation.
        Map<String, List<AdjustRecordDTO>> queryAdjustRecordMap = queryAdjustRecordMap(customParams);

        List<AdjustRecordDTO> ruleAdjustList = queryAdjustRecordMap.getOrDefault("1", new ArrayList<>());
        List<AdjustRecordDTO> manualAdjustList = queryAdjustRecordMap.getOrDefault("2", new ArrayList<>());

        BigDecimal ruleAdjust = BigDecimal.ZERO;
        BigDecimal manualAdjust = BigDecimal.ZERO;
        BigDecimal originAmount = BigDecimal.ZERO;
        boolean hasRecord = false;
        if (!ObjectUtils.isEmpty(ruleAdjustList)) {
            AdjustRecordDTO adjustRecordDTO = ruleAdjustList.get(0);
            ruleAdjust = adjustRecordDTO.getTzszh();
            originAmount = adjustRecordDTO.getOriginAmount();
            // An explanation is cached only when a record of that type exists. Otherwise the key
            // stays unset, which makes saveEditRecordAndMarkDraftModified skip the
            // explanation-change check for that type.
            this.getView().getPageCache().put("oldRuleTzsm", adjustRecordDTO.getTzsm());
            hasRecord = true;
        }
        if (!ObjectUtils.isEmpty(manualAdjustList)) {
            AdjustRecordDTO adjustRecordDTO = manualAdjustList.get(0);
            manualAdjust = adjustRecordDTO.getTzszh();
            originAmount = adjustRecordDTO.getOriginAmount();
            this.getView().getPageCache().put("oldManualTzsm", adjustRecordDTO.getTzsm());
            hasRecord = true;
        }
        // When neither type has a record, "originAmount" is cached from the "amount" parameter, or
        // as "0" when that parameter is absent.
        if (!hasRecord) {
            if (customParams.get("amount") != null) {
                this.getView().getPageCache().put("originAmount", customParams.get("amount").toString());
            } else {
                this.getView().getPageCache().put("originAmount", BigDecimal.ZERO.toString());
            }
        }
        // 规则调整原金额
        this.getView().getPageCache().put("oldRuleAdjustAmount", String.valueOf(ruleAdjust));
        // 手动调整原始金额
        this.getView().getPageCache().put("oldManualAdjustAmount", String.valueOf(manualAdjust));
    }

    /**
     * 查询数据库中的调整记录
     */
    protected DynamicObjectCollection queryAdjustRecordFromDb(Long parentId, String fieldName, String datastatus) {
        // Kept protected so that subclasses can substitute the record source.
        return TilDraftDrillService.queryAdjustRecord(parentId, fieldName, datastatus);
    }

    protected String getCurrentUserId() {
        // User id taken from the current request context and stamped as the creator of each built
        // record.
        return RequestContext.get().getUserId();
    }

    public Map<String, List<AdjustRecordDTO>> queryAdjustRecordMap(Map<String, Object> customParams) {
        // The parent id parameter is required here and is parsed as a long; a missing field name
        // becomes "" and a missing data status becomes "1".
        DynamicObjectCollection dynamicObjects = queryAdjustRecordFromDb(Long.parseLong(customParams.get("parentId").toString()),
                customParams.getOrDefault("fieldName", "").toString(),
                customParams.getOrDefault("datastatus", "1").toString());
        List<AdjustRecordDTO> adjustRecordDTOS = TilDraftDrillService.convertToAdjustRecordDTOList(dynamicObjects);
        String sourceButton = customParams.getOrDefault("sourceButton", "").toString();
        // 构建用户+规则调整值
        String adjustStr = customParams.getOrDefault("adjustRecords_" + sourceButton, "").toString();
        // Records carried as JSON from earlier saves in this session are combined with the
        // database records before grouping, so unsaved adjustments also count as the latest
        // values.
        List<AdjustRecordDTO> recordDTOList = new ArrayList<>(12);
        if (!ObjectUtils.isEmpty(adjustStr)) {
            recordDTOList.addAll(JsonUtil.fromJsonList(adjustStr, AdjustRecordDTO.class));
        }

        recordDTOList.addAll(adjustRecordDTOS);

        // 按调整类型分组，并对每个组内的记录进行排序
        Map<String, List<AdjustRecordDTO>> resultMap = recordDTOList.stream()
                .collect(Collectors.groupingBy(
                        AdjustRecordDTO::getAdjustType,  // 按调整类型分组
                        Collectors.collectingAndThen(
                                Collectors.toList(),     // 先收集为List
                                list -> list.stream()    // 对每个组内进行排序
                                        .sorted(Comparator.comparing(
                                                AdjustRecordDTO::getCreateTime, // 排序字段
                                                Comparator.nullsLast(Comparator.reverseOrder()) // 降序排列
                                        ))
                                        .collect(Collectors.toList())
                        )
                ));
        // An empty result still comes back as a mutable map; callers use getOrDefault, so missing
        // types fall back to empty lists.
        if (ObjectUtils.isEmpty(resultMap)) {
            return new HashMap<>();
        }
        return resultMap;
    }


    /**
     * 设置卡片内容
     */
    private void setCardContent(Map<String, Object> customParams, BigDecimal detailAmountSum) {
        // Must run first because it writes the cache keys parsed just below.
        queryAdjustAmount(customParams);

        // 规则调整
        BigDecimal ruleAdjust = new BigDecimal(this.getView().getPageCache().get("oldRuleAdjustAmount"));
        String oldRuleTzsm = this.getView().getPageCache().get("oldRuleTzsm");
        // 手工调整
        BigDecimal manualAdjust = new BigDecimal(this.getView().getPageCache().get("oldManualAdjustAmount"));
        String oldManualTzsm = this.getView().getPageCache().get("oldManualTzsm");
        // 创建规则调整条目
        int index = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue(CARDCELLNAME, customParams.get("cellName"), index);
        this.getModel().setValue(CARDITEMNAME, customParams.get("description"), index);
        this.getModel().setValue(CARDTAXORG, customParams.get("orgId"), index);
        this.getModel().setValue(CARDORIGINAMOUNT, detailAmountSum, index);
        this.getModel().setValue(CARDADJUSTAMOUNT, ruleAdjust, index);
        this.getModel().setValue(CARDTOTALAMOUNT, detailAmountSum.add(ruleAdjust), index);
        // 调整说明
        this.getModel().setValue(CARDTZSM, oldRuleTzsm, index);
        // The manual row has no origin, so its total equals its adjustment.
        int manualIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue(CARDCELLNAME, ResManager.loadKDString("手工录入调整数值", "AbstractEditPopFormPlugin_0", "taxc-til", new Object[0]), manualIndex);
        this.getModel().setValue(CARDADJUSTAMOUNT, manualAdjust, manualIndex);
        this.getModel().setValue(CARDTOTALAMOUNT, manualAdjust, manualIndex);
        this.getModel().setValue(CARDTZSM, oldManualTzsm, manualIndex);
        this.getModel().setValue(SUMAMOUNT, detailAmountSum);
        // The header total is detail sum + rule + manual; with 100, 20 and 5 that is 125, the same
        // value refreshAdjustSumAmount gets by summing the card totals.
        this.getModel().setValue(ADJUSTSUMAMOUNT, detailAmountSum.add(ruleAdjust).add(manualAdjust));
    }

    /**
     * 关闭弹窗
     */
    private void close() {
        // Closes the parent container first and pushes that action to the client before closing
        // this view, so both dialogs go away together.
        IFormView parentView = this.getView().getParentView();
        // 关闭父容器
        parentView.close();
        // 推送父页面的操作，再关闭自身
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * 刷新表格
     */
    private void refresh() {
        IFormView parentView = this.getView().getParentView();
        // Requires a grandparent view; its "refresh" operation reloads the entry it shows, and the
        // action is pushed to the client.
        IFormView grandparentView = parentView.getParentView();
        // 刷新分录
        grandparentView.invokeOperation("refresh");
        this.getView().sendFormAction(grandparentView);
    }

    /**
     * 刷新表格+关闭
     */
    public void refreshAndClose() {
        // 刷新表格
        refresh();
        // 关闭
        close();
    }

    /**
     * 刷新调整合计
     */
    private void refreshAdjustSumAmount() {
        // 刷新调整合计
        DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Sums the totals of every card row. Row 0's total already includes the origin amount, so
        // the result equals origin + rule adjustment + manual adjustment.
        BigDecimal adjustsumamount = entryentitycard.stream()
                .map(s -> s.getBigDecimal(CARDTOTALAMOUNT))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        getModel().setValue(ADJUSTSUMAMOUNT, adjustsumamount);
    }

    /**
     * 校验调整说明为必填且不能为空
     */
    public static boolean validTzsmMustInput(AbstractFormPlugin plugin,
                                             String cardEntityKey,
                                             String tzsmKey,
                                             String cardtotalamountKey,
                                             String cardoriginamountKey) {
        boolean success = true;
        // The explanation is required only when the tax parameter "tzsmbl" is exactly "true";
        // otherwise the method returns true and leaves the colours unchanged.
        String tzsmbl = TaxcParamsConfigHelper.queryParamsConfig("tzsmbl");
        if ("true".equals(tzsmbl)) {
            CardEntry cardEntry = plugin.getControl(cardEntityKey);
            DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity(cardEntityKey);
            // Every row is checked before the single error message, so all rows missing an
            // explanation are marked red at once, while filled rows are reset to black.
            for (DynamicObject row : entryEntity) {
                // 当前索引
                int index = row.getInt("seq") - 1;
                // 调整总金额
                BigDecimal cardtotalamount = row.getBigDecimal(cardtotalamountKey);
                // 原始金额
                BigDecimal cardoriginamount = row.getBigDecimal(cardoriginamountKey);
                String tzsm = row.getString(tzsmKey);
                // 自定义处理，恢复字体颜色为黑色
                String fc = "black";
                // 只要调整总金额与原始金额不等，调整说明就必须填写
                if (cardtotalamount.compareTo(cardoriginamount) != 0) {
                    if (StringUtil.isEmpty(tzsm)) {
                        success = false;
                        fc = "red";
                    }
                }
                // The custom property map is nested as field key to a map that sets "fc" to the
                // colour, applied to the explanation cell of that row only.
                HashMap<String, Object> propertiesMap = new HashMap<>(8);
                HashMap<String, Object> properties = new HashMap<>(8);
                propertiesMap.put("fc", fc);
                properties.put(tzsmKey, propertiesMap);
                // 设置调整说明字段颜色
                cardEntry.setCustomProperties(cardEntityKey, index, properties);
            }
            if (!success) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("调整说明为必填项，请录入值。",
                        "AbstractEditPopFormPlugin_9", "taxc-til", new Object[0]));
            }
        }
        return success;
    }


}
