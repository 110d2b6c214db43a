/*
 * Checks the adapter's rules on text and numbers, feeding each one hand-built XML and comparing
 * the result it returns. The tests cover error text pulled from a QuickBooks reply, item prices 2
 * to 5 built from price levels, RefNumbers, and tender sums that decide between a sales receipt
 * and a credit memo. Static helpers build invoice XML from small fragments, and those fragments
 * must be given in the order lines, then taxes, then tenders. Only the price-level test needs
 * setup: companyPath, countryCode and comBridge must be set before its calls, and the bridge
 * session is closed in a finally block.
 */
package CyneVik;

import static org.junit.jupiter.api.Assertions.*;

import AccuServerBase.Utility;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlSales;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The rules of CyneVik_2 the jobs rest on: QuickBooks error text, price levels, RefNumber, tender totals
// and the credit-memo decision.
class AdapterRulesTest {

    /**
     * JUnit Jupiter makes a new test-class instance for each test method by default, so the fields
     * the price-level test sets on this adapter do not carry into other tests.
     */
    final CyneVik_2 adapter = new CyneVik_2();

    /**
     * JUnit injects a fresh temporary directory here and removes it afterwards; only the
     * price-level test writes into it.
     */
    @TempDir
    Path tmp;

    // IMPORT_SALES/_LIVE_SALES/_EMPLOYEE_TIMES/... answer with this text: transaction errors only
    @Test
    void qbResultErrorsReportTransactionFailuresOnly() {
        // The expected text below shows the CustomerAddRs error left out, while the other failed
        // responses appear in reply order, each ending in <br>. A requestID such as "Invoice
        // number 1001" becomes a prefix with a colon. The numeric requestID "7" and a missing
        // requestID give the message alone, and &quot; and &amp; come back as plain characters.
        String reply = "<?xml version=\"1.0\" ?>\n<QBXML>\n  <QBXMLMsgsRs>\n"
                + "    <CustomerAddRs statusCode=\"3100\" statusSeverity=\"Error\" statusMessage=\"The name &quot;John Smith&quot; is already in use.\" />\n"
                + "    <SalesReceiptAddRs requestID=\"Invoice number 1001\" statusCode=\"3140\" statusSeverity=\"Error\""
                + " statusMessage=\"There is an invalid reference to QuickBooks Item &quot;Tea &amp; Co&quot;.\" />\n"
                + "    <CreditMemoAddRs requestID=\"Invoice number 1002\" statusCode=\"0\" statusSeverity=\"Info\" statusMessage=\"Status OK\">\n"
                + "      <CreditMemoRet>\n        <TxnID>2A-1</TxnID>\n      </CreditMemoRet>\n    </CreditMemoAddRs>\n"
                + "    <InvoiceAddRs requestID=\"Invoice number 1003\" statusCode=\"3180\" statusSeverity=\"Error\" statusMessage=\"Could not save.\" />\n"
                + "    <InventoryAdjustmentAddRs requestID=\"7\" statusCode=\"3120\" statusSeverity=\"Error\" statusMessage=\"Object &quot;Tea&quot; not found.\" />\n"
                + "    <TimeTrackingAddRs statusCode=\"3070\" statusSeverity=\"Error\" statusMessage=\"Too long.\" />\n"
                + "  </QBXMLMsgsRs>\n</QBXML>\n";
        assertEquals("Invoice number 1001: There is an invalid reference to QuickBooks Item \"Tea & Co\".<br>"
                + "Invoice number 1003: Could not save.<br>Object \"Tea\" not found.<br>Too long.<br>",
                adapter.getQbResultErrors(reply));

        // A reply whose responses all have status 0, including a JournalEntryAddRs with no body,
        // gives an empty string rather than null.
        String ok = "<?xml version=\"1.0\" ?>\n<QBXML>\n  <QBXMLMsgsRs>\n"
                + "    <SalesReceiptAddRs requestID=\"Invoice number 1001\" statusCode=\"0\" statusSeverity=\"Info\" statusMessage=\"Status OK\">\n"
                + "      <SalesReceiptRet>\n        <TxnID>2B-1</TxnID>\n      </SalesReceiptRet>\n    </SalesReceiptAddRs>\n"
                + "    <JournalEntryAddRs requestID=\"2\" statusCode=\"0\" statusSeverity=\"Info\" statusMessage=\"Status OK\" />\n"
                + "  </QBXMLMsgsRs>\n</QBXML>\n";
        assertEquals("", adapter.getQbResultErrors(ok));

        // the bridge's text when QuickBooks itself fails
        assertEquals("Could not open the company file", adapter.getQbResultErrors(
                "<hresult>0x8004040a</hresult><message>Could not open the company file</message><error>Error</error>"));
    }

