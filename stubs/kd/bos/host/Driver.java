// Host stand-in (not part of the product): the example's start. Reads a data file and an actions
// file, one action a line, runs each on the form host and prints what the views show.
//   open FORM [k=v ...]   load FORM ID   select ID ...   set FIELD VALUE [ROW]   click KEY   op KEY
//   confirm Yes|No|Cancel   f7 FIELD [ROW]   tab KEY   link ROW   close   print   store ENTITY
// Values are read as JSON where they parse (numbers, [lists], "texts"), else as plain text.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class Driver {
    private final FormHost host;
    private int shownMessages;

    private Driver(FormHost host) {
        this.host = host;
    }

    /**
     * In place of a user working in a browser, actions come one per line from a file, and settle
     * runs after each action. An action that throws has its exception printed, and the next line
     * still runs.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: Driver DATA.json ACTIONS.txt");
            System.exit(2);
        }
        Driver driver = new Driver(new FormHost(read(args[0])));
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                try {
                    driver.run(line.trim().split("\\s+"));
                    driver.host.settle();
                } catch (RuntimeException e) {
                    System.out.println("  ! " + e);
                }
                driver.printMessages();
            }
        }
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private void run(String[] a) {
        HostView view = host.current();
        switch (a[0]) {
            case "open":
                Map<String, Object> params = new LinkedHashMap<>();
                for (String pair : Arrays.copyOfRange(a, 2, a.length)) {
                    params.put(pair.substring(0, pair.indexOf('=')), value(pair.substring(pair.indexOf('=') + 1)));
                }
                host.open(a[1], params, view);
                break;
            case "load":
                host.load(a[1], value(a[2]), view);
                break;
            case "select":
                view.select(Arrays.stream(a, 1, a.length).map(Driver::value).toArray());
                break;
            case "set":
                view.getModel().setValue(a[1], value(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : -1);
                break;
            case "click":
                view.click(a[1]);
                break;
            case "op":
                view.invokeOperation(a[1]);
                break;
            case "confirm":
                host.answer(MessageBoxResult.valueOf(a[1]));
                break;
            case "f7":
                List<DynamicObject> rows = view.f7(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 0);
                ListShowParameter list = view.getLastF7();
                System.out.println(rows == null ? "  f7 cancelled" : "  f7 " + list.getFormId() + " multi=" + list.isMultiSelect()
                        + " preselected=" + Arrays.toString(list.getListSelectedRowCollection().getPrimaryKeyValues()));
                if (rows != null) {
                    rows.forEach(r -> System.out.println("    " + row(r)));
                }
                break;
            case "tab":
                boolean inTab = view.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer;
                (inTab ? view.getParentView() : view).selectTab(a[1]);
                break;
            case "link":
                view.link(Integer.parseInt(a[1]));
                break;
            case "close":
                view.close();
                break;
            case "print":
                if (view != null) {
                    print(view);
                }
                StringJoiner open = new StringJoiner(", ");
                host.openViews().forEach(v -> open.add(v.getEntityId()));
                System.out.println("  open views: " + open);
                break;
            case "store":
                for (DynamicObject r : DataStore.get().load(a[1], null)) {
                    System.out.println("  " + row(r));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + a[0]);
        }
        if (view != null) {
            printReturned(view);
        }
    }

    private static Object value(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** The data a closed form without a parent returned, which no parent takes. */
    private static void printReturned(HostView view) {
        if (view.isClosed() && view.getParentView() == null && view.getReturnData() != null) {
            System.out.println("  returned: " + JSON.toJSONString(view.getReturnData()));
        }
    }

    private void printMessages() {
        List<String> messages = host.messages();
        for (; shownMessages < messages.size(); shownMessages++) {
            System.out.println("  " + messages.get(shownMessages));
        }
    }

    private void print(HostView view) {
        HostView parent = view.getParentView();
        System.out.println("  == " + view.getEntityId() + " (" + view.getMeta().getName() + ")"
                + (parent == null ? "" : " in " + parent.getEntityId()) + " "
                + view.getFormShowParameter().getOpenStyle().getShowType()
                + (view.getFormShowParameter().getOpenStyle().getTargetKey() == null ? "" : " " + view.getFormShowParameter().getOpenStyle().getTargetKey())
                + (view.getFormShowParameter().getCaption() == null ? "" : " caption=" + view.getFormShowParameter().getCaption()));
        if (!view.getFormShowParameter().getCustomParams().isEmpty()) {
            System.out.println("  params: " + new TreeMap<>(view.getFormShowParameter().getCustomParams()));
        }
        if (view.getMeta().getList() != null) {
            StringJoiner filters = new StringJoiner(", ");
            for (FilterColumn column : view.getFilterColumns()) {
                filters.add(column.getFieldName() + "=" + column.getDefaultValue());
            }
            System.out.println("  filter: " + filters + "  selected: " + Arrays.toString(view.getSelectedRows().getPrimaryKeyValues()));
            for (DynamicObject r : view.listRows()) {
                StringJoiner s = new StringJoiner(" ");
                for (Object column : view.getMeta().getList().getJSONArray("columns")) {
                    s.add(column + "=" + text(r.get(column.toString())));
                }
                System.out.println("    " + s);
            }
        } else {
            DynamicObject data = view.getModel().getDataEntity();
            StringJoiner header = new StringJoiner(" ");
            for (DynamicProperty p : data.getDynamicObjectType().getProperties().values()) {
                if (!p.isEntry()) {
                    header.add(p.getName() + "=" + text(data.get(p.getName())));
                }
            }
            System.out.println("  " + header);
            for (DynamicProperty p : data.getDynamicObjectType().getProperties().values()) {
                if (p.isEntry()) {
                    printEntry(view, p.getName(), data.getDynamicObjectCollection(p.getName()));
                }
            }
        }
        printStates(view.getStates());
        for (Control control : view.getControls().values()) {
            String state = controlState(control);
            if (state != null) {
                System.out.println("  " + control.getKey() + ": " + state);
            }
        }
    }

    /** States grouped: "hidden: a, b", and per row "rows 0,1 disabled: c, d". */
    private static void printStates(Map<String, Boolean> states) {
        Map<String, Map<String, String>> groups = new TreeMap<>();
        states.forEach((key, value) -> {
            boolean visible = key.endsWith(".visible");
            String state = visible ? (value ? "shown" : "hidden") : (value ? "enabled" : "disabled");
            String field = key.substring(0, key.lastIndexOf('.'));
            String row = field.contains(":") ? field.substring(0, field.indexOf(':')) : "";
            groups.computeIfAbsent(state, k -> new TreeMap<>()).merge(row, field.substring(field.indexOf(':') + 1), (a, b) -> a + ", " + b);
        });
        groups.forEach((state, rows) -> {
            Map<String, String> rowsByFields = new LinkedHashMap<>();
            rows.forEach((row, fields) -> rowsByFields.merge(fields, row, (a, b) -> a + "," + b));
            rowsByFields.forEach((fields, row) -> System.out.println("  " + (row.isEmpty() ? "" : "rows " + row + " ") + state + ": " + fields));
        });
    }

    private void printEntry(HostView view, String entry, DynamicObjectCollection rows) {
        System.out.println("  " + entry + ": " + rows.size() + " rows");
        EntryGrid grid = view.getControl(entry);
        for (DynamicObject r : rows) {
            StringJoiner s = new StringJoiner(" ");
            for (DynamicProperty p : r.getDynamicObjectType().getProperties().values()) {
                Object shown = r.get(p.getName());
                FieldEdit column = view.getControl(p.getName());
                for (PackageDataListener listener : grid.getPackageDataListeners()) {
                    PackageDataEvent e = new PackageDataEvent(column, r);
                    listener.packageData(e);
                    shown = e.getFormatValue() != null ? e.getFormatValue() : shown;
                }
                s.add(p.getName() + "=" + text(shown));
            }
            System.out.println("    " + s);
        }
    }

    private static String controlState(Control control) {
        if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
            return "must input";
        }
        if (control instanceof Label) {
            return "text=" + ((Label) control).getText();
        }
        if (control instanceof Tab) {
            return "current tab=" + ((Tab) control).getCurrentTab();
        }
        if (control instanceof BillList) {
            return "refreshed " + ((BillList) control).getRefreshCount() + " times";
        }
        if (control instanceof FilterGrid) {
            FilterGrid grid = (FilterGrid) control;
            List<String> columns = new ArrayList<>();
            grid.getFilterColumns().forEach(c -> columns.add(c.get("fieldName") + ":" + c.get("fieldCaption")));
            return "entity=" + grid.getEntityNumber() + " columns=" + columns
                    + " condition=" + JSON.toJSONString(grid.getFilterGridState().getFilterCondition());
        }
        if (control instanceof CardEntry) {
            return "card=" + ((CardEntry) control).getSelectedCard() + " " + ((CardEntry) control).getChildStates();
        }
        if (control instanceof EntryGrid && ((EntryGrid) control).getSelectRows().length > 0) {
            return "selected rows=" + Arrays.toString(((EntryGrid) control).getSelectRows());
        }
        return control instanceof PointLineChart ? control.toString() : null;
    }

    private static String row(DynamicObject r) {
        StringJoiner s = new StringJoiner(" ");
        for (DynamicProperty p : r.getDynamicObjectType().getProperties().values()) {
            s.add(p.getName() + "=" + text(r.get(p.getName())));
        }
        return s.toString();
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.getPkValue() + (ref.containsProperty("name") && ref.get("name") != null ? "(" + ref.get("name") + ")" : "");
        }
        if (value instanceof DynamicObjectCollection) {
            StringJoiner s = new StringJoiner(",", "[", "]");
            ((DynamicObjectCollection) value).forEach(r -> s.add(r.containsProperty("fbasedataid") ? text(r.get("fbasedataid")) : "row"));
            return s.toString();
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value, "yyyy-MM-dd");
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }
}
