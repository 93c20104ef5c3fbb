/*
 * The work is split across events. registerListener routes hyperlink clicks on the scheme grid,
 * afterBindData fills the grid, a click loads one scheme into the setting fields, and
 * afterDoOperation dispatches the add, save, delete, default and cancel-default buttons. Listing
 * and default marking both go through the hook's getSaveSchemeListDataExt, so they cover only the
 * schemes the hook returns. Save, delete and default changes all end by rebuilding the grid: the
 * touched scheme stays selected, except after delete, which leaves no row selected.
 */
package kd.taxc.til.formplugin.queryscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saved schemes of a filter-scheme dialog: lists, picks, saves, deletes and marks default the
 * schemes in til_query_condition_plan, handing each step to the ISchemeSavePlugin on the same form.
 * The scheme an operation works on is the selected row of the scheme entry.
 */
public class SchemeSavePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid schemeGrid = this.getControl(SchemeSaveConst.SCHEME_ENTRYKEY);
        // Without this the scheme name link never reaches hyperLinkClick.
        schemeGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A null id matches no row, so the dialog opens with no scheme selected.
        loadSchemes(null);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The grid row holds only the id, name and default flag, so the stored filter string is
        // fetched again by id.
        Object schemeId = getModel().getValue(SchemeSaveConst.SCHEMEIDFIELD_ENTRY, e.getRowIndex());
        DynamicObject scheme = QueryServiceHelper.queryOne(SchemeSaveConst.SCHEME_ENTITY, "name,isdefault,schemestr",
                new QFilter("id", "=", schemeId).toArray());
        getModel().setValue(SchemeSaveConst.SCHEMENAMEFIELD_SET, scheme.getString("name"));
        getModel().setValue(SchemeSaveConst.ISDEFAULTFIELD_SET, scheme.getBoolean("isdefault"));
        getModel().setValue(SchemeSaveConst.FILTER_VALUE, scheme.getString("schemestr"));
        // The hook runs after the three fields are set, so selectSchemeDealExt sees the picked
        // scheme's filter in the data entity; afterSelScheme follows it.
        ISchemeSavePlugin schemePlugin = getSchemePlugin();
        schemePlugin.selectSchemeDealExt(getModel().getDataEntity(), getView());
        schemePlugin.afterSelScheme();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (SchemeSaveConst.ADD_SCHEME_OP_KEY.equals(key)) {
            // A new scheme keeps the filter on show; the next save stores it as a new scheme.
            getModel().setValue(SchemeSaveConst.SCHEMENAMEFIELD_SET, null);
            getModel().setValue(SchemeSaveConst.ISDEFAULTFIELD_SET, false);
            ((EntryGrid) this.getControl(SchemeSaveConst.SCHEME_ENTRYKEY)).selectRows(new int[0]);
        } else if (SchemeSaveConst.SAVE_SCHEME_OP_KEY.equals(key)) {
            saveScheme();
        } else if (SchemeSaveConst.DELETE_SCHEME_OP_KEY.equals(key) || SchemeSaveConst.DEFAULT_SCHEME_OP_KEY.equals(key)
                || SchemeSaveConst.CANCEL_DEFAULT_SCHEME_OP_KEY.equals(key)) {
            // Delete and both default buttons need a selected row; with none, getSelectedSchemeId
            // shows a tip and the operation stops here.
            Object schemeId = getSelectedSchemeId(true);
            if (schemeId == null) {
                return;
            }
            if (SchemeSaveConst.DELETE_SCHEME_OP_KEY.equals(key)) {
                // Delete goes by id, and the grid is then rebuilt with nothing selected.
                DeleteServiceHelper.delete(SchemeSaveConst.SCHEME_ENTITY, new QFilter("id", "=", schemeId).toArray());
                loadSchemes(null);
            } else {
                // Passes true for the default button and false for cancel-default.
                setDefault(schemeId, SchemeSaveConst.DEFAULT_SCHEME_OP_KEY.equals(key));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The hook decides whether the platform asks about changed data when the dialog closes.
        e.setCheckDataChange(getSchemePlugin().checkDataChangedExt());
    }

    /**
     * The steps run in this order: blank-name check, duplicate-name check, beforeSaveSchemeExt,
     * filling the fields, saveSchemeDynaDealExt, the save, and finally setDefault. With no row
     * selected a new scheme object is created; otherwise the selected scheme is loaded and
     * overwritten. Because the add button clears the selection, the filter on show is then saved
     * as a new scheme.
     */
    private void saveScheme() {
        String name = (String) getModel().getValue(SchemeSaveConst.SCHEMENAMEFIELD_SET);
        if (StringUtils.isBlank(name)) {
            getView().showTipNotification(ResManager.loadKDString("请输入方案名称", "SchemeSavePlugin_0", "taxc-til", new Object[0]));
            return;
        }
        ISchemeSavePlugin schemePlugin = getSchemePlugin();
        Object schemeId = getSelectedSchemeId(false);
        // A name is unique among the user's schemes of this form, within the plug-in's own scope.
        QFilter sameName = new QFilter("name", "=", name).and("formid", "=", getView().getEntityId())
                .and("creator", "=", RequestContext.get().getCurrUserId());
        // A null scope adds no condition.
        QFilter scope = schemePlugin.checkSchemeNameQfilter(getView());
        if (scope != null) {
            sameName.and(scope);
        }
        // When updating, the scheme's own row is excluded, so saving it under its current name is
        // not a clash.
        if (schemeId != null) {
            sameName.and("id", "!=", schemeId);
        }
        if (QueryServiceHelper.exists(SchemeSaveConst.SCHEME_ENTITY, sameName.toArray())) {
            getView().showTipNotification(ResManager.loadKDString("方案名称已存在", "SchemeSavePlugin_1", "taxc-til", new Object[0]));
            return;
        }
        schemePlugin.beforeSaveSchemeExt(getView());
        // The load asks for the plug-in's page field too, so the hook can read or change it on an
        // existing scheme.
        DynamicObject scheme = schemeId == null ? BusinessDataServiceHelper.newDynamicObject(SchemeSaveConst.SCHEME_ENTITY)
                : BusinessDataServiceHelper.load(SchemeSaveConst.SCHEME_ENTITY, "id,name,formid,creator,isdefault,schemestr,modifytime,"
                        + SchemeSaveConst.PAGE_KEY, new QFilter("id", "=", schemeId).toArray())[0];
        scheme.set("name", name);
        scheme.set("formid", getView().getEntityId());
        scheme.set("creator", RequestContext.get().getCurrUserId());
        scheme.set("isdefault", getModel().getValue(SchemeSaveConst.ISDEFAULTFIELD_SET));
        scheme.set("schemestr", getModel().getValue(SchemeSaveConst.FILTER_VALUE));
        scheme.set("modifytime", new Date());
        // The hook gets the filled object last, just before it is stored.
        schemePlugin.saveSchemeDynaDealExt(getView(), scheme);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // Runs after the save and uses the saved scheme's primary key. A scheme saved as default
        // takes the default mark off the hook's other listed schemes.
        setDefault(scheme.getPkValue(), scheme.getBoolean("isdefault"));
    }

    /** Marks one scheme default or not; a new default takes the mark from the other listed schemes. */
    private void setDefault(Object schemeId, boolean isDefault) {
        // Only the hook's listed schemes are loaded; a scheme outside that list keeps whatever
        // default mark it has.
        List<Object> ids = new ArrayList<>();
        getSchemePlugin().getSaveSchemeListDataExt(getView()).forEach(s -> ids.add(s.get("id")));
        DynamicObject[] schemes = BusinessDataServiceHelper.load(SchemeSaveConst.SCHEME_ENTITY, "id,isdefault",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject scheme : schemes) {
            // Worked case with A (default), B and C listed. setDefault(B, true) touches every
            // scheme, setting A and C to false and B to true. setDefault(B, false) touches only B,
            // setting it false, and leaves A default.
            if (scheme.getPkValue().equals(schemeId) || isDefault) {
                scheme.set("isdefault", isDefault && scheme.getPkValue().equals(schemeId));
            }
        }
        SaveServiceHelper.update(schemes);
        loadSchemes(schemeId);
    }

    /** Lists the plug-in's schemes in the scheme entry, keeping the given one selected. */
    private void loadSchemes(Object selectedId) {
        // The entry is cleared first so repeated loads do not stack duplicate rows.
        getModel().deleteEntryData(SchemeSaveConst.SCHEME_ENTRYKEY);
        int[] selected = new int[0];
        for (DynamicObject scheme : getSchemePlugin().getSaveSchemeListDataExt(getView())) {
            int row = getModel().createNewEntryRow(SchemeSaveConst.SCHEME_ENTRYKEY);
            getModel().setValue(SchemeSaveConst.SCHEMEIDFIELD_ENTRY, scheme.get("id"), row);
            getModel().setValue(SchemeSaveConst.SCHEMENAMEFIELD_ENTRY, scheme.get("name"), row);
            getModel().setValue(SchemeSaveConst.SCHEMEISDEFAULTFIELD_ENTRY, scheme.get("isdefault"), row);
            // Ids are compared with equals, so a null selectedId matches no row. If several rows
            // matched, the last one would be selected.
            if (scheme.get("id").equals(selectedId)) {
                selected = new int[]{row};
                getModel().setEntryCurrentRowIndex(SchemeSaveConst.SCHEME_ENTRYKEY, row);
            }
        }
        ((EntryGrid) this.getControl(SchemeSaveConst.SCHEME_ENTRYKEY)).selectRows(selected);
    }

    /** The id of the selected scheme row, or null (with a tip when one is required). */
    private Object getSelectedSchemeId(boolean required) {
        // When several rows are selected, only the first is used.
        int[] rows = ((EntryGrid) this.getControl(SchemeSaveConst.SCHEME_ENTRYKEY)).getSelectRows();
        if (rows.length == 0) {
            if (required) {
                getView().showTipNotification(ResManager.loadKDString("请先选择方案", "SchemeSavePlugin_2", "taxc-til", new Object[0]));
            }
            return null;
        }
        return getModel().getValue(SchemeSaveConst.SCHEMEIDFIELD_ENTRY, rows[0]);
    }

    /** The form's ISchemeSavePlugin; the interface's own behaviour when the form has none. */
    private ISchemeSavePlugin getSchemePlugin() {
        // The first plug-in on the view that implements the interface is used.
        for (Object plugIn : getView().getPlugIns()) {
            if (plugIn instanceof ISchemeSavePlugin) {
                return (ISchemeSavePlugin) plugIn;
            }
        }
        // An anonymous instance falls back to the interface's default methods, so callers never
        // get null.
        return new ISchemeSavePlugin() {
        };
    }
}
