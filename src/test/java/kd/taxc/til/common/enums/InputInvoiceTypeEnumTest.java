/*
 * Checks InputInvoiceTypeEnum lookup by code, that every non-zero code is listed under
 * ALL_INVOICE, and that each type's row filter accepts or rejects a row as its fields change.
 */
package kd.taxc.til.common.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InputInvoiceTypeEnumTest {

    @Test
    void findsTypeByCodeWithItsNameAndCodes() {
        InputInvoiceTypeEnum special = InputInvoiceTypeEnum.getInvoiceType(961639304377984000L);
        assertSame(InputInvoiceTypeEnum.SPECIAL_ELECTRON, special);
        assertEquals("增值税专用发票", special.getName());
        assertTrue(special.getCodeList().contains(961640097369875456L));
        // Code 0 maps to ALL_INVOICE, which is why the loop below lets a zero code skip the
        // containment check.
        assertSame(InputInvoiceTypeEnum.ALL_INVOICE, InputInvoiceTypeEnum.getInvoiceType(0L));
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            assertTrue(InputInvoiceTypeEnum.ALL_INVOICE.getCodeList().contains(type.getCode()) || type.getCode() == 0L);
        }
    }

    @Test
    void unknownOrNullCodeGivesNull() {
        assertNull(InputInvoiceTypeEnum.getInvoiceType(12345L));
        // A null code returns null instead of throwing.
        assertNull(InputInvoiceTypeEnum.getInvoiceType(null));
    }

    @Test
    void filterKeepsOnlyDeductibleRowsOfTheType() {
        Map<String, Object> row = new HashMap<>();
        row.put("deduction_purpose", "1");
        row.put("authenticate_flag", "2");
        row.put("invoice_status", "0");
        // The filter reads a row through a field-name-to-value function, here the map's get; a
        // field not yet put reads as null.
        assertTrue(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getFilter().test(row::get));
        assertTrue(InputInvoiceTypeEnum.IM_INV_ELECTRIC_SPECIAL.getFilter().test(row::get));
        // With status 3 the special electronic filter still passes but the imported electric
        // special one fails, so the two filters differ on this status.
        row.put("invoice_status", "3");
        assertTrue(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getFilter().test(row::get));
        assertFalse(InputInvoiceTypeEnum.IM_INV_ELECTRIC_SPECIAL.getFilter().test(row::get));
        // Flag 4 rejects the special type. The train filter below still passes with this flag once
        // transport_deduction is 1.
        row.put("authenticate_flag", "4");
        assertFalse(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getFilter().test(row::get));
        row.put("transport_deduction", "1");
        assertTrue(InputInvoiceTypeEnum.TRAIN_INVOICE.getFilter().test(row::get));
        // A zero real_output_amount makes ALL_INVOICE reject the row even with the other fields as
        // they are.
        row.put("real_output_amount", new java.math.BigDecimal("0.00"));
        assertFalse(InputInvoiceTypeEnum.ALL_INVOICE.getFilter().test(row::get));
    }
}
