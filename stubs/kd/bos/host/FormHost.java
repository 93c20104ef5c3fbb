// Host stand-in (not part of the product): the platform's UI runtime. It opens forms by number,
// keeps the open views and what they showed (notifications, confirms), answers confirms, delivers
// client call-backs and waits for pool tasks after each action.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class FormHost {
    private final Map<String, HostView> views = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<Object[]> clientCallBacks = new ArrayList<>();
    private Object[] confirm;

    /** A host over a store seeded from the data file's JSON. */
    public FormHost(String dataJson) {
        DataStore.seed(dataJson);
    }

    /** Opens a form by number with custom params, as a child of parent (or at the top when null). */
    public HostView open(String formId, Map<String, Object> params, HostView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(params);
        return show(parameter, parent, null);
    }

    /** Opens a stored record of a form. */
    public HostView load(String formId, Object pk, HostView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return show(parameter, parent, pk);
    }

    /** Opens a form; null when preOpenForm cancels it. */
    public HostView show(FormShowParameter parameter, HostView parent, Object pk) {
        HostView view = new HostView(this, parameter, parent);
        if (!view.preOpen()) {
            return null;
        }
        view.start(pk);
        return view;
    }

    void register(HostView view) {
        views.put(view.getPageId(), view);
    }

    public HostView view(String pageId) {
        return views.get(pageId);
    }

    /** The open views, oldest first. */
    public List<HostView> openViews() {
        return views.values().stream().filter(v -> !v.isClosed()).collect(Collectors.toList());
    }

    /** The view the user is on: the newest open one. */
    public HostView current() {
        List<HostView> open = openViews();
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    List<HostView> children(HostView parent) {
        return openViews().stream().filter(v -> v.getParentView() == parent).collect(Collectors.toList());
    }

    void message(HostView view, String kind, String text) {
        messages.add("[" + view.getEntityId() + "] " + kind + ": " + text);
    }

    /** Every notification, message, confirm and operation outcome shown so far, in order. */
    public List<String> messages() {
        return messages;
    }

    void confirm(HostView view, String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = new Object[]{view, listener, options};
        message(view, "confirm(" + options + ")", text);
    }

    /** Answers the confirm on show; the OK of an OK-only box answers Yes. */
    public void answer(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm is shown");
        }
        Object[] shown = confirm;
        confirm = null;
        ConfirmCallBackListener listener = (ConfirmCallBackListener) shown[1];
        MessageBoxResult answer = shown[2] == MessageBoxOptions.OK ? MessageBoxResult.Yes : result;
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(shown[0], listener.getCallBackId(), answer));
        }
        settle();
    }

    void clientCallBack(HostView view, String name) {
        clientCallBacks.add(new Object[]{view, name});
    }

    /** Ends the current action: waits for pool tasks and delivers queued client call-backs. */
    public void settle() {
        Tasks.await();
        while (!clientCallBacks.isEmpty()) {
            Object[] next = clientCallBacks.remove(0);
            HostView view = (HostView) next[0];
            if (!view.isClosed()) {
                ClientCallBackEvent e = new ClientCallBackEvent(view, (String) next[1]);
                view.getPlugIns().forEach(p -> ((kd.bos.form.plugin.AbstractFormPlugin) p).clientCallBack(e));
            }
            Tasks.await();
        }
    }
}
