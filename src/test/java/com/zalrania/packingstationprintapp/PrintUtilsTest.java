/*
 * Checks the static PrintUtils helpers that turn section keys and field labels into printed text,
 * pick the header from an order JSON object and format field values, all on literal inputs with no
 * shared state.
 */
package com.zalrania.packingstationprintapp;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The label, header and value rules that every layout uses. */
public class PrintUtilsTest {

    @Test
    public void sectionLabelsAreMappedWhateverTheirCase() {
        // Matching ignores case and extra words, so "core order" still maps to "Order".
        assertEquals("Order", PrintUtils.mapSectionLabel("core order"));
        assertEquals("Items", PrintUtils.mapSectionLabel("Line Items"));
        assertEquals("Additional Information", PrintUtils.mapSectionLabel("ADDITIONAL FIELDS"));
        // A label with no mapping comes back unchanged, and null becomes "" rather than null.
        assertEquals("Delivery", PrintUtils.mapSectionLabel("Delivery"));
        assertEquals("", PrintUtils.mapSectionLabel(null));
    }

    @Test
    public void fieldLabelsLoseTheirSectionPrefixOnlyWhenSomethingIsLeft() {
        // Each section strips its own word: "core" strips "order", "customer" strips "Customer",
        // and a word from another section is kept.
        assertEquals("Number", PrintUtils.cleanFieldLabel("order Number", "core"));
        // Stripping that would leave nothing, or only a space, keeps the label exactly as given.
        assertEquals("Order", PrintUtils.cleanFieldLabel("Order", "core"));
        assertEquals("Order ", PrintUtils.cleanFieldLabel("Order ", "core"));
        assertEquals("Email", PrintUtils.cleanFieldLabel("Customer Email", "customer"));
        assertEquals("Customer Email", PrintUtils.cleanFieldLabel("Customer Email", "core"));
        assertEquals("Order Date", PrintUtils.cleanFieldLabel("Order Date", "totals"));
        assertEquals(null, PrintUtils.cleanFieldLabel(null, "core"));
    }

    @Test
    public void headerPrefersThePrintHeaderEvenWhenEmpty() throws Exception {
        assertEquals("Counter 2", PrintUtils.getPrintHeader(
                new JSONObject("{\"_print_header\":\" Counter 2 \",\"site_name\":\"Shop\"}")));
        // A present but empty _print_header still wins over site_name; site_name is used only when
        // the key is absent.
        assertEquals("", PrintUtils.getPrintHeader(new JSONObject("{\"_print_header\":\"\",\"site_name\":\"Shop\"}")));
        assertEquals("Shop", PrintUtils.getPrintHeader(new JSONObject("{\"site_name\":\"Shop\"}")));
        assertEquals("", PrintUtils.getPrintHeader(null));
    }

    @Test
    public void onlyTotalsNumbersGetTwoDecimals() {
        // Only a number in "totals" gets two decimals (3.5 gives "3.50"); a string such as "3.5"
        // is left as written.
        assertEquals("3.50", PrintUtils.formatFieldValue(3.5, "totals"));
        assertEquals("3", PrintUtils.formatFieldValue(3, "core"));
        assertEquals("3.5", PrintUtils.formatFieldValue("3.5", "totals"));
        assertEquals("", PrintUtils.formatFieldValue(null, "totals"));
    }
}
