/*
 * Builds qbXML request messages from the adapter's tagged command text and runs them through a
 * QBXMLRP2 RequestProcessor, keeping one connection and one session ticket across calls. In
 * commandReply, the company file is recorded and buildRequest maps the ACTION to a request. send
 * then opens the connection and session when needed, restarting the session whenever the company
 * file has changed. Any exception closes both, so the following call starts afresh, and the
 * exception is returned as text ending in <error>Error</error> instead of being thrown. Calls are
 * serialised on the bridge's monitor, and requestInProgress marks when one is running.
 */
package CyneVik;

import AccuServerBase.Utility;

import QBXMLRP2.RequestProcessor;
import QBXMLRP2.RequestProcessorException;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Turns the adapter's commands (<ACTION>X</ACTION> plus tags) into qbXML requests and sends them
 * to QuickBooks' request processor, in a session on the company file that stays open between calls.
 */
public class QuickBooksComBridge {
    static final String APP_ID = "";
    static final String APP_NAME = "AccuLINK QuickBooks Adapter Live";
    /**
     * Appended to the command's country code to form the qbXML version, so US gives US13.0.
     */
    static final String QBXML_VERSION = "13.0";

    // true while a request runs (the auto-update timer skips then)
    public volatile boolean requestInProgress = false;

    private final CyneVik_2 adapter;
    /**
     * Null after closeSession, until send opens a new connection.
     */
    private RequestProcessor processor;
    /**
     * The session ticket from beginSession. Null means no session is open.
     */
    private String ticket = null;
    /**
     * The company file the open session was begun on. send compares it with companyFile to notice
     * a switch.
     */
    private String sessionFile = "";
    /**
     * The target company for the next session. It is set from each non-empty companyPath argument
     * or by SETPATH.
     */
    private String companyFile = "";
    /**
     * MaxReturned for iterator queries. A MAX tag in a command replaces it for that query and for
     * every later one until another MAX arrives.
     */
    private String maxReturned = "3000";

    /**
     * Opens the connection at once, so construction fails with RequestProcessorException if
     * openConnection throws. No session begins until the first request.
     */
    public QuickBooksComBridge(CyneVik_2 adapter) throws RequestProcessorException {
        this.adapter = adapter;
        processor = new RequestProcessor();
        processor.openConnection(APP_ID, APP_NAME);
    }

    // QuickBooks' whole response text, or an error text ending in <error>Error</error>; never null
    public synchronized String commandReply(String command, String companyPath) {
        // Set before anything else and cleared in finally, so it is false again after every return
        // or exception.
        requestInProgress = true;
        try {
            // A null or empty path keeps the file from earlier calls.
            if (companyPath != null && !companyPath.isEmpty()) {
                companyFile = companyPath;
            }
            String action = Utility.getElement("ACTION", command).trim();
            // SETPATH only changes the target. Any open session is ended by send on the next
            // request.
            if (action.equalsIgnoreCase("SETPATH")) {
                companyFile = Utility.getElement("COMPANY", command).trim();
                return "OK";
            }
            String request = buildRequest(action, command);
            // An unknown action is answered without calling QuickBooks. The command is escaped so
            // its tags appear as text.
            if (request == null) {
                return "Unknown command: " + escape(command) + "<error>Error</error>";
            }
            String reply = send(request);
            // A null reply from processRequest becomes empty text, so the result is never null.
            return reply == null ? "" : reply;
        } catch (RequestProcessorException e) {
            // Dropping both the session and the connection makes the next request begin a new
            // connection and a new session.
            closeSession();
            // Integer.toHexString prints the HRESULT's 32 bits as unsigned lowercase hex. An
            // HRESULT of 0x8004040A, which is a negative int, therefore appears as 0x8004040a.
            return "<hresult>0x" + Integer.toHexString(e.getHresult()) + "</hresult><message>" + escape(String.valueOf(e.getMessage()))
                    + "</message><error>Error</error>";
        } catch (Exception e) {
            closeSession();
            // Also catches a missing import file and any other failure. When the message is null,
            // the exception's toString is used instead.
            return escape(e.getMessage() == null ? e.toString() : e.getMessage()) + "<error>Error</error>";
        } finally {
            requestInProgress = false;
        }
    }

    // ends the session and the connection; the next commandReply opens them again
    public synchronized void closeSession() {
        // Each step has its own catch, so the connection is closed even when ending the session
        // fails. The fields are cleared whatever happened.
        if (processor != null) {
            try {
                if (ticket != null) {
                    processor.endSession(ticket);
                }
            } catch (RequestProcessorException e) {
                e.printStackTrace();
            }
            try {
                processor.closeConnection();
            } catch (RequestProcessorException e) {
                e.printStackTrace();
            }
        }
        ticket = null;
        processor = null;
    }

