/*
 * Allocation dialog for til_in_transfer_out_bill entries, with one grid row per bill entry.
 * afterCreateNewData fills the grid from the bills whose ids are passed in pkids. In look mode it
 * copies the stored figures and locks the grid. In edit mode it derives the project and total
 * income from an income summary. propertyChanged keeps rate (project income / total income) and
 * allocateamount (registered tax × rate) in step as the user edits the grid. The OK click
 * validates the rows, writes the figures back onto the bill entries, marks each bill allocated,
 * saves and refreshes the parent list. The static mapper shared by all instances maps a type base
 * data id to the taxmethodtype codes counted as project income.
 */
package kd.taxc.til.formplugin.tio;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.business.tio.InTransferOutAllocateService;

/**
 * 分摊表单页面
 *
 */

public class InTransferOutAllocatePlugin extends AbstractFormPlugin {


    /**
     * Each instance rewrites the same two entries into the shared static map, so repeated
     * construction leaves it unchanged.
     */
    public InTransferOutAllocatePlugin() {
        mapper.put(NO_TAX, "3");
        mapper.put(SIMPLE_TAX, "4,5");
    }

    private static Log logger = LogFactory.getLog(InTransferOutAllocatePlugin.class);
    private static final String BTN_OK = "btnok";
    public static final long NO_TAX = 600402390817984513L;
    public static final long SIMPLE_TAX = 652718264492788736L;


    /**
     * Values are comma-separated taxmethodtype codes, split by getMapItems; ids with no entry
     * yield no codes and hence zero project income.
     */
    private static final Map<Long, String> mapper = new ConcurrentHashMap<>();


    @Override
    public void initialize() {
        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addPackageDataListener(event -> packageData(event));
    }