    // EXPORT_ITEMS: price levels named "(2)".."(5)" give ItemSalesPrice2..5; fixed percentage on every item,
    // per-item levels with CustomPrice (replaces) or CustomPricePercent (on the base price)
    @Test
    void priceLevelsSetSalesPrices2To5() throws Exception {
        // Falls back to the current directory when the basedir system property is not set.
        Path examples = Paths.get(System.getProperty("basedir", "."), "stubs/AccuServer/examples");
        // String.replace inserts the price level before each <PayrollItemWageRet>. Its name ends
        // in "(3)", so it drives ItemSalesPrice3: Coffee gets a fixed 2.00 and Muffin gets its
        // base price plus 20 percent.
        String company = Files.readString(examples.resolve("company.xml")).replace("<PayrollItemWageRet>",
                "<PriceLevelRet><ListID>80000013-1000000001</ListID><TimeModified>2024-01-02T09:00:00-05:00</TimeModified>"
                + "<Name>Special (3)</Name><IsActive>true</IsActive><PriceLevelType>PerItem</PriceLevelType>"
                + "<PriceLevelPerItemRet><ItemRef><ListID>8000000D-1000000001</ListID><FullName>Coffee</FullName></ItemRef>"
                + "<CustomPrice>2.00</CustomPrice></PriceLevelPerItemRet>"
                + "<PriceLevelPerItemRet><ItemRef><ListID>8000000E-1000000001</ListID><FullName>Muffin</FullName></ItemRef>"
                + "<CustomPricePercent>20.0</CustomPricePercent></PriceLevelPerItemRet></PriceLevelRet>\n<PayrollItemWageRet>");
        // The changed company file goes into the temporary directory, so the shared example file
        // is never altered.
        Path file = Files.writeString(tmp.resolve("company.xml"), company);
        adapter.companyPath = file.toString();
        adapter.countryCode = "";
        // The bridge is built from this adapter and reads the file at companyPath; the finally
        // block closes its session even when an assertion fails.
        adapter.comBridge = new QuickBooksComBridge(adapter);
        try {
            // auto-update: the items of levels changed since the time given
            assertEquals("8000000D-1000000001;8000000E-1000000001;",
                    adapter.getPriceLevels("", Timestamp.valueOf("2020-01-01 00:00:00")));
            // With a null time the result is an empty string. In the call above, the level's
            // TimeModified of 2024-01-02 is after 2020-01-01, so the ListIDs of both its items
            // come back, each followed by ';'.
            assertEquals("", adapter.getPriceLevels("", null));

            // The EXPORT_ITEMS command is answered from the company file; getItems turns that
            // answer into inventory, and itemsXml indexes the result by item name.
            Map<String, String> items = itemsXml(adapter.getItems(adapter.commandReply("<ACTION>EXPORT_ITEMS</ACTION>")).toXml());
            // Coffee's base price is 2.50. Level (2) gives 90 percent of it, 2.25 (Muffin 2.70 of
            // 3.00). Level (3) replaces it with 2.00 (Muffin 3.00 × 1.2 = 3.60). Levels 4 and 5
            // stay at the base price.
            assertPrices(items.get("Coffee"), 2.50, 2.25, 2.00, 2.50, 2.50);
            assertPrices(items.get("Muffin"), 3.00, 2.70, 3.60, 3.00, 3.00);
        } finally {
            adapter.comBridge.closeSession();
        }
    }