    private String send(String qbxml) throws RequestProcessorException {
        // A session belongs to one file. If companyFile changed since beginSession, the old
        // session ends here and a new one begins below on the new file.
        if (ticket != null && !sessionFile.equals(companyFile)) {
            processor.endSession(ticket);
            ticket = null;
        }
        // Rebuilt here after closeSession has cleared it.
        if (processor == null) {
            processor = new RequestProcessor();
            processor.openConnection(APP_ID, APP_NAME);
        }
        // A session begins only when none is open, so back-to-back requests on the same file reuse
        // one ticket.
        if (ticket == null) {
            ticket = processor.beginSession(companyFile);
            sessionFile = companyFile;
        }
        return processor.processRequest(ticket, qbxml);
    }

    // the qbXML request for the command, null for an unknown action
    private String buildRequest(String action, String command) throws Exception {
        String version = Utility.getElement("COUNTRY", command).trim() + QBXML_VERSION;
        String name = escape(Utility.getElement("NAME", command));
        String fromDate = qbDateTime(Utility.getElement("DateModifiedFrom", command));
        String from = fromDate.isEmpty() ? "" : el("FromModifiedDate", fromDate);
        switch (action.toUpperCase()) {
        case "EXPORT_HOST_INFO":
            return qbxml(version, rq("HostQueryRq", ""));
        case "EXPORT_ITEMS":
            // Items come one iterator block at a time, and the sales tax codes are queried in the
            // same message.
            return qbxml(version, iteratorRq("ItemQuery", command) + rq("SalesTaxCodeQueryRq", ""));
        case "EXPORT_CUSTOMERS":
            return qbxml(version, iteratorRq("CustomerQuery", command));
        case "EXPORT_EMPLOYEES": {
            String xmlVersion = Utility.getElement("XML_VERSION", command).trim();
            // Employees use XML_VERSION from the command, or 2.0 when that is blank, instead of
            // 13.0.
            version = Utility.getElement("COUNTRY", command).trim() + (xmlVersion.isEmpty() ? "2.0" : xmlVersion);
            return qbxml(version, rq("EmployeeQueryRq", el("OwnerID", "0")));
        }
        case "EXPORT_PAYROLL_ITEMS":
            return qbxml(version, rq("PayrollItemWageQueryRq", ""));
        case "EXPORT_PAYMENT_ITEMS":
            return qbxml(version, rq("ItemPaymentQueryRq", ""));
        case "EXPORT_PRICE_LEVELS":
            return qbxml(version, rq("PriceLevelQueryRq", from));
        case "EXPORT_CLASSES":
            return qbxml(version, rq("ClassQueryRq", ""));
        case "IMPORT_CLASS":
            // CLASSNAME is escaped here because el adds no escaping of its own.
            return qbxml(version, rq("ClassAddRq", el("ClassAdd", el("Name", escape(Utility.getElement("CLASSNAME", command))))));
        case "EXPORT_ITEM":
            return qbxml(version, rq("ItemQueryRq", el("FullName", name)));
        case "EXPORT_CUSTOMER":
            return qbxml(version, rq("CustomerQueryRq", el("FullName", name)));
        case "EXPORT_GLNUMBER":
            return qbxml(version, rq("AccountQueryRq", el("FullName", name)));
        case "EXPORT_PO":
            return qbxml(version, rq("PurchaseOrderQueryRq", el("RefNumber", name) + el("IncludeLineItems", "true")));
        case "EXPORT_TAXCODES":
            return qbxml(version, rq("SalesTaxCodeQueryRq", ""));
        case "GET_MODIFIED_ITEMS_CUSTOEMRS": {
            // One filter serves both queries: every active status, the optional modified-since
            // date, and OwnerID 0.
            String filter = el("ActiveStatus", "All") + from + el("OwnerID", "0");
            return qbxml(version, rq("ItemQueryRq", filter) + rq("CustomerQueryRq", filter));
        }
        case "GET_ITEMS_BY_LISTID": {
            StringBuilder body = new StringBuilder();
            // LISTID is a ;-separated list and blanks are skipped. "A;;B" gives two ItemQueryRq
            // requests, and an empty list gives a message with no requests.
            for (String id : Utility.getElement("LISTID", command).split(";")) {
                if (!id.trim().isEmpty()) {
                    body.append(rq("ItemQueryRq", el("ListID", escape(id.trim())) + el("OwnerID", "0")));
                }
            }
            return qbxml(version, body.toString());
        }
        case "GET_LIVE_INVOICE":
            return qbxml(version, rq("InvoiceQueryRq", el("TxnID", escape(Utility.getElement("TxnID", command).trim()))));
        case "VOID_LIVE_INVOICE":
            // The transaction id to void is read from the command's RefNumber tag.
            return qbxml(version, rq("TxnVoidRq", el("TxnVoidType", "Invoice")
                    + el("TxnID", escape(Utility.getElement("RefNumber", command).trim()))));
        case "EXECUTE_QBXML":
            // The command's qbXML is passed on whole, without an envelope or escaping.
            return Utility.getElement("QBXML_CONTENT", command);
        case "IMPORT_SALES":
            // Import actions send the file the adapter wrote instead of a built request.
            return readImport("QbSales.xml");
        case "IMPORT_LIVE_SALES":
            return readImport("QbLiveSales.xml");
        case "IMPORT_EMPLOYEE_TIMES":
            return readImport("QbEmployeeTimes.xml");
        case "IMPORT_INVENTORY_ADJUSTMENTS":
            return readImport("QbInventoryAdjustments.xml");
        case "IMPORT_INVENTORY_RECEIPTS":
            return readImport("QbInventoryReceipts.xml");
        // Null tells commandReply that the action is unknown.
        default:
            return null;
        }
    }