    /**
     * 用于将单据数据转换为前端表单数据.
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject rowData = e.getRowData();
        if ("rate".equals(columnDesc.getKey())) {
            // The stored rate is a fraction, so 0.3333 is shown as 33.33%; only the displayed text
            // changes, not the model value.
            BigDecimal percent = rowData.getBigDecimal("rate").multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP);
            e.setFormatValue(percent.toString() + "%");
        }

    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{BTN_OK});
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (BTN_OK.equals(control.getKey())) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");

            //过滤金额小于等于0数据
            Predicate<BigDecimal> decimalPredicate = a -> a.compareTo(BigDecimal.ZERO) <= 0;
            // Collects the seq of every row whose project income is zero or negative, so the error
            // can name them all at once, e.g. rows 2 and 5 give "2,5".
            List<String> pjSeqs = entryentity.stream().filter(s -> decimalPredicate.test(s.getBigDecimal("projectamount"))).map(s -> s.getString("seq")).collect(Collectors.toList());
            if (pjSeqs.size() > 0) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行项目收入应该大于0，请修改数据", "InTransferOutAllocatePlugin_2", "taxc-til", new Object[0]), pjSeqs.stream().collect(Collectors.joining(","))));
                return;
            }
            List<String> sumIncomeSeqs = entryentity.stream().filter(s -> decimalPredicate.test(s.getBigDecimal("sumincome"))).map(s -> s.getString("seq")).collect(Collectors.toList());
            if (sumIncomeSeqs.size() > 0) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行收入总额应该大于0，请修改数据", "InTransferOutAllocatePlugin_1", "taxc-til", new Object[0]), sumIncomeSeqs.stream().collect(Collectors.joining(","))));
                return;
            }
            //查单，并设置已分摊
            Map<String, List<DynamicObject>> rowsByBillId = entryentity.stream().collect(Collectors.groupingBy(s -> s.getString("mainid")));
            DynamicObjectCollection saveDatas = new DynamicObjectCollection();
            // The mainid strings are turned back into Long keys for the load.
            Object[] pkArray = rowsByBillId.keySet().stream().map(Long::valueOf).toArray();
            DynamicObject[] dynamicObjectAry = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType("til_in_transfer_out_bill"));
            if (dynamicObjectAry != null) {
                for (DynamicObject dynamicObject : dynamicObjectAry) {
                    // Every loaded bill is marked with allocation state "3" regardless of how many
                    // of its entries changed.
                    dynamicObject.set("allocatestate", "3");
                    DynamicObjectCollection billEntries = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject object : billEntries) {
                        // Matches the bill entry to its grid row by entry id; every entry of a
                        // loaded bill must have a grid row, since Optional.get throws when no row
                        // matches.
                        DynamicObject filterObj = rowsByBillId.get(dynamicObject.getPkValue().toString()).stream().filter(s -> s.getLong("entityid") == object.getLong("id")).findFirst().get();
                        object.set("projectamount", filterObj.getBigDecimal("projectamount"));
                        object.set("sumincome", filterObj.getBigDecimal("sumincome"));
                        // The bill's amount field receives the grid's computed allocateamount.
                        object.set("amount", filterObj.getBigDecimal("allocateamount"));
                        object.set("type", filterObj.getString("type"));
                        object.set("typebasedata", filterObj.getLong("typebasedata.id"));
                    }
                    saveDatas.add(dynamicObject);
                }
            }
            getView().close();
            // Saving happens after the dialog is closed; the parent list is then refreshed so it
            // shows the new state and amounts.
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
            BillList billList = getView().getParentView().getControl("billlistap");
            billList.refreshData();
            getView().sendFormAction(getView().getParentView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is used to find the row, so one row is recalculated per
        // event.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("projectamount".equals(name) || "sumincome".equals(name)) {
            // Rate is set first because setAllocateamount reads it back from the model for the
            // same row.
            setRateValue(e);
            setAllocateamount(rowIndex);
        }
        getView().updateView("entryentity");
        getView().sendFormAction(getView());

    }

    private void setRateValue(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal projectamount = (BigDecimal) getModel().getValue("projectamount", rowIndex);
        BigDecimal sumincome = (BigDecimal) getModel().getValue("sumincome", rowIndex);
        // A zero total income gives a zero rate instead of a division by zero.
        if (sumincome.compareTo(BigDecimal.ZERO) == 0) {
            getModel().setValue("rate", BigDecimal.ZERO, rowIndex);
            return;
        }
        // Rounded to four places, half up: 300 / 900 gives 0.3333.
        BigDecimal rate = projectamount.divide(sumincome, 4, BigDecimal.ROUND_HALF_UP);
        // A rate above 1 means project income exceeds total income, e.g. 1000 / 900 = 1.1111; the
        // edited value is restored and the rate field is left as it was.
        if (rate.compareTo(BigDecimal.ONE) > 0) {
            getView().showErrorNotification(ResManager.loadKDString("分摊税额应小于等于本次登记税额，请修改数据", "InTransferOutAllocatePlugin_0", "taxc-til", new Object[0]));
            rollbackPropertyChange(e);
            return;
        }
        getModel().setValue("rate", rate, rowIndex);
    }

    private void setAllocateamount(int rowIndex) {
        // 根据分摊占比、登记税额计算分摊税额
        BigDecimal signtaxamount = (BigDecimal) getModel().getValue("signtaxamount", rowIndex);
        BigDecimal rate = (BigDecimal) getModel().getValue("rate", rowIndex);
        // Multiplied without rounding here: 150 × 0.3333 gives 49.9950.
        BigDecimal allocateamount = signtaxamount.multiply(rate);
        getModel().setValue("allocateamount", allocateamount, rowIndex);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //操作类型 查看:look 编辑：edit
        String type = (String) customParams.get("type");
        List<Long> pkids = (List<Long>) customParams.get("pkids");
        // The entryentity fields are selected alongside the header fields, so the query returns
        // one flat row per bill entry, with the header values repeated; the grid therefore gets
        // one row per entry.
        String selectFields = "id,org,checkorg,billno,datasource,transferdate,signamount,signtype,projecttype," +
                "entryentity.id as entityid ,entryentity.seq as seq ,entryentity.type as type," +
                "entryentity.typebasedata.id as typebasedataId,entryentity.amount as amount, " +
                "entryentity.projectamount as projectamount,entryentity.sumincome as sumincome";

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("til_in_transfer_out_bill", selectFields,
                new QFilter[]{new QFilter("id", "in", pkids)});
        // With no matching bills the grid keeps whatever rows the form was created with.
        if (dynamicObjects.size() == 0) {
            return;
        }
        IDataModel model = this.getModel();
        // The bulk fill runs between beginInit and endInit, and the grid is redrawn once at the
        // end.
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            getModel().setValue("mainid", dynamicObject.get("id"), index);
            getModel().setValue("org", dynamicObject.get("org"), index);
            getModel().setValue("checkorg", dynamicObject.get("checkorg"), index);
            getModel().setValue("billno", dynamicObject.getString("billno"), index);
            getModel().setValue("datasource", dynamicObject.getString("datasource"), index);
            getModel().setValue("transferdate", dynamicObject.getDate("transferdate"), index);
            getModel().setValue("signtaxamount", dynamicObject.getBigDecimal("signamount"), index);
            getModel().setValue("signtype", dynamicObject.getString("signtype"), index);
            getModel().setValue("projecttype", dynamicObject.getString("projecttype"), index);
            getModel().setValue("entityid", dynamicObject.getLong("entityid"), index);
            // Look mode shows the stored values and recomputes only the rate. Any type other than
            // look or edit fills just the header columns.
            if (type.equals("look")) {
                getModel().setValue("type", dynamicObject.getString("type"), index);
                getModel().setValue("typebasedata", dynamicObject.getLong("typebasedataId"), index);
                getModel().setValue("projectamount", dynamicObject.getBigDecimal("projectamount"), index);
                getModel().setValue("sumincome", dynamicObject.getBigDecimal("sumincome"), index);
                BigDecimal rate = getRate(dynamicObject.getBigDecimal("projectamount"), dynamicObject.getBigDecimal("sumincome"));
                getModel().setValue("rate", rate, index);
                getModel().setValue("allocateamount", dynamicObject.getBigDecimal("amount"), index);
                // Called once per row, but its effect is the same: the whole grid becomes
                // read-only.
                getView().setEnable(false, "entryentity");
            } else if (type.equals("edit")) {
                DynamicObjectCollection incomeSummary = InTransferOutAllocateService.getIncomeSummary(dynamicObject);
                Long jxTypeId = getTypeBaseDataId(dynamicObject);
                getModel().setValue("typebasedata", jxTypeId, index);
                // Project income is the sum of taxamount over summary rows whose taxmethodtype is
                // mapped to the chosen type, e.g. NO_TAX with rows 3:100, 4:50 and 1:250 gives
                // 100.
                BigDecimal projectamount = incomeSummary.stream().filter(s -> getMapItems(jxTypeId).contains(s.getString("taxmethodtype"))).map(s -> s.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                getModel().setValue("projectamount", projectamount, index);
                // Total income sums every summary row regardless of code, so the example above
                // gives 400 and a rate of 0.25.
                BigDecimal sumincome = incomeSummary.stream().map(s -> s.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                getModel().setValue("sumincome", sumincome, index);
                BigDecimal rate = getRate(projectamount, sumincome);
                getModel().setValue("rate", rate, index);
                // Continuing the example, a signamount of 200 gives an allocateamount of 200 ×
                // 0.25 = 50.
                getModel().setValue("allocateamount", dynamicObject.getBigDecimal("signamount").multiply(rate), index);
            }
            index++;
        }
        model.endInit();
        getView().updateView("entryentity");
    }

    private Long getTypeBaseDataId(DynamicObject dynamicObject) {
        // Project type "4" picks the type by entry position, "3" and "2" force a fixed type, and
        // any other value keeps the type stored on the entry.
        String projecttype = dynamicObject.getString("projecttype");
        if ("4".equals(projecttype)) {
            return getRowTypeBaseData(dynamicObject.getInt("seq"));
        } else if ("3".equals(projecttype)) {
            return SIMPLE_TAX;
        } else if ("2".equals(projecttype)) {
            return NO_TAX;
        }
        return dynamicObject.getLong("typebasedataId");
    }

    private Long getRowTypeBaseData(int seq) {
        // Only seq 1 and 2 are mapped; any other seq returns null, which then leaves the type
        // empty.
        Map<Integer, Long> rowMap = new HashMap<>(16);
        rowMap.put(1, NO_TAX);
        rowMap.put(2, SIMPLE_TAX);
        return rowMap.get(seq);
    }

    private BigDecimal getRate(BigDecimal projectamount, BigDecimal sumincome) {
        // Mirrors setRateValue's rounding and zero guard but does not reject rates above 1.
        if (sumincome.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return projectamount.divide(sumincome, 4, BigDecimal.ROUND_HALF_UP);
    }

    private List getMapItems(Long typeBaseDataId) {
        String codes = mapper.get(typeBaseDataId);
        // A blank or missing code string yields an empty list, so no summary row matches.
        if (StringUtil.isBlank(codes)) {
            return Lists.newArrayList();
        }
        return Arrays.stream(codes.split(",")).collect(Collectors.toList());
    }

    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Restores only the first change's old value, at that change's row and field.
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        getModel().setValue(name, oldValue, rowIndex);
    }

}
