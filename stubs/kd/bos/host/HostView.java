// Host stand-in (not part of the product): an open form. Built from its metadata (data model,
// plug-ins, controls), it raises the plug-ins' events in the platform's order and keeps what a
// user would see: field states, cache, selected rows, child forms, returned data.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Stands in for an open form or list: the constructor builds a data model that passes every
 * property change to all loaded plug-ins and creates the plug-in classes named in the metadata,
 * then preOpen and start raise the opening events. Later calls such as click, f7, selectTab, link
 * and invokeOperation raise the events a user action would. Notifications, confirms and client
 * call-backs go to the owning FormHost, while field states, page cache, selected rows and returned
 * data stay on the view for the host to read. Controls are made on the first getControl for a key,
 * from the metadata's control kinds and field types, and reused after that.
 */
public class HostView implements IListView {
    private final FormHost host;
    private final FormShowParameter parameter;
    private final Metadata meta;
    private final HostView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Boolean> states = new TreeMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private ListShowParameter lastF7;
    private Object returnData;
    private boolean closed;

    public HostView(FormHost host, FormShowParameter parameter, HostView parent) {
        this.host = host;
        this.parameter = parameter;
        this.parent = parent;
        this.meta = Metadata.of(parameter.getFormId());
        this.model = new AbstractFormDataModel(new DynamicObject(meta.getType())) {
            @Override
            protected void propertyChanged(PropertyChangedArgs args) {
                plugins.forEach(p -> p.propertyChanged(args));
            }
        };
        for (String className : meta.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plug-in " + className, e);
            }
        }
    }

    /** preOpenForm; a cancel stops the open and its message is shown. */
    public boolean preOpen() {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        plugins.forEach(p -> p.preOpenForm(e));
        if (e.isCancel()) {
            host.message(this, "error", e.getCancelMessage());
        }
        return !e.isCancel();
    }

    /**
     * The events of a form that has passed preOpenForm: initialize, registerListener, a list's
     * filterContainerInit, then afterCreateNewData or the stored record of pk, then afterBindData.
     * Values set before afterBindData raise no propertyChanged.
     */
    public void start(Object pk) {
        host.register(this);
        EventObject e = new EventObject(this);
        model.beginInit();
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if (meta.getList() != null) {
            for (Object column : meta.getList().getJSONArray("filterColumns")) {
                filterColumns.add(new CommonFilterColumn(column.toString()));
            }
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
            plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> ((AbstractListPlugin) p).filterContainerInit(args));
        }
        if (pk == null) {
            plugins.forEach(p -> p.afterCreateNewData(e));
        } else {
            DynamicObject[] stored = DataStore.get().load(meta.getNumber(), new QFilter("id", "=", pk).toArray());
            if (stored.length == 0) {
                throw new IllegalArgumentException("no " + meta.getNumber() + " " + pk);
            }
            model.setDataEntity(stored[0]);
        }
        model.endInit();
        plugins.forEach(p -> p.afterBindData(e));
    }

    public Metadata getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public ListShowParameter getLastF7() {
        return lastF7;
    }

    /** Visibility and enable states: "key.visible", "key.enable", "row:key.enable". */
    public Map<String, Boolean> getStates() {
        return states;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getNumber();
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String kind = meta.getControlKind(key);
        if (kind != null) {
            switch (kind) {
                case "tab":
                    Tab tab = new Tab();
                    tab.getPages().addAll(meta.getTabPages(key));
                    return tab;
                case "label":
                    return new Label();
                case "filtergrid":
                    return new FilterGrid();
                case "billlist":
                    return new BillList();
                case "linechart":
                    return new PointLineChart();
                default:
                    return new Button();
            }
        }
        DynamicProperty property = property(key);
        if (property == null) {
            return null;
        }
        if (property.isEntry()) {
            return meta.isCardEntry(key) ? new CardEntry() : new EntryGrid();
        }
        if (property.getType().endsWith("basedata")) {
            return new BasedataEdit();
        }
        return "largetext".equals(property.getType()) ? new LargeTextEdit() : new FieldEdit();
    }

    /** A header field, an entry, or a field of an entry. */
    public DynamicProperty property(String key) {
        DynamicProperty property = meta.getType().getProperty(key);
        DynamicProperty entry = meta.getType().findEntryOf(key);
        return property != null ? property : entry == null ? null : entry.getItemType().getProperty(key);
    }

    @Override
    public List<Object> getPlugIns() {
        return new ArrayList<>(plugins);
    }

    @Override
    public HostView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return host.view(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            states.put(key + ".visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            states.put(key + ".enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            states.put(row + ":" + key + ".enable", enable);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showTipNotification(String message) {
        host.message(this, "tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        host.message(this, "error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        host.message(this, "success", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        host.message(this, "message", message + " / " + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        host.confirm(this, message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        host.confirm(this, message + " / " + detail, options, listener);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        host.show(parameter, this, null);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes open child forms, raises beforeClosed, then hands the returned data to the close call-back. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        host.children(this).forEach(HostView::close);
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /**
     * beforeDoOperation (a cancel stops it), then by the operation's kind: save and submit run the
     * operation plug-ins' validators and, without errors, store the data (submit sets billstatus
     * "B") and call endOperationTransaction; delete removes the stored record; then afterDoOperation,
     * after which close closes the form.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        String kind = meta.getOperationKind(operateKey);
        FormOperate operate = kind == null || "donothing".equals(kind) ? new Donothing(operateKey) : new FormOperate(operateKey);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject data = model.getDataEntity();
        if ("save".equals(kind) || "submit".equals(kind)) {
            List<AbstractOperationServicePlugIn> services = new ArrayList<>();
            for (String className : meta.getOperationPlugins(operateKey)) {
                try {
                    services.add((AbstractOperationServicePlugIn) Class.forName(className).newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot load operation plug-in " + className, e);
                }
            }
            AddValidatorsEventArgs args = new AddValidatorsEventArgs();
            services.forEach(s -> s.onAddValidators(args));
            for (AbstractValidator validator : args.getValidators()) {
                validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(data)});
                validator.validate();
                result.getErrors().addAll(validator.getErrors());
            }
            result.getErrors().forEach(m -> host.message(this, "error", m));
            result.setSuccess(result.getErrors().isEmpty());
            if (result.isSuccess()) {
                if ("submit".equals(kind)) {
                    data.set("billstatus", "B");
                }
                DataStore.get().save(data);
                services.forEach(s -> s.endOperationTransaction(new EndOperationTransactionArgs(new DynamicObject[]{data})));
            }
        } else if ("delete".equals(kind)) {
            DataStore.get().delete(meta.getNumber(), new QFilter("id", "=", data.getPkValue()).toArray());
        }
        if (kind != null && !"donothing".equals(kind)) {
            host.message(this, "operation", operateKey + (result.isSuccess() ? " succeeded" : " failed"));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        if ("close".equals(kind)) {
            close();
        }
        return result;
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        host.clientCallBack(this, name);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The host selects list rows by primary key. */
    public void select(Object... pks) {
        selectedRows.clear();
        Arrays.stream(pks).forEach(pk -> selectedRows.add(new ListSelectedRow(pk)));
    }

    /** A click: the control's click listeners, then the operation of that key if the form has one. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null && meta.getOperationKind(key) == null) {
            throw new IllegalArgumentException(meta.getNumber() + " has no control or operation " + key);
        }
        if (control != null) {
            for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                listener.click(new EventObject(control));
            }
        }
        if (meta.getOperationKind(key) != null) {
            invokeOperation(key);
        }
    }

    /**
     * F7 on a basedata field: the beforeF7Select listeners get a list parameter; unless one cancels,
     * the referenced entity's rows that pass its filter are listed (null when cancelled).
     */
    public List<DynamicObject> f7(String field, int row) {
        BasedataEdit edit = getControl(field);
        DynamicProperty property = property(field);
        lastF7 = new ListShowParameter();
        lastF7.setFormId(property.getRefEntity());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, property, lastF7, row);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(lastF7.getListFilterParameter().getQFilters());
        filters.add(lastF7.getListFilterParameter().getFilter());
        return Arrays.asList(DataStore.get().load(property.getRefEntity(), filters.toArray(new QFilter[0])));
    }

    /** Chooses a tab page and tells the tab's listeners. */
    public void selectTab(String page) {
        for (String key : meta.getControlKeys()) {
            if ("tab".equals(meta.getControlKind(key)) && meta.getTabPages(key).contains(page)) {
                Tab tab = getControl(key);
                tab.activeTab(page);
                for (TabSelectListener listener : new ArrayList<>(tab.getTabSelectListeners())) {
                    listener.tabSelected(new TabSelectEvent(tab, page));
                }
                return;
            }
        }
        throw new IllegalArgumentException(meta.getNumber() + " has no tab page " + page);
    }

    /** A click on a link in a row of the entry grid that listens to links; the row becomes current. */
    public void link(int row) {
        for (DynamicProperty property : meta.getType().getProperties().values()) {
            EntryGrid grid = property.isEntry() ? getControl(property.getName()) : null;
            if (grid != null && !grid.getHyperLinkListeners().isEmpty()) {
                grid.selectRows(new int[]{row});
                model.setEntryCurrentRowIndex(property.getName(), row);
                for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperLinkListeners())) {
                    listener.hyperLinkClick(new HyperLinkClickEvent(grid, property.getName(), row));
                }
                return;
            }
        }
        throw new IllegalArgumentException(meta.getNumber() + " has no grid with links");
    }

    /** A list form's rows: its entity's stored rows, its columns. */
    public List<DynamicObject> listRows() {
        JSONObject list = meta.getList();
        return Arrays.asList(DataStore.get().load(list.getString("entity"), new QFilter[0]));
    }

    @Override
    public String toString() {
        return meta.getNumber();
    }
}
