/*
 * Tests the til_project_select dialog, opened over the invoice list with the row's org 100,
 * projects 11 and 13, and an isSigle flag. The org F7 lists orgs related to the row's org. The
 * project F7 needs a chosen org and offers that org's projects. btnok returns the chosen project
 * ids under "project". With a null flag the org picker is single-select and the project picker
 * multi-select; with "1" the project picker is single-select.
 */
package kd.taxc.til.formplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.HostView;
import kd.taxc.til.TestHost;

class TilProjectSelectFormPluginTest {
    private final FormHost host = TestHost.start("dialogs.json");

    /**
     * Opens the invoice list first and then the picker as its child, passing the row's orgs,
     * projects and flag.
     */
    private HostView picker(String isSigle) {
        Map<String, Object> params = new HashMap<>();
        params.put("row_org", Collections.singletonList(100L));
        params.put("row_project", Arrays.asList(11L, 13L));
        params.put("isSigle", isSigle);
        return host.open("til_project_select", params, host.open("til_invoice_input_list", new HashMap<>(), null));
    }

    /**
     * Reduces F7 rows to their primary keys so the tests can compare plain id lists.
     */
    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void orgsFromTheTakeRelationPresetTheirFirstProjectAndOkReturnsIt() {
        HostView picker = picker(null);
        // For row org 100 the org F7 offers 200 and 300.
        assertEquals(Arrays.asList(200L, 300L), ids(picker.f7("org", 0)));
        assertFalse(picker.getLastF7().isMultiSelect());
        picker.getModel().setValue("org", Collections.singletonList(200L));
        // With org 200 chosen, the project F7 offers 11, 12 and 13, and 11 is preselected.
        assertEquals(Arrays.asList(11L, 12L, 13L), ids(picker.f7("project", 0)));
        assertTrue(picker.getLastF7().isMultiSelect());
        assertEquals(Collections.singletonList(11L), Arrays.asList(picker.getLastF7().getListSelectedRowCollection().getPrimaryKeyValues()));
        picker.click("btnok");
        assertTrue(picker.isClosed());
        assertEquals(Collections.singletonMap("project", Collections.singletonList(12L)), picker.getReturnData());
    }

    @Test
    void projectPickerNeedsAnOrgAndOkReturnsEveryChosenIdOrNone() {
        HostView picker = picker("1");
        // With no org chosen, the project F7 opens nothing and shows a tip asking for an org
        // first.
        assertNull(picker.f7("project", 0));
        assertEquals("[til_project_select] tip: 请先选择核算组织", TestHost.last(host));
        picker.click("btnok");
        // Ok with nothing chosen still returns the "project" key with an empty list.
        assertEquals(Collections.singletonMap("project", Collections.emptyList()), picker.getReturnData());

        picker = picker("1");
        picker.getModel().setValue("org", Arrays.asList(200L, 300L));
        picker.f7("project", 0);
        assertFalse(picker.getLastF7().isMultiSelect());
        picker.getModel().setValue("project", Arrays.asList(15L, 11L));
        picker.click("btnok");
        // The returned ids keep the order in which they were set, 15 before 11.
        assertEquals(Collections.singletonMap("project", Arrays.asList(15L, 11L)), picker.getReturnData());
    }
}
