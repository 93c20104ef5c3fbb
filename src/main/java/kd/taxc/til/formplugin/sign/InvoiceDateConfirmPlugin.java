/*
 * Dialog form plugin that stamps a date, the current user and a status of "1" onto selected
 * tdm_invoice_input records. initialize hides whichever date field the caller's itemkey does not
 * use. The save click reads the same itemkey to pick the matching field set and date, loads the
 * records whose ids arrive in the selectrows parameter, saves them, closes the dialog and notifies
 * the parent view.
 */
package kd.taxc.til.formplugin.sign;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class InvoiceDateConfirmPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"save"});
    }

    @Override
    public void initialize() {

        String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemkey");
        // Only the exact key invoicearrivedsign keeps arriveddate visible; any other value,
        // including a missing one, keeps signdate, which matches the branch taken in click.
        if (StringUtils.equals("invoicearrivedsign", itemKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"signdate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"arriveddate"});
        }

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("save".equals(control.getKey())) {
            // Expected to hold the primary keys of the rows chosen in the opening list; they
            // become the id filter for the load below.
            List<Object> selectRowsPkIds = (List<Object>) this.getView().getFormShowParameter().getCustomParam("selectrows");
            String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemkey");
            String selectFields = null;
            Date targetDate = null;
            if ("invoicearrivedsign".equals(itemKey)) {
                selectFields = "id,invoicearriveddate,invoicearriveder,invoicearrivedstatus";
                targetDate = (Date) this.getModel().getValue("arriveddate");
            } else {
                selectFields = "id,receiptdate,receipter,signstatus";
                targetDate = (Date) this.getModel().getValue("signdate");
            }
            // Index 0 is id, and indexes 1 to 3 are the date, user and status fields in that
            // order, which the loop below relies on for both field sets.
            String[] targetFields = selectFields.split(",");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdm_invoice_input", selectFields, new QFilter[]{new QFilter("id", "in", selectRowsPkIds)});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                // Copied into a new local because targetDate is reassigned above and the lambda
                // can only capture an effectively final variable.
                Date finalTargetDate = targetDate;
                Arrays.stream(dynamicObjects).forEach(o -> {
                    o.set(targetFields[1], finalTargetDate);
                    o.set(targetFields[2], RequestContext.get().getUserName());
                    o.set(targetFields[3], "1");
                });
            }
            SaveServiceHelper.update(dynamicObjects);
            this.getView().close();
            // Posted on the parent view because this dialog has just been closed.
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InvoiceDateConfirmPlugin_0", "taxc-til", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        }

    }
}
