/*
 * Drives a filter dialog for a bill entity and scopes the saved query schemes to the page that
 * opened it. preOpenForm sets the caption from the datasources parameter. afterBindData builds the
 * filter grid from the billType metadata, limited to the bill's whitelisted fields plus any extra
 * columns the caller passes. The ISchemeSavePlugin hooks turn the grid condition into JSON when a
 * scheme is saved, turn it back when one is selected, and tie every scheme to a page key. When OK
 * is clicked, the chosen scheme id, the current filter JSON and the entry, bill and page keys are
 * returned to the parent.
 */
package kd.taxc.til.formplugin.queryscheme;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.til.formplugin.inputdeduction.enums.NcpJsdkFormEnum;

public class SchemeSaveExtPlugin extends AbstractFormPlugin implements ISchemeSavePlugin, ICloseCallBack {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        // The datasources parameter picks the enum entry whose data source name becomes the dialog
        // caption.
        String dataSource = (String) parameter.getCustomParam("datasources");
        String entityName = NcpJsdkFormEnum.getEnumByDataSource(dataSource)
                .getDataSourceName();
        parameter.setCaption(entityName);
        super.preOpenForm(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // OK clicks are sent to click, which calls returnData.
        Button okButton =  this.getView().getControl(SchemeSaveConst.BTNOK);
        okButton.addClickListener(this);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String billType = (String) formShowParameter.getCustomParam("billType");
        // Without a billType the filter grid is not set up at all.
        if (StringUtils.isEmpty(billType)) {
            return;
        }
        String entryKey = (String) formShowParameter.getCustomParam(SchemeSaveConst.ENTRY_KEY);
        // entryKey is cached so that returnData can put it in the result later.
        getPageCache().put(SchemeSaveConst.ENTRY_KEY, entryKey);
        initFilterPage(billType,formShowParameter);
        this.getView().setEnable(Boolean.TRUE, SchemeSaveConst.KEY_FILTER);
        this.getView().updateView(SchemeSaveConst.KEY_FILTER);

    }

