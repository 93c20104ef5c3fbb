/*
 * Hosts a tab control named "tabap" and loads a list form inside the selected tab. The
 * adjust-record tab gets "til_draft_edit_list", and any other tab gets "til_proportion_bill_list".
 * Each tab's child form is opened at most once per page cache, and its page id is stored under a
 * key built from the tab key. Later selections of the same tab only send a form action to the
 * cached view.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TilEditSelectFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final String TABAP = "tabap";
    private static final String TAB_DATA_DETAIL = "tabap_data_detail";
    private static final String TAB_ADJUST_RECORD = "tabap_adjust_record";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tab selections are routed to tabSelected.
        this.addTabSelectListener(this, new String[]{TABAP});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tab that is current when the form is created is loaded right away, without waiting
        // for a selection event.
        Tab tab = this.getControl(TABAP);
        if(null != tab){
            showPage(tab.getCurrentTab());
        }
    }

    private void showPage(String currentTab) {
        // Every tab key other than the adjust-record key, including the data-detail tab, shows the
        // bill list.
        if(TAB_ADJUST_RECORD.equals(currentTab)){
            String listPageName = "til_draft_edit_list";
            showFormInnerTabPage("TilEditSelectFormPlugin", this.getView(),
                    this.getPageCache(), listPageName, currentTab);
        }else{
            String listPageName = "til_proportion_bill_list";
            showFormInnerTabPage("TilEditSelectFormPlugin", this.getView(),
                    this.getPageCache(), listPageName, currentTab);
        }
    }

    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        for(int i = 0; i < tabName.length; ++i) {
            Tab tab = this.getControl(tabName[i]);
            // A control name with no Tab behind it is skipped.
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        showPage(evt.getTabKey());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }



    private static void showFormInnerTabPage(String type, IFormView view, IPageCache pageCache,String pageName, String tbName) {
        // One cache key per tab key, so each tab opens its child form only once.
        String cacheKey = "loadtb-detail-" + tbName;
        String id = pageCache.get(cacheKey);
        if (id == null) {
            FormShowParameter parameter = new FormShowParameter();
            // The page id is read before showForm so it can be cached and later passed to
            // view.getView.
            String pageId = parameter.getPageId();
            parameter.setFormId(pageName);
            // The child is rendered inside the container whose key is the tab key.
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tbName);
            FormShowParameter upStepParameter = view.getFormShowParameter();
            // All of this form's parameters are copied first, and the entries below then overwrite
            // them. skssqq and skssqz are also passed as startDate and endDate.
            parameter.getCustomParams().putAll(upStepParameter.getCustomParams());

            String skssqq=(String) upStepParameter.getCustomParam("skssqq");
            String skssqz=(String) upStepParameter.getCustomParam("skssqz");
            parameter.setCustomParam("taxpayertype",upStepParameter.getCustomParam("taxpayertype"));
            parameter.setCustomParam("skssqq",skssqq);
            parameter.setCustomParam("skssqz",skssqz);
            parameter.setCustomParam("taxperiod",upStepParameter.getCustomParam("taxperiod"));
            parameter.setCustomParam("startDate",skssqq);
            parameter.setCustomParam("endDate",skssqz);

            //将上级页面中的caption传到这里，用于作此处页面title展示
            parameter.getCustomParams().put("caption", upStepParameter.getCaption());

            pageCache.put(cacheKey, pageId);
            view.showForm(parameter);
        } else {
            // For an already opened tab, no new form is shown.
            view.sendFormAction(view.getView(id));
        }

    }

}