    // one block of ItemQuery/CustomerQuery through a qbXML iterator (Start, or Continue with ITERATORID)
    private String iteratorRq(String query, String command) {
        // An empty MAX keeps the previous maxReturned.
        String max = Utility.getElement("MAX", command).trim();
        if (!max.isEmpty()) {
            maxReturned = max;
        }
        String iterator = Utility.getElement("ITERATOR", command).trim();
        String attributes = "";
        // Continue needs the iteratorID of the earlier block. Any other ITERATOR text, or none,
        // sends a query without iterator attributes.
        if (iterator.equalsIgnoreCase("Continue")) {
            attributes = " iterator=\"Continue\" iteratorID=\"" + escape(Utility.getElement("ITERATORID", command).trim()) + "\"";
        } else if (iterator.equalsIgnoreCase("Start")) {
            attributes = " iterator=\"Start\"";
        }
        // The attributes go in the start tag, and rq cuts them off for the closing tag, giving for
        // example </ItemQueryRq>.
        return rq(query + "Rq" + attributes, el("MaxReturned", maxReturned) + el("ActiveStatus", "All") + el("OwnerID", "0"));
    }

    // the qbXML file the adapter has just written in its folder, read in the charset FileWriter wrote it
    private String readImport(String fileName) throws Exception {
        // Resolved in the adapter's userDir. A missing file throws here, which commandReply turns
        // into an error reply after closing the session.
        File file = new File(adapter.userDir, fileName);
        if (!file.isFile()) {
            throw new FileNotFoundException("Could not read " + file);
        }
        return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    }

    private static String qbxml(String version, String requests) {
        // continueOnError lets QuickBooks go on with later requests in the message when one fails.
        // Lines end in CRLF.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<?qbxml version=\"" + version + "\"?>\r\n<QBXML>\r\n"
                + "<QBXMLMsgsRq onError=\"continueOnError\">\r\n" + requests + "</QBXMLMsgsRq>\r\n</QBXML>\r\n";
    }

    // <ItemQueryRq attr="..">inner</ItemQueryRq>
    private static String rq(String startTag, String inner) {
        // The element name is the start tag up to its first space, so attributes are not repeated
        // in the end tag.
        String name = startTag.split(" ")[0];
        return "<" + startTag + ">" + inner + "</" + name + ">\r\n";
    }

    /**
     * Neither the name nor the value is escaped here, so callers escape any text taken from the
     * command.
     */
    private static String el(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    // raw command text made safe for qbXML, keeping entities that are already there
    private static String escape(String s) {
        // The negative lookahead leaves named and numeric entities alone, so "A & B &amp; C < D"
        // becomes "A &amp; B &amp; C &lt; D". Then <, > and " are replaced. Apostrophes stay as
        // they are.
        return s.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    // java.sql.Timestamp text (2026-12-10 17:04:15.123) to qbXML date-time (2026-12-10T17:04:15); "" when it is no date
    static String qbDateTime(String timestamp) {
        String s = timestamp.trim();
        // Accepts a date alone, or a date followed by a space or T and hh:mm:ss, with anything
        // allowed after the seconds. Any other text gives empty.
        if (!s.matches("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}:\\d{2}.*)?")) {
            return "";
        }
        // The date and time parts hold no dot, so the first dot can only follow the seconds.
        // Cutting there drops a fraction such as .123 but keeps a suffix without a dot, such as an
        // offset. A bare date passes through unchanged.
        int dot = s.indexOf('.');
        if (dot > 0) {
            s = s.substring(0, dot);
        }
        return s.replace(' ', 'T');
    }
}
