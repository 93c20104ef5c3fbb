/*
 * Tests the til_query_scheme dialog. It opens with a data-source code, a bill type, an entry key,
 * one extra filter column and a default filter JSON. The helpers read the filter grid's columns,
 * its condition as JSON, and the scheme list, where "*" marks the default. Schemes belong to a
 * page key made of the data-source code and the entry key. The tests cover captions and columns
 * per source, picking, saving, deleting, setting defaults and returning a scheme.
 */
package kd.taxc.til.formplugin.queryscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.til.TestHost;

class SchemeSaveExtPluginTest {
    private final FormHost host = TestHost.start("schemes.json");

    private HostView open(String dataSource, String billType) {
        Map<String, Object> params = new HashMap<>();
        params.put("datasources", dataSource);
        params.put("billType", billType);
        params.put("entryKey", "entryentity");
        // This extra column always comes last in the column lists below ("x:附加").
        params.put("filterConditonField", Collections.singletonList(JSON.parseObject("{\"fieldName\":\"x\",\"fieldCaption\":\"附加\"}")));
        // The default filter's 2026-01 period appears in the grid's first condition.
        params.put("defaultFilter", "{\"filterRow\":[{\"FieldName\":\"tax_period\",\"Value\":\"2026-01\"}]}");
        return host.open("til_query_scheme", params, null);
    }

    private static String columns(HostView dialog) {
        FilterGrid grid = dialog.getControl("filter");
        return grid.getFilterColumns().stream().map(c -> c.get("fieldName") + ":" + c.get("fieldCaption")).collect(Collectors.joining(","));
    }

    private static String condition(HostView dialog) {
        return JSON.toJSONString(((FilterGrid) dialog.getControl("filter")).getFilterGridState().getFilterCondition());
    }

    private static List<String> schemes(HostView dialog) {
        return dialog.getModel().getEntryEntity("scheme_entry").stream()
                .map(r -> r.getString("schemename_entry") + (r.getBoolean("isdefaultscheme_entry") ? "*" : "")).collect(Collectors.toList());
    }

    @Test
    void okReturnsThePickedSchemesFilterToTheParent() {
        HostView dialog = open("4", "til_ncp_accounting");
        // Picks the first scheme under page key "4entryentity"; ok then returns it to the parent.
        dialog.link(0);
        dialog.click("btnok");
        JSONObject data = (JSONObject) dialog.getReturnData();
        assertTrue(dialog.isClosed());
        assertEquals("true", data.get("DBData"));
        assertEquals(3L, data.get("schemeid"));
        assertEquals("{\"filterRow\":[{\"FieldName\":\"org.name\"}]}", data.get("filtervalue"));
        assertEquals("entryentity", data.get("entryKey"));
        assertEquals("til_ncp_accounting", data.get("billEntity"));
        // The page key joins the data-source code and the entry key: "4" + "entryentity".
        assertEquals("4entryentity", data.get("pagekey"));
    }

    @Test
    void dialogTakesCaptionColumnsAndLabelFromTheDataSourceEntity() {
        HostView invoice = open("3", "rim_invoice");
        assertEquals("农产品发票", invoice.getFormShowParameter().getCaption());
        assertEquals("tax_org.name:组织,invoice_amount:合计金额,transport_deduction:进项状态,tax_period:所属税期,"
                + "goods_code:税收分类编码,spec_model:规格,detail_amount:不含税金额,x:附加", columns(invoice));
        assertTrue(condition(invoice).contains("2026-01"));
        assertEquals("进项发票", ((Label) invoice.getControl("filtername")).getText());

        HostView accounting = open("4", "til_ncp_accounting");
        assertEquals("农产品核算台账", accounting.getFormShowParameter().getCaption());
        assertEquals("org.name:组织,tax_period:所属账期,goods_code:税收分类编码,spec_model:规格,detail_amount:不含税金额,x:附加", columns(accounting));

        // With no bill type the grid has no columns at all, not even the extra one, and no entity.
        HostView none = open("3", null);
        assertEquals("", columns(none));
        assertNull(((FilterGrid) none.getControl("filter")).getEntityNumber());
    }

    @Test
    void listShowsThePageKeysSchemesDefaultFirstAndAPickSetsItsFilter() {
        HostView dialog = open("3", "rim_invoice");
        // The default scheme 乙 is listed ahead of 甲.
        assertEquals("[乙*, 甲]", schemes(dialog).toString());
        dialog.link(1);
        // Picking 甲 loads its tax_period filter, and picking 乙 loads an empty filterRow.
        assertEquals("{\"filterRow\":[{\"FieldName\":\"tax_period\"}]}", condition(dialog));
        dialog.link(0);
        assertEquals("{\"filterRow\":[]}", condition(dialog));
    }

    @Test
    void saveStoresTheSchemeAndRefusesANameTakenUnderThePageKey() {
        HostView dialog = open("3", "rim_invoice");
        dialog.click("addscheme");
        dialog.getModel().setValue("schemename", "丙");
        dialog.click("savescheme");
        // The new scheme is stored under page key 3entryentity. It records this dialog's form id,
        // creator 1, and the grid's current condition as schemestr.
        DynamicObject saved = QueryServiceHelper.queryOne("til_query_condition_plan", "formid,creator,schemestr,pagekey",
                new QFilter("name", "=", "丙").and("pagekey", "=", "3entryentity").toArray());
        assertEquals("til_query_scheme", saved.getString("formid"));
        assertEquals(1L, saved.getLong("creator"));
        assertEquals(condition(dialog), saved.getString("schemestr"));
        // The new scheme 丙 appears after the default 乙 and before 甲.
        assertEquals("[乙*, 丙, 甲]", schemes(dialog).toString());

        dialog.click("addscheme");
        dialog.getModel().setValue("schemename", "甲");
        dialog.click("savescheme");
        // 甲 already exists under this page key, so the save is refused and the list keeps three
        // schemes.
        assertEquals("[til_query_scheme] tip: 方案名称已存在", TestHost.last(host));
        assertEquals(3, schemes(dialog).size());
    }

    @Test
    void deleteAndDefaultChangeTheSchemesAndTheirOrder() {
        HostView dialog = open("3", "rim_invoice");
        // Delete with no scheme picked only shows a tip.
        dialog.click("deletescheme");
        assertEquals("[til_query_scheme] tip: 请先选择方案", TestHost.last(host));
        dialog.link(1);
        // Making 甲 the default moves it to the top. Cancelling the default removes the star, and
        // the order goes back to 乙, 甲.
        dialog.click("setdefault");
        assertEquals("[甲*, 乙]", schemes(dialog).toString());
        dialog.click("canceldefault");
        assertEquals("[乙, 甲]", schemes(dialog).toString());
        dialog.link(0);
        // Deleting the picked 乙 removes it from both the list and the stored table.
        dialog.click("deletescheme");
        assertEquals("[甲]", schemes(dialog).toString());
        assertTrue(QueryServiceHelper.query("til_query_condition_plan", "id", new QFilter("name", "=", "乙").toArray()).isEmpty());
    }
}
