/*
 * Lets the user pick prepayment projects (entity tcvat_prepay_project_info) for chosen
 * organizations and hands the selected project ids back to the calling form. The plugin registers
 * itself as the F7 lookup listener on both the org and project fields. beforeF7Select narrows each
 * lookup list using the org value in the model and the custom parameters isSigle, row_project and
 * row_org passed in by the parent. propertyChanged resets the project field whenever org changes,
 * and click on the OK button gathers the project ids, returns them to the parent and closes the
 * view.
 */
package kd.taxc.til.formplugin.project;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class TilProjectSelectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the confirm button; it is registered in registerListener and matched by key in click.
     */
    private static final String BTNOK = "btnok";
    /**
     * 预缴项目实体
     */
    private static final String PROJECT_ENTITY = "tcvat_prepay_project_info";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the OK button's clicks would never reach click.
        this.addClickListeners(new String[]{BTNOK});
    }

    @Override
    public void initialize() {

        // Both lookups call the same beforeF7Select, which branches on the property name of the
        // field being opened.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (btn.getKey().equals(BTNOK)) {
                HashMap<String, Object> returnData = new HashMap<>();

                // The project value is either one DynamicObject or a list of rows, each of which
                // wraps the referenced project record under fbasedataid.
                Object project = this.getModel().getValue("project");
                // If project is null or of any other type, this list stays empty and the parent
                // receives no ids.
                List<Long> projectids = new ArrayList<>(4);

                if (project instanceof DynamicObject) {
                    projectids.add(((DynamicObject) project).getLong("id"));

                } else if (project instanceof List) {
                    // For example, two rows that reference projects 11 and 12 give [11, 12].
                    projectids = ((List<DynamicObject>) project).stream()
                            .map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toList());

                }
                // The parent always gets the key project mapped to a List<Long>, which may be
                // empty.
                returnData.put("project", projectids);
                this.getView().returnDataToParent(returnData);
                this.getView().close();


            }

        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // This value comes from the parent's show parameters: "1" means single select, and any
        // other value, including null, leaves the project lookup multi-select.
        Object isSigle = this.getView().getFormShowParameter().getCustomParam("isSigle");


        // The cast assumes the F7 lookup opens as a list form, which is where the filter and the
        // preselected rows are set.
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();

        if (beforeF7SelectEvent.getProperty().getName().equals("project")) {

            // The org value is read as a collection of rows; if it is empty, the lookup is
            // cancelled and a tip is shown instead of listing every project.
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");

            if (EmptyCheckUtils.isEmpty(org)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择核算组织", "TilProjectSelectFormPlugin_0", "taxc-til", new Object[0]));
                // 没有核算组织，无法选择预缴项目
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // Each row's fbasedataid id goes into the org filter. The lookup then lists only
            // projects of those orgs whose projectstatus is not close.
            List<Long> orgids = org.stream()
                    .map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toList());

            // 只能选择当前核算组织下的预缴项目
            listFilterParameter.setFilter(new QFilter("org", "in", orgids).and("projectstatus", "!=", "close"));

            // 如果isSigle为1，说明是单选
            formShowParameter.setMultiSelect(!"1".equals(isSigle));

            // row_project carries ids from the parent that should appear already ticked in the
            // lookup. Ids whose project does not have status C are left out of the preselection.
            Object row_project = this.getView().getFormShowParameter().getCustomParam("row_project");
            if (row_project != null) {
                List<Long> projectids = (List<Long>) row_project;
                if (projectids.size() > 0) {

                    ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

                    // Each project found becomes a selected row holding its name, number and
                    // primary key, so the list can mark it.
                    DynamicObjectCollection query = QueryServiceHelper.query(PROJECT_ENTITY,
                            "id,name,number", new QFilter[]{new QFilter("id", "in", projectids).and("status", "=", "C")});
                    for (DynamicObject project : query) {
                        ListSelectedRow row = new ListSelectedRow();
                        row.setName(project.getString("name"));
                        row.setNumber(project.getString("number"));
                        row.setPrimaryKeyValue(project.get("id"));

                        listSelectedRowCollection.add(row);
                    }

                    formShowParameter.setListSelectedRowCollection(listSelectedRowCollection);

                }

            }

        } else if (beforeF7SelectEvent.getProperty().getName().equals("org")) {
            // row_org is an id list from the parent. It is passed to getOrgTakeRelation with the
            // current date as both dates, and the ids that come back become the id filter of the
            // org lookup.
            List<Long> row_org = (List<Long>) this.getView().getFormShowParameter().getCustomParam("row_org");

            List<Long> orgTakeRelation = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(row_org, new Date(), new Date());

            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            // The permitted-org intersection is added only when a permission result exists, the
            // user lacks all-org permission and the permitted set is non-empty. Otherwise only the
            // relation ids filter the list.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm() &&
                    EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
                listFilterParameter.setFilter(new QFilter("id", "in", orgTakeRelation).and("id", "in", hasPermOrgResult.getHasPermOrgs()));
            } else {
                listFilterParameter.setFilter(new QFilter("id", "in", orgTakeRelation));
            }

            // The org lookup is single-select whatever isSigle holds.
            formShowParameter.setMultiSelect(false);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to org trigger anything here; other fields are ignored.
        if (e.getProperty().getName().equals("org")) {
            ChangeData[] changeData = e.getChangeSet();
            if (changeData != null && changeData.length > 0) {
                // Only the first change entry's new value is used.
                DynamicObjectCollection org = (DynamicObjectCollection) changeData[0].getNewValue();
                // The project is cleared first, so a project from a previously chosen org never
                // stays selected.
                this.getModel().setValue("project", null);

                if (!EmptyCheckUtils.isEmpty(org)) {

                    List<Long> orgids = org.stream()
                            .map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toList());

                    // Uses the same rules as the project lookup plus status C, sorted by number
                    // ascending. For example, matching projects P002 and P001 lead to P001 being
                    // chosen by default.
                    QFilter filter = new QFilter("org", "in", orgids).and("projectstatus", "!=", "close").and("status", "=", "C");
                    DynamicObjectCollection query = QueryServiceHelper.query(PROJECT_ENTITY,
                            "id,name,number,masterid", filter.toArray(), "number asc");
                    if (query.size() > 0) {
                        // The id is wrapped in a one-element array, the form the project field is
                        // set with here.
                        this.getModel().setValue("project", new Long[]{query.get(0).getLong("id")});
                    }

                }
                // Pushes the cleared or defaulted project value to the client.
                this.getView().updateView("project");

            }
        }
    }
}
