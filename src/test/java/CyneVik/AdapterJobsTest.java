/*
 * Drives a CyneVik_2 adapter end to end. One AccuServerStandIn server on a free local port is
 * started once, and the adapter connects to it over the URL passed in a system property. The tests
 * send request XML and wait for the reply that carries the same RequestId. Most tests first copy
 * the example company and point ApQbAdapter.cfg at the copy. They then edit the copy, the cfg or
 * the request text to set up their case, and read the company file afterwards to check what the
 * adapter wrote. Tests run in @Order sequence and share the server, the adapter, its shown lines
 * and the map of early replies.
 */
package CyneVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import AccuServer.AccuServerStandIn;

/**
 * The adapter as main/initialize start it, fed requests through the AccuServer stand-in (websocket),
 * with QuickBooks played by the stand-in request processor on a copy of the example company file.
 * Each job test gives the adapter its own fresh company copy (ApQbAdapter.cfg is re-read at each request).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdapterJobsTest {

    /**
     * Upper bound in milliseconds for every wait: replies, pushes and polled conditions.
     */
    static final long WAIT = 30000;
    /**
     * Example files are read from stubs/AccuServer/examples under basedir, or under the current
     * folder when basedir is unset.
     */
    static final Path EXAMPLES = Path.of(System.getProperty("basedir", "."), "stubs/AccuServer/examples");
    /**
     * The folder where the tests write ApQbAdapter.cfg, AutoUpdate.cfg, the company copies and the
     * import data, and where they look for tempfiles.
     */
    static final Path DIR = Path.of(System.getProperty("user.dir"));
    // lines the adapter showed in its window (static: addToText runs already in the constructor)
    static final List<String> shown = new CopyOnWriteArrayList<>();
    /**
     * Replies that arrived while another RequestId was awaited, keyed by RequestId, so requests
     * answered out of order are not lost.
     */
    static final Map<String, String> replies = new HashMap<>();
    static AccuServerStandIn server;
    static CyneVik_2 adapter;
    /**
     * The company copy selected at start-up, expected in the settings listing checked by the first
     * test.
     */
    static Path startCompany;
    /**
     * The free port chosen in startAdapter. It is also part of the expected "Connected to
     * AccuServer" line.
     */
    static int port;

    @BeforeAll
    static void startAdapter() throws Exception {
        Files.createDirectories(DIR);
        Files.deleteIfExists(DIR.resolve("liveInvoices.xml")); // live invoices of an earlier run
        startCompany = company("start");
        // Sets the modified-from point to the current time and marks auto-update active.
        // Timestamp's toString supplies the date-time text with its fractional seconds.
        Files.writeString(DIR.resolve("AutoUpdate.cfg"), "<timestampModifedFrom>" + new Timestamp(System.currentTimeMillis())
                + "</timestampModifedFrom>\r\n<autoUpdateActive>true</autoUpdateActive>");
        // Binding port 0 lets the system pick a free port. The socket is closed right away so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("accuserver.url", "ws://localhost:" + port);
        System.setProperty("autoupdate.seconds", "1");
        server = new AccuServerStandIn(port);
        server.start();
        // A subclass that records each line passed to addToText while still showing it.
        adapter = new CyneVik_2() {
            @Override
            public void addToText(String text) {
                super.addToText(text);
                shown.add(text);
            }
        };
        adapter.initialize();
        assertTrue(server.awaitAdapter(WAIT), "the adapter did not connect to AccuServer");
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Stops the server only if startAdapter got far enough to create it.
        if (server != null) {
            server.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    // a fresh copy of the example company, selected in ApQbAdapter.cfg
    static Path company(String name) throws Exception {
        // REPLACE_EXISTING lets a name be reused across runs. settings() then rewrites the whole
        // cfg, so any cfg edit made earlier is gone after each company() call.
        Path file = DIR.resolve(name + "-company.xml");
        Files.copy(EXAMPLES.resolve("company.xml"), file, StandardCopyOption.REPLACE_EXISTING);
        settings(file.toString());
        return file;
    }

    static void settings(String companyPath) throws Exception {
        // Writes a complete cfg each time: country US, the three account names, pretest off,
        // full-name item ids and no sites. Tests that need other settings edit this text
        // afterwards.
        Files.writeString(DIR.resolve("ApQbAdapter.cfg"), "<ApQbAdapter><CompanyPath>" + companyPath + "</CompanyPath>"
                + "<CountryCode>US</CountryCode><AdjustmentAccount>Inventory Adjustments</AdjustmentAccount>"
                + "<NewItemAssetAccount>Inventory Asset</NewItemAssetAccount><NewItemCOGSAccount>Cost of Goods Sold</NewItemCOGSAccount>"
                + "<PretestOff>true</PretestOff><UsesFullName>true</UsesFullName><Sites></Sites></ApQbAdapter>");
    }

    static String example(String name) throws Exception {
        return Files.readString(EXAMPLES.resolve(name + ".xml"));
    }

    // sends a request and returns the reply with its RequestId
    static String ask(String request) throws Exception {
        // The RequestId is read from the request itself, so each request text needs its own id for
        // its reply to be told apart.
        server.send(request);
        return reply(el(request, "RequestId"));
    }

    // the reply for a RequestId; other replies are kept, auto-update pushes skipped
    static String reply(String requestId) {
        // Reads messages until the wanted RequestId has arrived or WAIT has passed. The timeout
        // given to nextMessage is the time left, but at least 1 ms. A null message is ignored.
        long end = System.currentTimeMillis() + WAIT;
        while (!replies.containsKey(requestId) && System.currentTimeMillis() < end) {
            String message = server.nextMessage(Math.max(1, end - System.currentTimeMillis()));
            if (message != null && !"ModifiedItemsCustomer".equals(el(message, "IntegratorAction"))) {
                replies.put(el(message, "RequestId"), message);
            }
        }
        // The reply is removed from the map, so asking for the same id again waits for a new
        // message.
        String reply = replies.remove(requestId);
        // Fails the test, naming the id, when no reply came within WAIT.
        assertNotNull(reply, "no reply for " + requestId);
        return reply;
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms. The condition is evaluated once more at the end, so the result
        // reflects the last state even after a timeout.
        long end = System.currentTimeMillis() + WAIT;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    // queue files of IMPORT_EMPLOYEE_TIMES requests
    static int queued(File tempfiles) {
        // Counts the files in tempfiles whose names start with IMPORT_EMPLOYEE_TIMES.
        return tempfiles.listFiles((d, n) -> n.startsWith("IMPORT_EMPLOYEE_TIMES")).length;
    }

    static String text(Path file) throws Exception {
        return Files.readString(file);
    }

    // the inner texts of all <tag> elements
    static List<String> all(String xml, String tag) {
        List<String> list = new ArrayList<>();
        // The lazy .*? with DOTALL spans line breaks and stops at the first closing tag. A tag
        // nested inside itself is therefore cut short, and a start tag with attributes, such as
        // <Item a="1">, or a self-closing tag is not matched.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }

    // the trimmed text of the first <tag> (path: nested tags), null if none
    static String el(String xml, String... path) {
        // Each tag is searched inside the previous step's result, and a missing tag makes the rest
        // null. For example, el(reply, "AdditionalInfoXml", "Till") is the first Till inside the
        // first AdditionalInfoXml.
        for (String tag : path) {
            List<String> l = xml == null ? List.of() : all(xml, tag);
            xml = l.isEmpty() ? null : l.get(0).trim();
        }
        return xml;
    }

    // the only <tag> element holding the text
    static String one(String xml, String tag, String holding) {
        List<String> found = new ArrayList<>();
        // A plain substring test, so holding "<TxnID>" keeps only the elements that contain a
        // TxnID element.
        for (String e : all(xml, tag)) {
            if (e.contains(holding)) {
                found.add(e);
            }
        }
        // Zero or several matches fail the test, naming the tag and the text.
        assertEquals(1, found.size(), "<" + tag + "> holding " + holding);
        return found.get(0);
    }

    static void assertNum(String expected, String actual) {
        assertNotNull(actual, "number expected " + expected);
        // compareTo ignores scale, so 2.50 and 2.5 pass where equals would fail. A text that is
        // not a number throws NumberFormatException.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual)), expected + " <> " + actual);
    }

    static void assertOk(String reply) {
        // The whole reply becomes the failure message.
        assertEquals("OK", el(reply, "Status"), reply);
    }

    // ------------------------------------------------------------------ tests

    @Test
    @Order(1)
    void startShowsSettingsAndConnects() throws Exception {
        // A zero wait is enough, because startAdapter already required the connection.
        assertTrue(server.awaitAdapter(0));
        // the adapter's side of the link reports it a moment after the stand-in sees it
        assertTrue(waitFor(() -> adapter.isConnected() && shown.contains("Connected to AccuServer ws://localhost:" + port)),
                shown::toString);
        int last = shown.indexOf("\nAdapter Settings"); // then its lines in order (other threads may add lines between)
        assertTrue(last >= 0, shown::toString);
        for (String line : List.of("Selected Company: " + startCompany, "Country Code: US",
                "Inventory Adjustments GL Account: Inventory Adjustments", "New Items Asset Account: Inventory Asset",
                "New Items Cost Account: Cost of Goods Sold", "Item Id contains: Full Name")) {
            // indexOf takes the first occurrence of each line. A missing line, or one not after
            // the previous line, fails.
            int at = shown.indexOf(line);
            assertTrue(at > last, line + " in " + shown);
            last = at;
        }
    }

    @Test
    @Order(2)
    void exportItemsListsPricesAndPriceLevel() throws Exception {
        company("items");
        String reply = ask(example("ExportItems"));
        assertOk(reply);
        // The whole item list must fit in one block, numbered 1 of 1.
        assertEquals("1", el(reply, "TotalBlocks"));
        assertEquals("1", el(reply, "BlockNum"));
        String result = el(reply, "Result");
        String coffee = one(result, "Item", "<ItemId>Coffee</ItemId>");
        assertEquals("8000000D-1000000001", el(coffee, "AccountingRef"));
        assertEquals("Part", el(coffee, "ItemType"));
        assertNum("2.50", el(coffee, "ItemSalesPrice1"));
        assertNum("2.25", el(coffee, "ItemSalesPrice2")); // Wholesale (2): -10 %
        assertNum("100", el(coffee, "QuantityOnHand"));
        assertEquals("Bean Supply", el(coffee, "Vendor"));
        String muffin = one(result, "Item", "<ItemId>Muffin</ItemId>");
        assertEquals("NonInventory", el(muffin, "ItemType"));
        assertNum("3.00", el(muffin, "ItemSalesPrice1"));
        // Wholesale (2): -10 %
        assertEquals(2.7, Double.parseDouble(el(muffin, "ItemSalesPrice2")), 1e-9);
        assertEquals("2.7", el(muffin, "ItemSalesPrice2")); // not 2.70000000000000017763...
        assertEquals("State Tax", el(one(result, "Item", "<ItemId>State Tax</ItemId>"), "ItemName")); // it has no FullName

        // the percentage changed in QuickBooks: the next export uses it
        Path file = DIR.resolve("items-company.xml");
        // Only the price level percentage changes, from -10.0 to -20.0, so Coffee's second price
        // becomes 2.50 less 20 %, which is 2.00.
        Files.writeString(file, text(file).replace("<PriceLevelFixedPercentage>-10.0<", "<PriceLevelFixedPercentage>-20.0<"));
        // A new RequestId keeps this reply apart from the first export's.
        reply = ask(example("ExportItems").replace("req-export-items", "req-export-items-2"));
        assertNum("2.00", el(one(el(reply, "Result"), "Item", "<ItemId>Coffee</ItemId>"), "ItemSalesPrice2"));

        // an item with the same custom field twice: getItems gives null, the reply says ERROR (no NullPointerException, no silence)
        file = company("items-bad-field");
        // A custom field named TYPE, inserted twice after every </QuantityOnSalesOrder> in the
        // copy.
        String field = "<DataExtRet><OwnerID>0</OwnerID><DataExtName>TYPE</DataExtName><DataExtValue>Part</DataExtValue></DataExtRet>";
        Files.writeString(file, text(file).replace("</QuantityOnSalesOrder>", "</QuantityOnSalesOrder>" + field + field));
        assertEquals("ERROR", el(ask(example("ExportItems").replace("req-export-items", "req-export-items-bad")), "Status"));

        // UK7: a VAT code's tax item (once), a tax-included item whose code has no rate, an other charge priced in SalesAndPurchase
        file = company("items-uk");
        // Switches the country code to UK7. ">US<" occurs only in the CountryCode element of the
        // text settings() writes.
        Files.writeString(DIR.resolve("ApQbAdapter.cfg"), text(DIR.resolve("ApQbAdapter.cfg")).replace(">US<", ">UK7<"));
        // Adds a sales tax code S, linked to a tax item's ListID, before <VendorRet>. It also
        // marks Muffin tax-included and adds an other-charge item, Delivery, whose price sits
        // inside SalesAndPurchase.
        Files.writeString(file, text(file).replace("<VendorRet>", "<SalesTaxCodeRet><ListID>80000030-1</ListID><Name>S</Name>"
                + "<IsActive>true</IsActive><ItemSalesTaxRef><ListID>8000000F-1000000001</ListID></ItemSalesTaxRef></SalesTaxCodeRet><VendorRet>")
                .replace("<Name>Muffin</Name>", "<Name>Muffin</Name><IsTaxIncluded>true</IsTaxIncluded>")
                .replace("<ItemSalesTaxRet>", "<ItemOtherChargeRet><ListID>80000031-1</ListID><Name>Delivery</Name><FullName>Delivery</FullName>"
                + "<IsActive>true</IsActive><SalesAndPurchase><SalesPrice>5.00</SalesPrice></SalesAndPurchase></ItemOtherChargeRet><ItemSalesTaxRet>"));
        reply = ask(example("ExportItems").replace("req-export-items", "req-export-items-uk"));
        assertOk(reply);
        result = el(reply, "Result");
        // The tax code S must appear exactly once, as an item priced 7.0.
        assertNum("7.0", el(one(result, "Item", "<ItemId>S</ItemId>"), "ItemSalesPrice1"));
        assertNum("3.00", el(one(result, "Item", "<ItemId>Muffin</ItemId>"), "ItemSalesPrice1"));
        assertNum("5.00", el(one(result, "Item", "<ItemId>Delivery</ItemId>"), "ItemSalesPrice1"));
    }

    @Test
    @Order(3)
    void exportCustomersListsJohnSmith() throws Exception {
        company("customers");
        String reply = ask(example("ExportCustomers"));
        assertOk(reply);
        assertEquals("1", el(reply, "TotalBlocks"));
        String john = one(el(reply, "Result"), "Customer", "<CustomerId>John Smith</CustomerId>");
        assertEquals("80000010-1000000001", el(john, "AccountingRef"));
        assertEquals("John", el(john, "CustomerFirstName"));
        assertEquals("Smith", el(john, "CustomerLastName"));
        assertEquals("217-555-0100", el(john, "CustomerPhone"));
        assertEquals("john.smith@example.com", el(john, "CustomerEmail"));
        assertEquals("12 Main Street", el(john, "CustomerAddress1"));
        assertEquals("Springfield", el(john, "CustomerCity"));
        assertEquals("IL", el(john, "CustomerState"));
        assertEquals("62701", el(john, "CustomerZip"));
        assertEquals("true", el(john, "Taxable"));
        // a company without customers: QuickBooks answers statusCode 1 (no matching object), an empty list, not an error
        Path file = company("no-customers");
        // The greedy .* with DOTALL removes everything from the first <CustomerRet> to the last
        // </CustomerRet>, so no customer is left.
        Files.writeString(file, text(file).replaceAll("(?s)<CustomerRet>.*</CustomerRet>", ""));
        reply = ask(example("ExportCustomers").replace("req-export-customers", "req-export-no-customers"));
        assertOk(reply);
        // There are no Customer elements, yet the status is OK.
        assertTrue(all(el(reply, "Result"), "Customer").isEmpty(), reply);

        // a US sales tax item named with &: upper-cased, its entity stays one
        file = company("customers-amp");
        // Every "State Tax" text in the copy is renamed, with the & written as an entity.
        Files.writeString(file, text(file).replace("State Tax", "City &amp; County Tax"));
        reply = ask(example("ExportCustomers").replace("req-export-customers", "req-export-customers-amp"));
        john = one(el(reply, "Result"), "Customer", "<CustomerId>John Smith</CustomerId>");
        // Upper-casing must not turn the entity into &AMP;.
        assertEquals("CITY &amp; COUNTY TAX", el(john, "CustomerTaxCode"));
    }

    @Test
    @Order(4)
    void exportEmployeesListsJaneDoeAndPayLevel() throws Exception {
        company("employees");
        String reply = ask(example("ExportEmployees"));
        assertOk(reply);
        String result = el(reply, "Result");
        assertEquals("Regular Pay", all(result, "PayType").get(0).trim()); // "[1]" makes it pay level 1
        String jane = one(result, "Employee", "Jane Doe");
        assertEquals("80000020-1000000001", el(jane, "EmployeeId"));
        assertEquals("Jane Doe", el(jane, "EmployeeName"));
        assertEquals("true", el(jane, "PayLevel1"));
        // the wage item named with &, and one with a bracketed non-number, which Jane also earns
        Path file = company("employees-bonus");
        // Renames the regular wage item, inserts a Bonus [A] wage item before each
        // <PayrollItemWageRet>, and adds Bonus [A] to Jane's earnings.
        Files.writeString(file, text(file).replace("Regular Pay [1]", "Regular &amp; Overtime [1]").replace("<PayrollItemWageRet>",
                "<PayrollItemWageRet><ListID>80000013-1</ListID><Name>Bonus [A]</Name><IsActive>true</IsActive></PayrollItemWageRet><PayrollItemWageRet>")
                .replace("</EmployeePayrollInfo>", "<Earnings><PayrollItemWageRef><FullName>Bonus [A]</FullName></PayrollItemWageRef></Earnings></EmployeePayrollInfo>"));
        reply = ask(example("ExportEmployees").replace("req-export-employees", "req-export-employees-bonus"));
        assertOk(reply);
        result = el(reply, "Result");
        // Bonus [A] now comes first in the file, but the first PayType is still the renamed
        // regular item, kept escaped.
        assertEquals("Regular &amp; Overtime", all(result, "PayType").get(0).trim());
        // Jane's extra bracketed earning leaves her pay level 1 in place.
        assertEquals("true", el(one(result, "Employee", "Jane Doe"), "PayLevel1"));
    }

    @Test
    @Order(5)
    void importSalesSummarisesCashSaleAndAddsCustomerInvoice() throws Exception {
        Path file = company("sales");
        String reply = ask(example("ImportSales"));
        assertOk(reply);
        // A clean import comes with an empty Message.
        assertEquals("", el(reply, "Message"));
        assertEquals("1", el(reply, "AdditionalInfoXml", "Till"));
        String company = text(file);
        // the cash sale (no customer) becomes the summary sales receipt
        String receipt = one(company, "SalesReceiptRet", "<TxnID>");
        assertEquals("CashSales", el(receipt, "CustomerRef", "FullName"));
        assertEquals("Tender Summary", el(receipt, "DepositToAccountRef", "FullName"));
        assertEquals("2026-12-01", el(receipt, "TxnDate"));
        List<String> lines = all(receipt, "SalesReceiptLineRet");
        // Two lines: the summarised coffee line and the tax line.
        assertEquals(2, lines.size());
        assertEquals("Coffee", el(lines.get(0), "ItemRef", "FullName"));
        assertNum("2", el(lines.get(0), "Quantity"));
        assertNum("5.00", el(lines.get(0), "Amount"));
        assertEquals("State Tax", el(lines.get(1), "ItemRef", "FullName"));
        // 5.00 of coffee plus 0.35 of tax gives the 5.35 tender checked next.
        assertNum("0.35", el(lines.get(1), "Amount"));
        // its tender: cash 5.35 from Undeposited Funds into the summary account
        String journal = one(company, "JournalEntryRet", "<TxnID>");
        assertEquals("Undeposited Funds", el(journal, "JournalDebitLine", "AccountRef", "FullName"));
        assertNum("5.35", el(journal, "JournalDebitLine", "Amount"));
        assertEquals("Tender Summary", el(journal, "JournalCreditLine", "AccountRef", "FullName"));
        // the charge sale becomes an invoice for John Smith
        String invoice = one(company, "InvoiceRet", "<TxnID>");
        assertEquals("80000010-1000000001", el(invoice, "CustomerRef", "ListID"));
        lines = all(invoice, "InvoiceLineRet");
        assertEquals(2, lines.size());
        assertEquals("Muffin", el(lines.get(0), "ItemRef", "FullName"));
        assertNum("1", el(lines.get(0), "Quantity"));
        assertNum("3.00", el(lines.get(0), "Amount"));
        assertEquals("State Tax", el(lines.get(1), "ItemRef", "FullName"));
        // 3.00 plus 0.21 of tax makes the 3.21 that later cases edit in the request.
        assertNum("0.21", el(lines.get(1), "Amount"));

        // a tax authority whose name is part of an added one ("POS Sales") is still added
        file = company("sales-tax");
        assertOk(ask(example("ImportSales").replace("req-import-sales", "req-sales-tax").replace(">State Tax<", ">Sales<")));
        // An ItemSalesTaxRet named Sales must exist afterwards, found by its Name element.
        one(text(file), "ItemSalesTaxRet", "<Name>Sales</Name>");

        // payment items: John's part payment (V&M 1.21, its payment item found by that code) is his own payment,
        // not a second time on the CashSales receipt
        file = company("sales-payment-items");
        // A template for a payment item and its payment method. It takes the item ListID prefix,
        // the item name, the method ListID prefix and the method name. Item ids end in -1 and
        // method ids in -2.
        String paymentItem = "<ItemPaymentRet><ListID>%s-1</ListID><Name>%s</Name><IsActive>true</IsActive><PaymentMethodRef>"
                + "<ListID>%s-2</ListID><FullName>%s</FullName></PaymentMethodRef></ItemPaymentRet>\n  ";
        // Adds CS, paying by Cash, and V&M, paying by Card, before <PriceLevelRet>.
        Files.writeString(file, text(file).replace("<PriceLevelRet>", String.format(paymentItem, "80000030", "CS", "80000030", "Cash")
                + String.format(paymentItem, "80000032", "V&amp;M", "80000032", "Card") + "<PriceLevelRet>"));
        Path cfg = DIR.resolve("ApQbAdapter.cfg");
        // Turns on payment items in the cfg that company() has just written.
        Files.writeString(cfg, text(cfg).replace("<Sites>", "<UsePaymentItems>true</UsePaymentItems><Sites>"));
        // The end of the accounts-receivable tender, used as the anchor for appending a second
        // tender after it.
        String ar = "<AccountsReceivable>true</AccountsReceivable>\n          </Tender>";
        // The A/R amount drops from 3.21 to 2.00 and a 1.21 V&M tender is added, so the two still
        // total the 3.21 sale.
        assertOk(ask(example("ImportSales").replace("req-import-sales", "req-import-sales-payment-items")
                .replace("<Amount>3.21</Amount>", "<Amount>2.00</Amount>").replace(ar, ar + "<Tender><TenderCode>V&amp;M</TenderCode>"
                + "<TenderDescription>Card</TenderDescription><Amount>1.21</Amount><GlAccountNumber>Undeposited Funds"
                + "</GlAccountNumber><AccountsReceivable>false</AccountsReceivable></Tender>")));
        company = text(file);
        String payment = one(company, "ReceivePaymentRet", "<TxnID>");
        assertNum("1.21", el(payment, "TotalAmount"));
        assertEquals("Card", el(payment, "PaymentMethodRef", "FullName"));
        receipt = one(company, "SalesReceiptRet", "<TxnID>");
        // The CS line on the summary receipt holds the 5.35 cash tender.
        assertNum("5.35", el(one(receipt, "SalesReceiptLineRet", ">CS<"), "Amount"));
        assertFalse(receipt.contains("V&amp;M"), receipt);

        // Canada: a summarised refund becomes a CashSales credit memo; its GST/PST flip with the lines and the
        // journal that clears the memo from A/R takes them too
        file = company("sales-ca-refund");
        // company() has reset the cfg, so payment items are off again and only the country
        // changes, to CA.
        Files.writeString(cfg, text(cfg).replace("<CountryCode>US</CountryCode>", "<CountryCode>CA</CountryCode>"));
        // Turns the cash sale into a refund: quantity -2, line -5.00, the first Vat1/Vat2 pair set
        // to -0.25 and -0.35, and the tender -5.60, which is -5.00 - 0.25 - 0.35.
        assertOk(ask(example("ImportSales").replace("req-import-sales", "req-import-sales-ca-refund")
                .replace("<Quantity>2</Quantity>", "<Quantity>-2</Quantity>").replace("<LineTotal>5.00<", "<LineTotal>-5.00<")
                .replaceFirst("<Vat1>0</Vat1>\\s*<Vat2>0</Vat2>", "<Vat1>-0.25</Vat1><Vat2>-0.35</Vat2>")
                .replace("<Amount>5.35</Amount>", "<Amount>-5.60</Amount>")));
        company = text(file);
        String memo = one(company, "CreditMemoRet", "<FullName>CashSales</FullName>");
        // The tax totals come out positive on the credit memo.
        assertNum("0.25", el(memo, "Tax1Total"));
        assertNum("0.35", el(memo, "Tax2Total"));
        // The A/R journal debit takes the full 5.60, including both taxes.
        assertNum("5.60", el(one(company, "JournalDebitLine", "Accounts Receivable"), "Amount"));

        // a site name with "&" is escaped on the summary receipt's lines (the file stays well-formed)
        file = company("sales-site");
        // Renames the site and drops the Invoice with till 1 and sequence 8, so the request holds
        // one sale fewer.
        assertOk(ask(example("ImportSales").replace("req-import-sales", "req-import-sales-site").replace("<Site>Main<", "<Site>Bar &amp; Grill<")
                .replaceAll("(?s)<Invoice>\\s*<ZTill>1</ZTill>\\s*<ZSequence>8<.*?</Invoice>", "")));
        // Other2 on the summary line carries the site name, still written with a single entity.
        assertEquals("Bar &amp; Grill", el(one(text(file), "SalesReceiptRet", "<TxnID>"), "SalesReceiptLineRet", "Other2"));

        // refunds: John's cash refund (CreditMemo false) is a credit memo without deposit account;
        // a charge credit memo turns its tax positive like its items and keeps a weighed quantity
        file = company("sales-credit");
        // Attaches John Smith as the customer of invoice 1001 by appending a Customer element
        // after its number.
        String johnsSale = "1001</InvoiceNumber><Customer><CustomerId>John Smith</CustomerId><AccountingRef>80000010-1000000001</AccountingRef></Customer>";
        // Negates both sales. Coffee becomes -2 at -5.00, with tax 0 and a -5.00 total. Muffin
        // becomes -1.255 at -3.00, with -0.21 tax and -3.21. The sale dated 11:30:00 also has its
        // CreditMemo flag set to true.
        assertOk(ask(example("ImportSales").replace("req-import-sales", "req-sales-credit").replace("1001</InvoiceNumber>", johnsSale)
                .replace("<Quantity>2<", "<Quantity>-2<").replace("<LineTotal>5.00<", "<LineTotal>-5.00<").replace(">0.35<", ">0<").replace(">5.35<", ">-5.00<")
                .replaceFirst("(11:30:00</DateInvoiced>\\s*<CreditMemo>)false", "$1true").replace("<Quantity>1<", "<Quantity>-1.255<")
                .replace("<LineTotal>3.00<", "<LineTotal>-3.00<").replace(">0.21<", ">-0.21<").replace(">3.21<", ">-3.21<")));
        company = text(file);
        assertNull(el(one(company, "CreditMemoRet", "<Memo>17</Memo>"), "DepositToAccountRef"));
        lines = all(one(company, "CreditMemoRet", "<Memo>18</Memo>"), "CreditMemoLineRet");
        // The weighed -1.255 comes out as a positive 1.255, with a positive 3.00 amount.
        assertNum("1.255", el(lines.get(0), "Quantity"));
        assertNum("3.00", el(lines.get(0), "Amount"));
        assertNum("0.21", el(lines.get(1), "Amount"));

        // "&" in the cash account, the site and its inventory site: John's cash sale and a part payment on his invoice
        file = company("sales-amp");
        // Renames the summary cash account with an & and changes its account type text from Bank
        // to OtherCurrentAsset.
        Files.writeString(file, text(file).replace("Tender Summary", "Cash &amp; Checks").replace(">Bank<", ">OtherCurrentAsset<"));
        // Adds a site that points at this company copy and names an inventory site, both names
        // holding an &.
        Files.writeString(cfg, text(cfg).replace("<Sites></Sites>",
                "<Sites><Site><Name>Main &amp; Back</Name><Path>" + file + "</Path><ItemSite>Back &amp; Front</ItemSite></Site></Sites>"));
        // Gives invoice 1001 to John, renames the site and sets the muffins to 1.255. It also
        // splits his 3.21 into 1.21 on account plus a 2.00 CS tender inserted after CashSale
        // false.
        assertOk(ask(example("ImportSales").replace("req-import-sales", "req-sales-amp").replace("1001</InvoiceNumber>", johnsSale)
                .replace("Tender Summary", "Cash &amp; Checks").replace(">Main</Site>", ">Main &amp; Back</Site>")
                .replace("<Quantity>1<", "<Quantity>1.255<").replace(">3.21<", ">1.21<").replace("<CashSale>false</CashSale>", "<CashSale>false</CashSale>"
                + "<Tender><TenderCode>CS</TenderCode><Amount>2.00</Amount><GlAccountNumber>Undeposited Funds</GlAccountNumber></Tender>")));
        company = text(file);
        receipt = one(company, "SalesReceiptRet", "<Memo>17</Memo>");
        assertEquals("Cash &amp; Checks", el(receipt, "DepositToAccountRef", "FullName"));
        // The receipt carries the configured inventory site.
        assertEquals("Back &amp; Front", el(receipt, "InventorySiteRef", "FullName"));
        assertEquals("Main &amp; Back", el(receipt, "Other2"));
        invoice = one(company, "InvoiceRet", "<TxnID>");
        assertNum("1.255", el(invoice, "Quantity"));
        assertEquals("Main &amp; Back", el(invoice, "Other2"));
        // The part payment is also deposited to the renamed account.
        assertEquals("Cash &amp; Checks", el(one(company, "ReceivePaymentRet", "<TxnID>"), "DepositToAccountRef", "FullName"));

        // a changed job customer whose company name is cut at 40 characters: the job is modified, its parent is not
        file = company("sales-job");
        // Adds a job customer, Kitchen, under John Smith with edit sequence 1, before
        // <EmployeeRet>.
        Files.writeString(file, text(file).replace("  <EmployeeRet>", "  <CustomerRet><ListID>80000030-1000000001</ListID>"
                + "<EditSequence>1</EditSequence><Name>Kitchen</Name><FullName>John Smith:Kitchen</FullName></CustomerRet>\n  <EmployeeRet>"));
        // The sale's customer becomes the job: its ListID, the id John Smith:Kitchen and a
        // 44-character company name. It is also marked ChangedByPOS and given a new first name.
        assertOk(ask(example("ImportSales").replace("req-import-sales", "req-sales-job").replace("80000010-1000000001", "80000030-1000000001")
                .replace(">John Smith</CustomerId>", ">John Smith:Kitchen</CustomerId><CustomerCompanyName>Springfield Bakery and Coffee Roaster &amp; Sons</CustomerCompanyName>")
                .replace("<ChangedByPOS>false", "<ChangedByPOS>true").replace(">John</CustomerFirstName>", ">Kit</CustomerFirstName>")));
        company = text(file);
        // The parent keeps the first name John, so only the job was modified.
        assertEquals("John", el(one(company, "CustomerRet", "<Name>John Smith</Name>"), "FirstName"));
        // The & counts as one character. The first 40 of the 44 characters end in "& ", and el's
        // trim drops the trailing space.
        assertEquals("Springfield Bakery and Coffee Roaster &amp;", el(one(company, "CustomerRet", "<Name>Kitchen</Name>"), "CompanyName"));

        // a description with < and > (a lone <Large> is text, not a tag)
        file = company("sales-desc");
        // The description holds an escaped < and >, which must stay escaped in the written Desc.
        assertOk(ask(example("ImportSales").replace("req-import-sales", "req-sales-desc")
                .replace("<Description>Coffee</Description>", "<Description>Coffee &lt;Large&gt;</Description>")));
        assertEquals("Coffee &lt;Large&gt;", el(one(text(file), "SalesReceiptLineRet", "Coffee"), "Desc"));
    }

    @Test
    @Order(6)
    void importLiveSalesAddsThenModifiesTheLiveInvoice() throws Exception {
        Path file = company("live");
        String request = example("ImportLiveSales");
        String reply = ask(request);
        assertOk(reply);
        assertEquals("Live Invoices imported into QuickBooks.", el(reply, "Message"));
        String memo = "<Memo>AP Live Invoice1234518</Memo>"; // serial AP123456 -> 12345, till 1, sequence 8
        String added = one(text(file), "InvoiceRet", memo);
        assertEquals("Muffin", el(added, "InvoiceLineRet", "ItemRef", "FullName"));
        assertNum("1", el(added, "InvoiceLineRet", "Quantity"));

        // the same till/sequence again, now with 3 muffins: the same invoice is modified
        reply = ask(request.replace("req-import-live-sales", "req-import-live-sales-2")
                .replace("<Quantity>1</Quantity>", "<Quantity>3</Quantity>"));
        assertOk(reply);
        String modified = one(text(file), "InvoiceRet", memo);
        // The same TxnID with a new EditSequence shows that the invoice was changed in place, and
        // its single line now holds 3.
        assertEquals(el(added, "TxnID"), el(modified, "TxnID"));
        assertNotEquals(el(added, "EditSequence"), el(modified, "EditSequence"));
        List<String> lines = all(modified, "InvoiceLineRet");
        assertEquals(1, lines.size());
        assertEquals("Muffin", el(lines.get(0), "ItemRef", "FullName"));
        assertNum("3", el(lines.get(0), "Quantity"));

        // till and sequence of 6 characters each; a stock line gets no inventory site when no site is set up
        request = request.replace("<ZTill>1</ZTill>", "<ZTill>TILL01</ZTill>").replace("<ZSequence>8<", "<ZSequence>100000<")
                .replace("<Stock>false</Stock>", "<Stock>true</Stock>");
        assertOk(ask(request.replace("req-import-live-sales", "req-import-live-sales-3")));
        // The memo holds serial 12345, then till TILL01 and sequence 100000 as they were sent.
        memo = "<Memo>AP Live Invoice12345TILL01100000</Memo>";
        assertFalse(one(text(file), "InvoiceRet", memo).contains("InventorySiteRef"));
        assertOk(ask(request.replace("req-import-live-sales", "req-import-live-sales-4"))); // modified
        assertFalse(one(text(file), "InvoiceRet", memo).contains("InventorySiteRef"));
    }

    @Test
    @Order(7)
    void importItemsAddsBagel() throws Exception {
        Path file = company("import-items");
        // Puts the item data file beside the company copies in the working folder.
        Files.copy(EXAMPLES.resolve("ImportItemsData.xml"), DIR.resolve("ImportItemsData.xml"), StandardCopyOption.REPLACE_EXISTING);
        assertOk(ask(example("ImportItems")));
        String bagel = one(text(file), "ItemNonInventoryRet", "<Name>Bagel</Name>");
        // Bagel's SalesOrPurchase block holds the price, description and income account from the
        // data file.
        assertNum("1.75", el(bagel, "SalesOrPurchase", "Price"));
        assertEquals("Bagel", el(bagel, "SalesOrPurchase", "Desc"));
        assertEquals("Sales", el(bagel, "SalesOrPurchase", "AccountRef", "FullName"));
        // sent again, its data file is gone (deleted after the import): not imported, so not OK
        assertEquals("ERROR", el(ask(example("ImportItems").replace("req-import-items", "req-import-items-again")), "Status"));

        // a three-level item under existing levels with a new account holding '&', a two-level item with choices, no COGS setting
        file = company("import-items-2");
        // Adds the parents Food and Food:Bakery at the end of the company.
        Files.writeString(file, text(file).replace("</QBCompany>", "<ItemNonInventoryRet><ListID>F1</ListID><Name>Food</Name><FullName>Food</FullName>"
                + "</ItemNonInventoryRet><ItemNonInventoryRet><ListID>F2</ListID><Name>Bakery</Name><FullName>Food:Bakery</FullName></ItemNonInventoryRet></QBCompany>"));
        // Empties the COGS account name in the cfg.
        Files.writeString(DIR.resolve("ApQbAdapter.cfg"), text(DIR.resolve("ApQbAdapter.cfg")).replace(">Cost of Goods Sold<", "><"));
        // The first Invoice element's inner text in the item data, used as a line template.
        String line = el(example("ImportItemsData"), "Invoice");
        // Replaces that line with two lines. The first is Food:Bakery:Scone, with its account
        // renamed to Food & Beverage. The second is Food:Roll, with a ChoiceGroup Sides before its
        // Sku.
        Files.writeString(DIR.resolve("ImportItemsData.xml"), example("ImportItemsData").replace(line, line.replace("<Item>Bagel", "<Item>Food:Bakery:Scone")
                .replace(">Sales<", ">Food &amp; Beverage<") + line.replace("<Item>Bagel", "<Item>Food:Roll").replace("<Sku>", "<ChoiceGroup>Sides</ChoiceGroup><Sku>")));
        assertOk(ask(example("ImportItems").replace("req-import-items", "req-import-items-2")));
        String company = text(file);
        String scone = one(company, "ItemNonInventoryRet", "<FullName>Food:Bakery:Scone</FullName>");
        // The new account keeps its escaped name and is also added to the company.
        assertEquals("Food &amp; Beverage", el(scone, "SalesOrPurchase", "AccountRef", "FullName"));
        one(company, "AccountRet", "<Name>Food &amp; Beverage</Name>");
        // The choice group is stored as a custom field value on the item.
        assertTrue(one(company, "ItemNonInventoryRet", "<FullName>Food:Roll</FullName>").contains("<DataExtValue>Sides</DataExtValue>"));
        assertFalse(company.contains("<Name />"), "account added without a name");
    }

    @Test
    @Order(8)
    void importEmployeeTimesAddsTimeTracking() throws Exception {
        Path file = company("times");
        String reply = ask(example("ImportEmployeeTimes"));
        assertOk(reply);
        assertEquals("Employee Times imported into QuickBooks.", el(reply, "Message"));
        String time = one(text(file), "TimeTrackingRet", "<TxnID>");
        // The time entry points at Jane's employee ListID, the EmployeeId seen in the employee
        // export.
        assertEquals("80000020-1000000001", el(time, "EntityRef", "ListID"));
        assertEquals("PT08H00M00S", el(time, "Duration")); // 28800000 ms
        assertEquals("2026-12-01", el(time, "TxnDate"));
        assertEquals("Regular Pay [1]", el(time, "PayrollItemWageRef", "FullName")); // pay level 1
        assertEquals("Main", el(time, "ClassRef", "FullName"));
        // the wage item named with & (escaped again in the qbXML), beside one with a bracketed non-number
        file = company("times-amp");
        Files.writeString(file, text(file).replace("Regular Pay [1]", "Regular &amp; Overtime [1]").replace("<PayrollItemWageRet>",
                "<PayrollItemWageRet><ListID>80000013-1</ListID><Name>Bonus [A]</Name><IsActive>true</IsActive></PayrollItemWageRet><PayrollItemWageRet>"));
        // The same request again, under a new RequestId.
        assertOk(ask(example("ImportEmployeeTimes").replace("req-employee-times", "req-employee-times-amp")));
        time = one(text(file), "TimeTrackingRet", "<TxnID>");
        // The wage item name keeps its & as a single entity.
        assertEquals("Regular &amp; Overtime [1]", el(time, "PayrollItemWageRef", "FullName"));
    }

    @Test
    @Order(9)
    void importInventoryAdjustmentsAdjustsCoffee() throws Exception {
        Path file = company("adjustments");
        String reply = ask(example("ImportInventoryAdjustments"));
        assertOk(reply);
        assertEquals("Inventory Adjustments imported into QuickBooks.", el(reply, "Message"));
        String company = text(file);
        String adjustment = one(company, "InventoryAdjustmentRet", "<TxnID>");
        // The adjustment posts to the Inventory Adjustments account set in the cfg.
        assertEquals("Inventory Adjustments", el(adjustment, "AccountRef", "FullName"));
        assertEquals("Breakage", el(adjustment, "Memo"));
        assertEquals("Main", el(adjustment, "ClassRef", "FullName"));
        assertEquals("Coffee", el(adjustment, "InventoryAdjustmentLineRet", "ItemRef", "FullName"));
        assertNum("-2", el(adjustment, "QuantityDifference"));
        // Coffee's stock drops from 100 to 98.
        assertNum("98", el(one(company, "ItemInventoryRet", "<Name>Coffee</Name>"), "QuantityOnHand"));
    }

    @Test
    @Order(10)
    void importInventoryReceiptsReceivesPurchaseOrderLine() throws Exception {
        Path file = company("receipts");
        String reply = ask(example("ImportInventoryReceipts"));
        assertOk(reply);
        assertEquals("Inventory Item Receipts imported into QuickBooks.", el(reply, "Message"));
        String receipt = one(text(file), "ItemReceiptRet", "<TxnID>");
        assertEquals("Bean Supply", el(receipt, "VendorRef", "FullName"));
        assertEquals("PO100", el(receipt, "RefNumber"));
        List<String> lines = all(receipt, "ItemLineRet");
        assertEquals(1, lines.size());
        assertNum("10", el(lines.get(0), "Quantity"));
        assertNum("1.00", el(lines.get(0), "Cost"));
        // linked to PO100's Coffee line (so the item comes from the purchase order)
        assertEquals("1F-1000000001", el(lines.get(0), "LinkToTxn", "TxnID"));
        assertEquals("20-1000000001", el(lines.get(0), "LinkToTxn", "TxnLineID"));

        // PO100 holding Coffee twice and Salt & Pepper: every receipt line kept, the '&' item linked, the asked qbXML version
        file = company("receipts-2");
        // A template for a purchase order line: line id, item name and quantity.
        String po = "<PurchaseOrderLineRet><TxnLineID>%s</TxnLineID><ItemRef><FullName>%s</FullName></ItemRef><Quantity>%s</Quantity></PurchaseOrderLineRet>";
        // Adds a second Coffee line of 5 and a Salt & Pepper line of 1 to PO100.
        Files.writeString(file, text(file).replace("</PurchaseOrderRet>", String.format(po, "21-1000000001", "Coffee", "5")
                + String.format(po, "22-1000000001", "Salt &amp; Pepper", "1") + "</PurchaseOrderRet>"));
        // A template for a receipt line: item id and quantity, at a cost of 1.00.
        String item = "<ReceiptItem><ItemId>%s</ItemId><Quantity>%s</Quantity><Cost>1.00</Cost></ReceiptItem>";
        // The receipt gets Coffee 5 and Salt & Pepper 1 lines after its existing line.
        assertOk(ask(example("ImportInventoryReceipts").replace("req-inventory-receipts", "req-inventory-receipts-2")
                .replace("</Receipt>", String.format(item, "Coffee", "5") + String.format(item, "Salt &amp; Pepper", "1") + "</Receipt>")));
        lines = all(one(text(file), "ItemReceiptRet", "<TxnID>"), "ItemLineRet");
        // Three lines: Coffee 10, Coffee 5, and Salt & Pepper, whose line links to the PO line
        // with id 22-1000000001.
        assertEquals(3, lines.size());
        assertNum("5", el(lines.get(1), "Quantity"));
        assertEquals("22-1000000001", el(lines.get(2), "LinkToTxn", "TxnLineID"));
        // The qbXML the adapter wrote for this import, read back from the working folder, declares
        // version 6.0.
        assertTrue(text(DIR.resolve("QbInventoryReceipts.xml")).contains("<?qbxml version=\"6.0\"?>"));
    }

    @Test
    @Order(11)
    void errorRepliesAndQueuedRequest() throws Exception {
        String times = example("ImportEmployeeTimes");
        // An empty company path in the cfg.
        settings("");
        String reply = ask(times.replace("req-employee-times", "err-no-company"));
        assertEquals("QB_COMPANY_FILE_ERROR", el(reply, "Status"));
        assertEquals("Company not selected in the adapter", el(reply, "Message"));

        // A path to a file that does not exist.
        settings(DIR.resolve("no-such-company.xml").toString());
        reply = ask(times.replace("req-employee-times", "err-missing-file"));
        assertEquals("QB_COMPANY_FILE_ERROR", el(reply, "Status"));
        // The hresult is passed through inside AdditionalInfoXml.
        assertEquals("0x8004040a", el(reply, "AdditionalInfoXml", "hresult"));

        Path file = company("errors");
        // The request's Version is lowered from 30.0 to 10.0.
        reply = ask(times.replace("req-employee-times", "err-version").replace("<Version>30.0</Version>", "<Version>10.0</Version>"));
        assertEquals("QB_VERSION_MISMATCH", el(reply, "Status"));
        // Nothing was written to the company.
        assertFalse(text(file).contains("<TimeTrackingRet>"));

        // requests sent back to back while the first runs go to queue files of their own in tempfiles and are answered after it
        File tempfiles = DIR.resolve("tempfiles").toFile();
        int left = queued(tempfiles); // queue files an earlier, failed run left
        // Counts the configuration-load lines so far, to notice when the first of the queued
        // requests has started.
        long loads = shown.stream().filter(s -> s.contains("loading configuration")).count();
        String[] ids = {"queued-1", "queued-2", "queued-3", "queued-4", "queued-5", "queued-6"};
        synchronized (adapter.comBridge) { // holds the first request at its first QuickBooks call
            server.send(times.replace("req-employee-times", ids[0]));
            // Waits until the first request has loaded its configuration, so it is the one running
            // when the others arrive.
            assertTrue(waitFor(() -> shown.stream().filter(s -> s.contains("loading configuration")).count() > loads));
            for (int i = 1; i < ids.length; i++) {
                server.send(times.replace("req-employee-times", ids[i]));
            }
            // Each of the five later requests must show up as its own queue file while the first
            // is held.
            assertTrue(waitFor(() -> queued(tempfiles) == left + ids.length - 1), "a queue file each");
        }
        // Leaving the synchronized block lets the held request go on. All six must then be
        // answered OK; the replies map accepts them in any order.
        for (String id : ids) {
            reply = reply(id);
            assertOk(reply);
            assertEquals("Employee Times imported into QuickBooks.", el(reply, "Message"));
        }
        // Six time entries, one per request.
        assertEquals(ids.length, all(text(file), "TimeTrackingRet").size());
        assertTrue(waitFor(() -> queued(tempfiles) == left), "queue files left in tempfiles"); // removed after the reply
    }

    @Test
    @Order(12)
    void autoUpdatePushesModifiedCustomer() throws Exception {
        Path file = company("auto-update");
        assertOk(ask(example("ExportEmployees"))); // the adapter now works on this company
        // a TimeModified ahead of the clock, so no auto-update run can have read past it already
        changeJohnsPhone(file, "217-555-0100", "217-555-0199-1", OffsetDateTime.now().plusMinutes(1));
        // The push must carry the new phone.
        assertEquals("217-555-0199-1", pushedPhone("217-555-0199-1"));

        // a change, then QuickBooks unreachable for some runs: the change is pushed once it is back
        Path away = DIR.resolve("auto-update-away.xml");
        // Moving the file away makes the company unreachable for the next runs.
        Files.move(file, away);
        // The next whole second from now.
        OffsetDateTime at = OffsetDateTime.now().plusSeconds(1).truncatedTo(ChronoUnit.SECONDS);
        // The change is made in the moved copy, stamped with that second.
        changeJohnsPhone(away, "217-555-0199-1", "217-555-0199-2", at);
        // Sleeps until a second past the stamp, so the clock is beyond the TimeModified before the
        // runs are counted.
        Thread.sleep(Math.max(0, at.toInstant().toEpochMilli() + 1000 - System.currentTimeMillis()));
        long runs = shown.stream().filter(t -> t.startsWith("AutoUpdate: Checking")).count(); // a whole run after the change
        // At least two more auto-update runs must start while the company is away.
        assertTrue(waitFor(() -> shown.stream().filter(t -> t.startsWith("AutoUpdate: Checking")).count() >= runs + 2));
        // Back in place, and the next run must still find the change.
        Files.move(away, file);
        assertEquals("217-555-0199-2", pushedPhone("217-555-0199-2"));
    }

    // John Smith's phone changed in a company file, with that TimeModified
    static void changeJohnsPhone(Path file, String from, String to, OffsetDateTime modified) throws Exception {
        String company = text(file);
        // Only John's CustomerRet is edited: its phone and the first TimeModified inside it.
        String john = one(company, "CustomerRet", "<Name>John Smith</Name>");
        Files.writeString(file, company.replace(john, john.replace("<Phone>" + from + "</Phone>", "<Phone>" + to + "</Phone>")
                .replaceFirst("<TimeModified>[^<]*</TimeModified>", "<TimeModified>" + modified.truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")) + "</TimeModified>")));
    }

    // John Smith's phone as auto-update pushes it to AccuServer: the expected one, or the last pushed when time runs out
    static String pushedPhone(String expected) {
        // Reads messages until a push carries the expected phone or WAIT passes. Other messages
        // read here are dropped, not stored in replies.
        long end = System.currentTimeMillis() + WAIT;
        String phone = null;
        while (!expected.equals(phone) && System.currentTimeMillis() < end) {
            String message = server.nextMessage(Math.max(1, end - System.currentTimeMillis()));
            if (message != null && "ModifiedItemsCustomer".equals(el(message, "IntegratorAction"))
                    && message.contains("<CustomerId>John Smith</CustomerId>")) {
                // Every push seen for John Smith must have status OK.
                assertEquals("OK", el(message, "Status"));
                phone = el(one(message, "Customer", "<CustomerId>John Smith</CustomerId>"), "CustomerPhone");
            }
        }
        return phone;
    }
}