    private void initFilterPage(String billType, FormShowParameter formShowParameter) {
        // defaultFilter is an optional serialized FilterCondition, and conditionFields are extra
        // column maps added after the whitelisted ones.
        String defaultFilter = (String) formShowParameter.getCustomParam(SchemeSaveConst.DEFAULT_FILTER);
        List<Map<String,Object>> conditionFields = (List<Map<String,Object>>) formShowParameter.getCustomParam(SchemeSaveConst.FILTER_CONDITION_FIELD);
        String datasource = (String) formShowParameter.getCustomParam("datasources");
        FilterGrid filterGrid = getView().getControl(SchemeSaveConst.KEY_FILTER);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
        EntityTypeUtil helper=new EntityTypeUtil();
        // Every filterable column of the bill entity; the enum's filterFields list for this
        // billType decides which columns are kept.
        List<Map<String, Object>> allCols = helper.getFilterColumns(mainEntityType,false);
        NcpJsdkFormEnum enumByEntityName = NcpJsdkFormEnum.getEnumByEntityName(billType);
        List<String> filterFields = enumByEntityName.getFilterFields();

        // Keeps only whitelisted columns and relabels some captions in place. Org names,
        // detail_amount, spec_model and goods_code are always relabelled. tax_period is relabelled
        // for datasources "4" and "3", and invoice_amount and transport_deduction only for "3".
        List<Map<String, Object>> defaultCols = allCols.stream().filter(col -> {
            if (filterFields.contains(col.get("fieldName"))) {
                if ("tax_org.name".equals(col.get("fieldName")) || "org.name".equals(col.get("fieldName"))) {
                    col.put("fieldCaption", ResManager.loadKDString("组织", "SchemeSaveExtPlugin_0", "taxc-til", new Object[0]));
                }
                if ("detail_amount".equals(col.get("fieldName"))) {
                    col.put("fieldCaption", ResManager.loadKDString("不含税金额", "SchemeSaveExtPlugin_1", "taxc-til", new Object[0]));
                }
                if ("4".equals(datasource) && "tax_period".equals(col.get("fieldName"))) {
                    col.put("fieldCaption", ResManager.loadKDString("所属账期", "SchemeSaveExtPlugin_2", "taxc-til", new Object[0]));
                }
                if ("3".equals(datasource)) {
                    if ("tax_period".equals(col.get("fieldName"))){
                        col.put("fieldCaption", ResManager.loadKDString("所属税期", "SchemeSaveExtPlugin_3", "taxc-til", new Object[0]));
                    }
                    if ("invoice_amount".equals(col.get("fieldName"))){
                        col.put("fieldCaption",ResManager.loadKDString("合计金额","SchemeSaveExtPlugin_4", "taxc-til",new Object[0]));
                    }
                    if ("transport_deduction".equals(col.get("fieldName"))){
                        col.put("fieldCaption",ResManager.loadKDString("进项状态","SchemeSaveExtPlugin_5", "taxc-til",new Object[0]));
                    }
                }
                if ("spec_model".equals(col.get("fieldName"))){
                    col.put("fieldCaption",ResManager.loadKDString("规格","SchemeSaveExtPlugin_6", "taxc-til",new Object[0]));
                }
                if ("goods_code".equals(col.get("fieldName"))){
                    col.put("fieldCaption",ResManager.loadKDString("税收分类编码","SchemeSaveExtPlugin_7", "taxc-til",new Object[0]));
                }
                // Strips the localized entry prefix from each kept caption. For example, a caption
                // made of that prefix followed by X becomes just X.
                col.put("fieldCaption", ((String) col.get("fieldCaption")).replace(ResManager.loadKDString("单据体.","SchemeSaveExtPlugin_8", "taxc-til",new Object[0]), ""));
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // A non-empty defaultFilter is loaded into the grid before its columns are set.
        if (StringUtils.isNotEmpty(defaultFilter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(defaultFilter,FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
        // Caller-supplied columns are appended without the whitelist check or caption changes.
        defaultCols.addAll(conditionFields);
        filterGrid.setFilterColumns(defaultCols);
        filterGrid.setEntityNumber(billType);

        // The condition already held in the grid state, including any defaultFilter, is set again
        // once the columns and entity number are in place.
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        filterGrid.SetValue(condition);

        String billNameCtl = "filtername";
        Label billNameLab = this.getControl(billNameCtl);
        // If the plain label key is not found, the key prefixed with the ISV id is tried.
        if (billNameLab ==null) {
            billNameLab = getView().getControl(ISVService.getISVInfo().getId() + billNameCtl);
        }

        // The label shows the bill entity's localized display name.
        billNameLab.setText(mainEntityType.getDisplayName().getLocaleValue());

    }

    @Override
    public void beforeSaveSchemeExt(IFormView view) {
        // Stores the grid condition as JSON in filtervalue so the saved scheme carries it;
        // selectSchemeDealExt reads it back.
        FilterGrid filterGrid = view.getControl(SchemeSaveConst.KEY_FILTER);
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        String jsonStr = SerializationUtils.toJsonString(condition);
        view.getModel().setValue(SchemeSaveConst.FILTER_VALUE, jsonStr);
    }

    @Override
    public void click(EventObject e) {
        Control c = (Control) e.getSource();
        String key = c.getKey();
        if (StringUtils.isNotBlank(key)) {
            if (SchemeSaveConst.BTNOK.equals(key)) {
                returnData();
            }
        }
    }


    private void returnData() {
        // The scheme id is taken from the model's current row, but only when the grid reports at
        // least one selected row. DBData tells the parent this as the text true or false.
        int currentRow = this.getView().getModel().getEntryCurrentRowIndex(SchemeSaveConst.SCHEME_ENTRYKEY);
        JSONObject returnData = new JSONObject();
        EntryGrid entryGrid = this.getView().getControl(SchemeSaveConst.SCHEME_ENTRYKEY);
        int[] selectRows = entryGrid.getSelectRows();
        Long schemeId = null;
        returnData.put("DBData", "false");
        if (selectRows.length > 0) {
            returnData.put("DBData", "true");
            schemeId = (Long) this.getView().getModel().getValue(SchemeSaveConst.SCHEMEIDFIELD_ENTRY, currentRow);
        }
        returnData.put("schemeid", schemeId);
        FilterGrid filterGrid = this.getView().getControl(SchemeSaveConst.KEY_FILTER);
        // The filter JSON always comes from the grid's current state, whether or not a scheme row
        // is selected.
        FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
        String jsonStr = SerializationUtils.toJsonString(condition);
        returnData.put(SchemeSaveConst.FILTER_VALUE, jsonStr);
        String entryKey = getPageCache().get(SchemeSaveConst.ENTRY_KEY);
        returnData.put(SchemeSaveConst.ENTRY_KEY, entryKey);
        returnData.put(SchemeSaveConst.BILL_ENTITY, filterGrid.getEntityNumber());
        // The page key lets the parent tell which page and data source the result belongs to.
        returnData.put(SchemeSaveConst.PAGE_KEY, getPageKey(getView()));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }


    @Override
    public void selectSchemeDealExt(DynamicObject dbFormDataDyc, IFormView view) {
        FilterGrid filterGrid = view.getControl(SchemeSaveConst.KEY_FILTER);
        String filterValue = dbFormDataDyc.getString(SchemeSaveConst.FILTER_VALUE);
        // An empty filtervalue resets the grid to a blank condition instead of keeping the
        // previous scheme's filter.
        if (StringUtils.isEmpty(filterValue)) {
            FilterCondition filterCondition = new FilterCondition();
            filterGrid.SetValue(filterCondition);
            return;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterValue,FilterCondition.class);
        filterGrid.SetValue(filterCondition);
    }

    @Override
    public DynamicObjectCollection getSaveSchemeListDataExt(IFormView view) {

        // Extends the default listing with a pagekey condition and also fetches pagekey. Default
        // schemes still come first, then the newest.
        String pageKey = getPageKey(view);
        QFilter filter = new QFilter("formid","=",view.getEntityId());
        filter.and("creator","=",RequestContext.get().getCurrUserId());
        filter.and(SchemeSaveConst.PAGE_KEY, "=", pageKey);
        return QueryServiceHelper.query(this.getClass().getName(), SchemeSaveConst.SCHEME_ENTITY,
                "id,name,isdefault,schemestr,pagekey", filter.toArray(), "isdefault desc,modifytime desc");
    }

    @Override
    public void saveSchemeDynaDealExt(IFormView view, DynamicObject schemeDyna) {
        String pageKey = getPageKey(view);
        // Stamps the page key on the scheme being saved, so the list query above finds it again.
        schemeDyna.set(SchemeSaveConst.PAGE_KEY, pageKey);
    }

    @Override
    public QFilter checkSchemeNameQfilter(IFormView view) {
        String pageKey = getPageKey(view);
        // Limits the scheme-name check to schemes of the same page key.
        return new QFilter(SchemeSaveConst.PAGE_KEY, "=", pageKey);
    }

    private String getPageKey(IFormView view) {
        String entryKey = (String) view.getFormShowParameter().getCustomParam(SchemeSaveConst.ENTRY_KEY);
        // 通过来源 进行判断 入口来源;
        String dataSource = (String) view.getFormShowParameter().getCustomParam("datasources");
        // Plain string concatenation: for example, datasources "3" and entryKey "A" give "3A", and
        // a missing parameter adds the text null.
        return dataSource+entryKey;
    }

    @Override
    public boolean checkDataChangedExt() {
        // Reports the scheme table data as unchanged, the opposite of the interface default.
        return false;
    }

}