    // RefNumber of sales receipts, credit memos, invoices and journal entries: till + sequence, at most the
    // last 11 characters (QuickBooks' limit), XML-escaped
    @Test
    void refNumberIsTillAndSequenceCutToTheLast11Characters() {
        assertEquals("17", adapter.getRefNum("1", "7"));
        // "12345" + "678901" is exactly 11 characters, so nothing is cut.
        assertEquals("12345678901", adapter.getRefNum("12345", "678901"));
        // "12345" + "1234567890" is 15 characters; dropping the first 4 leaves "51234567890".
        assertEquals("51234567890", adapter.getRefNum("12345", "1234567890"));
        assertEquals("A&amp;B42", adapter.getRefNum("A&B", "42"));
    }

    // importSales/importLiveSales take their tender totals and the SalesReceipt/CreditMemo choice from these
    @Test
    void tenderTotalsAndCreditMemoDecision() throws Exception {
        // A 10.00 cash tender with -4.65 change nets to 5.35, which matches the 5.00 line plus
        // 0.35 tax, so the sale counts as cash only.
        XmlInvoice cashWithChange = invoice(line(5.00) + tax(0.35)
                + tender("CS", "Cash", 10.00, false) + tender("CS", "Cash", -4.65, false));
        assertTotals(cashWithChange, 5.35, 0, 0, false, false, false);
        assertEquals(5.00, adapter.getInvoiceLineItemTotal(cashWithChange.getLineItems()), 1e-9);
        assertEquals(0.35, adapter.getInvoiceTaxesTotal(cashWithChange.getTaxes()), 1e-9);
        assertFalse(adapter.treatAsCreditMemo(cashWithChange));

        // The AR tender of 3.71 covers 3.00 + 0.21 + the 0.50 tip. The tip tender is summed apart
        // from cash, and the AR tender makes checkForNonCashTenders true.
        XmlInvoice arChargeWithTip = invoice(line(3.00) + tax(0.21)
                + tender("AR", "Charge", 3.71, true) + tender("TT", "Tips Tender", -0.50, false));
        assertTotals(arChargeWithTip, 0, -0.50, 3.71, true, false, true);
        assertFalse(adapter.treatAsCreditMemo(arChargeWithTip));

        // A return with negative line, tax and cash amounts becomes a credit memo.
        XmlInvoice cashReturn = invoice(line(-5.00) + tax(-0.35) + tender("CS", "Cash", -5.35, false));
        assertTotals(cashReturn, -5.35, 0, 0, false, false, false);
        assertEquals(-5.00, adapter.getInvoiceLineItemTotal(cashReturn.getLineItems()), 1e-9);
        assertEquals(-0.35, adapter.getInvoiceTaxesTotal(cashReturn.getTaxes()), 1e-9);
        assertTrue(adapter.treatAsCreditMemo(cashReturn));

        // A 0.00 AR tender still counts as an AR tender, but its balance is zero, and a cash
        // tender pays the sale.
        XmlInvoice zeroBalanceAR = invoice(line(5.00) + tax(0.35) + tender("CS", "Cash", 5.35, false)
                + tender("AR", "Charge", 0.00, true));
        assertTotals(zeroBalanceAR, 5.35, 0, 0, true, true, false);
        assertFalse(adapter.treatAsCreditMemo(zeroBalanceAR));

        // the other credit-memo cases: untaxed return yes; even exchange no; zero total with negative tax yes
        assertTrue(adapter.treatAsCreditMemo(invoice(line(-3.00) + tender("CS", "Cash", -3.00, false))));
        // With no tenders, invoice() builds a <Tendering> block that holds only <CashSale>.
        assertFalse(adapter.treatAsCreditMemo(invoice(line(5.00) + line(-5.00))));
        assertTrue(adapter.treatAsCreditMemo(invoice(line(0.35) + tax(-0.35))));

        // AR tenders that cancel out are a zero balance despite binary fractions (10.10 + 15.20 - 25.30)
        assertTrue(adapter.hasARZeroBalance(invoice(line(0.00) + tender("AR", "Charge", 10.10, true)
                + tender("AR", "Charge", 15.20, true) + tender("AR", "Charge", -25.30, true))));
    }

    /**
     * Each aggregate is compared within 1e-9, and the message names which one failed.
     */
    void assertTotals(XmlInvoice head, double cash, double tips, double ar, boolean hasAR, boolean arZero, boolean nonCash) {
        assertEquals(cash, adapter.getCashTenderTotal(head), 1e-9, "cash");
        assertEquals(tips, adapter.getTipsTenderTotal(head), 1e-9, "tips");
        assertEquals(ar, adapter.getARTenderTotal(head), 1e-9, "AR");
        assertEquals(hasAR, adapter.hasARTender(head), "hasARTender");
        assertEquals(arZero, adapter.hasARZeroBalance(head), "hasARZeroBalance");
        assertEquals(nonCash, adapter.checkForNonCashTenders(head), "checkForNonCashTenders");
    }

    /**
     * The body is split at its first <Tender>: lines and taxes go straight into <Invoice>, and the
     * rest goes into <Tendering> after <CashSale>. Till 1 and sequence 7 are fixed, and the first
     * parsed invoice is returned.
     */
    static XmlInvoice invoice(String body) throws Exception {
        // With no tender, indexOf gives -1, so the substring starts at the end and the tender part
        // is empty.
        String tenders = body.substring(body.indexOf("<Tender>") < 0 ? body.length() : body.indexOf("<Tender>"));
        String rest = body.substring(0, body.length() - tenders.length());
        String xml = "<Request><Action>IMPORT_SALES</Action><Sales><Invoices><Invoice><ZTill>1</ZTill><ZSequence>7</ZSequence>"
                + rest + "<Tendering><CashSale>true</CashSale>" + tenders + "</Tendering></Invoice></Invoices></Sales></Request>";
        return new XmlSales(xml).getInvoices().getInvoices().get(0);
    }

    /**
     * Quantity is 1, so price equals line total; a double concatenates as text such as "5.0" or
     * "-3.0".
     */
    static String line(double total) {
        return "<LineItem><Item>Coffee</Item><Quantity>1</Quantity><Price>" + total + "</Price><LineTotal>" + total
                + "</LineTotal></LineItem>";
    }

    static String tax(double amount) {
        return "<Tax><TaxingAuthorityCode>State Tax</TaxingAuthorityCode><TaxAmount>" + amount + "</TaxAmount></Tax>";
    }

    static String tender(String code, String description, double amount, boolean ar) {
        return "<Tender><TenderCode>" + code + "</TenderCode><TenderDescription>" + description + "</TenderDescription><Amount>"
                + amount + "</Amount><AccountsReceivable>" + ar + "</AccountsReceivable></Tender>";
    }

    // item name -> its <Item> element as sent to AccuServer
    static Map<String, String> itemsXml(String inventoryXml) {
        // If two items share a name, the later one replaces the earlier in the map.
        Map<String, String> items = new HashMap<>();
        for (String item : Utility.getElementList("Item", inventoryXml)) {
            items.put(Utility.getElement("ItemName", item), item);
        }
        return items;
    }

    /**
     * prices[i] is checked against ItemSalesPrice(i+1), so the first value passed is the base
     * price; the null check catches an item absent from the export.
     */
    static void assertPrices(String item, double... prices) {
        assertNotNull(item);
        for (int i = 0; i < prices.length; i++) {
            String value = Utility.getElement("ItemSalesPrice" + (i + 1), item);
            assertEquals(prices[i], Double.parseDouble(value), 1e-9, "ItemSalesPrice" + (i + 1) + " in " + item);
        }
    }

    // getItems gives no inventory once any item holds a custom field twice, whatever items follow it
    @Test
    void itemWithACustomFieldTwiceStopsTheItemsExport() {
        // The same SKU data extension appears twice inside item A, while item B has none; the
        // result is still null rather than an inventory holding B.
        String sku = "<DataExtRet><OwnerID>0</OwnerID><DataExtName>SKU</DataExtName><DataExtValue>1</DataExtValue></DataExtRet>";
        assertNull(adapter.getItems("<QBXML><ItemInventoryAssemblyRet><Name>A</Name>" + sku + sku + "</ItemInventoryAssemblyRet>"
                + "<ItemInventoryAssemblyRet><Name>B</Name></ItemInventoryAssemblyRet></QBXML>"));
    }
}
