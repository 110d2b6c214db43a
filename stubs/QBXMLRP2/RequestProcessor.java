// Stand-in for QuickBooks Desktop's QBXMLRP2 request processor: answers qbXML request messages from a
// plain XML company file (root <QBCompany> holding qbXML ...Ret records) instead of a running QuickBooks.
// Queries read the records; Add, Mod and TxnVoid change them and write the file back at once.
// The file is read again whenever its modification time or size changed since it was loaded.
package QBXMLRP2;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class RequestProcessor {
    private static final int PARSE_ERROR = 0x80040400, TICKET_ERROR = 0x80040402, FILE_ERROR = 0x8004040a;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final String NO_MATCH = "A query request did not find a matching object in QuickBooks";
    private static final String[] QBXML_VERSIONS = {"1.0", "1.1", "2.0", "2.1", "3.0", "4.0", "5.0", "6.0", "7.0",
        "8.0", "10.0", "11.0", "12.0", "13.0"};
    private static String openCompany; // the company last opened in this program, used by beginSession("")

    private final Map<String, File> sessions = new HashMap<>();
    private final Map<String, List<Element>> iterators = new HashMap<>();
    private File file;
    private String stamp;
    private Document doc;
    private long lastId;

    public RequestProcessor() {
    }

    /**
     * Nothing happens here in this stub, and both arguments are ignored; in QBXMLRP2,
     * OpenConnection connects to a running QuickBooks and must be called before BeginSession.
     */
    public void openConnection(String appId, String appName) throws RequestProcessorException {
        // nothing to connect to: beginSession opens the company file
    }

    /**
     * QBXMLRP2's BeginSession also takes an open mode, which this stub has no parameter for.
     * There, an empty file name means the company currently open in QuickBooks; here it means the
     * last path this program opened, and the call fails if there is none.
     */
    public synchronized String beginSession(String companyFile) throws RequestProcessorException {
        String path = companyFile == null || companyFile.isEmpty() ? openCompany : companyFile;
        if (path == null) {
            throw new RequestProcessorException(FILE_ERROR, "Could not open the company file: no company file is open");
        }
        File f = new File(path);
        load(f);
        openCompany = path;
        String ticket = "{" + UUID.randomUUID() + "}";
        sessions.put(ticket, f);
        return ticket;
    }

    public synchronized String processRequest(String ticket, String qbxmlRequest) throws RequestProcessorException {
        File f = sessions.get(ticket);
        if (f == null) {
            throw new RequestProcessorException(TICKET_ERROR, "Invalid ticket parameter");
        }
        Element msgs;
        try {
            // The <?qbxml version?> instruction is not read here, so every request gets the same
            // response format whatever version it names; QuickBooks shapes its response by that
            // version and refuses versions it does not support.
            String text = qbxmlRequest.trim().replaceFirst("^\uFEFF", "");
            Element root = builder().parse(new InputSource(new StringReader(text))).getDocumentElement();
            msgs = root.getNodeName().equals("QBXML") ? child(root, "QBXMLMsgsRq") : null;
            if (msgs == null) {
                throw new Exception("the request holds no <QBXML><QBXMLMsgsRq> element");
            }
        } catch (Exception e) {
            throw new RequestProcessorException(PARSE_ERROR,
                    "QuickBooks found an error when parsing the provided XML text stream: " + e.getMessage());
        }
        load(f);
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" ?>\n<QBXML>\n  <QBXMLMsgsRs>\n");
        // Every request in the message is answered, even after one fails, because the onError
        // attribute of QBXMLMsgsRq is ignored here; QuickBooks stops at the first failing request
        // when onError is stopOnError.
        for (Element rq : elements(msgs)) {
            Rs rs = answer(rq);
            out.append("    <").append(rs.name);
            if (rq.hasAttribute("requestID")) {
                out.append(" requestID=\"").append(escape(rq.getAttribute("requestID"))).append('"');
            }
            out.append(" statusCode=\"").append(rs.code).append("\" statusSeverity=\"").append(rs.severity)
                    .append("\" statusMessage=\"").append(escape(rs.message)).append('"').append(rs.attrs);
            if (rs.body.isEmpty()) {
                out.append(" />\n");
            } else {
                out.append(">\n");
                for (Element e : rs.body) {
                    print(out, e, "      ");
                }
                out.append("    </").append(rs.name).append(">\n");
            }
        }
        return out.append("  </QBXMLMsgsRs>\n</QBXML>\n").toString();
    }

    public synchronized void endSession(String ticket) throws RequestProcessorException {
        sessions.remove(ticket);
    }

    public synchronized void closeConnection() throws RequestProcessorException {
        sessions.clear();
        iterators.clear();
    }

    // one ...Rs: status, extra attributes of its start tag, and the elements it holds
    private static class Rs {
        String name, severity = "Info", message = "Status OK", attrs = "";
        int code;
        List<Element> body = new ArrayList<>();

        Rs(String rq) {
            name = (rq.endsWith("Rq") ? rq.substring(0, rq.length() - 2) : rq) + "Rs";
        }

        void error(int code, String message) {
            this.code = code;
            this.severity = "Error";
            this.message = message;
        }
    }

    private Rs answer(Element rq) {
        String n = rq.getNodeName();
        Rs rs = new Rs(n);
        try {
            if (n.equals("HostQueryRq")) {
                Element host = child(doc.getDocumentElement(), "HostRet");
                rs.body.add(host != null ? host : defaultHost());
            } else if (n.endsWith("QueryRq")) {
                query(rq, n.substring(0, n.length() - 7), rs);
            } else if (n.endsWith("AddRq")) {
                add(rq, n.substring(0, n.length() - 5), rs);
            } else if (n.endsWith("ModRq")) {
                mod(rq, n.substring(0, n.length() - 5), rs);
            } else if (n.equals("TxnVoidRq")) {
                voidTxn(rq, rs);
            } else {
                rs.error(3, "The request \"" + n + "\" is unknown to the QuickBooks stand-in");
            }
            if (rs.code == 0 && !n.endsWith("QueryRq")) {
                save();
            }
        } catch (Exception e) {
            rs.body.clear();
            rs.error(3, "The request could not be processed: " + e);
        }
        return rs;
    }

    private void query(Element rq, String type, Rs rs) {
        String iterator = rq.getAttribute("iterator"), id = rq.getAttribute("iteratorID");
        String maxText = text(rq, "MaxReturned");
        List<Element> found;
        if (iterator.equals("Continue")) {
            found = iterators.remove(id);
            if (found == null) {
                rs.error(3, "The iteratorID \"" + id + "\" is not valid");
                return;
            }
        } else {
            found = new ArrayList<>();
            for (Element r : records()) {
                if (isType(r, type) && matches(rq, r)) {
                    found.add(prepare(rq, r));
                }
            }
            id = "{" + UUID.randomUUID() + "}";
        }
        int max = maxText.isEmpty() ? found.size() : Math.min(found.size(), Integer.parseInt(maxText.trim()));
        rs.body.addAll(found.subList(0, max));
        if (iterator.equals("Start") || iterator.equals("Continue")) {
            List<Element> rest = new ArrayList<>(found.subList(max, found.size()));
            if (!rest.isEmpty()) {
                iterators.put(id, rest);
            }
            rs.attrs = " iteratorRemainingCount=\"" + rest.size() + "\" iteratorID=\"" + id + "\"";
        }
        if (rs.body.isEmpty()) {
            rs.code = 1;
            rs.message = NO_MATCH;
        }
    }

    /**
     * Only ListID, TxnID, RefNumber, FullName, ActiveStatus and a FromModifiedDate that is a
     * direct child of the request are checked. Other filters, such as NameFilter,
     * TxnDateRangeFilter or ModifiedDateRangeFilter, are ignored in this stub, whereas QuickBooks
     * applies them.
     */
    private boolean matches(Element rq, Element r) {
        for (String key : new String[] {"ListID", "TxnID", "RefNumber"}) {
            List<String> wanted = texts(rq, key);
            if (!wanted.isEmpty() && !wanted.contains(text(r, key))) {
                return false;
            }
        }
        String full = fullName(r), status = text(rq, "ActiveStatus"), active = text(r, "IsActive");
        List<String> names = texts(rq, "FullName");
        if (!names.isEmpty() && names.stream().noneMatch(full::equalsIgnoreCase)) {
            return false;
        }
        // ActiveStatus (default ActiveOnly) applies only when no ListID or FullName is asked for
        boolean byId = !names.isEmpty() || child(rq, "ListID") != null;
        if (!byId && !active.isEmpty() && !status.equals("All") && active.equals("false") != status.equals("InactiveOnly")) {
            return false;
        }
        Instant modified = instant(text(r, "TimeModified"));
        Instant from = instant(text(rq, "FromModifiedDate"));
        return modified == null || from == null || !modified.isBefore(from);
    }

    // the copy a query returns: custom fields only when OwnerID is asked for, transaction lines only with IncludeLineItems
    private Element prepare(Element rq, Element r) {
        // IncludeRetElement is ignored here, so every stored element is returned; QuickBooks
        // returns only the elements it names.
        Element copy = (Element) r.cloneNode(true);
        boolean lines = text(rq, "IncludeLineItems").equals("true"), fields = child(rq, "OwnerID") != null;
        boolean txn = child(r, "TxnID") != null;
        for (Element c : elements(copy)) {
            if (!fields && c.getNodeName().equals("DataExtRet") || txn && !lines && isLine(c)) {
                copy.removeChild(c);
            }
        }
        return copy;
    }

    private void add(Element rq, String type, Rs rs) {
        for (Element a : elements(rq)) {
            if (a.getNodeName().equals(type + "Add")) {
                Element ret = type.equals("DataExt") ? addDataExt(a, rs) : addRecord(type, a);
                if (ret == null) {
                    return;
                }
                rs.body.add(ret);
            }
        }
        if (rs.body.isEmpty()) {
            rs.error(3, "The request holds no " + type + "Add element");
        }
    }

    // XAdd -> XRet: lists (with Name) get ListID, FullName, IsActive, Sublevel; transactions (with TxnDate or
    // lines) get TxnID, TxnNumber and a TxnLineID per line; DataExtDef records are kept as sent
    private Element addRecord(String type, Element a) {
        // Nothing is validated or calculated in this stub: required fields, duplicate names and
        // totals such as Subtotal or Balance are left as sent. QuickBooks checks the add, rejects
        // a list name already in use and calculates the amounts itself.
        boolean txn = child(a, "TxnDate") != null || elements(a).stream().anyMatch(RequestProcessor::isLine);
        boolean plain = type.startsWith("DataExt"), list = !txn && !plain;
        Element ret = doc.createElement(type + "Ret");
        if (!plain) {
            String now = now();
            append(ret, txn ? "TxnID" : "ListID", newId());
            append(ret, "TimeCreated", now);
            append(ret, "TimeModified", now);
            append(ret, "EditSequence", editSequence(""));
        }
        if (txn) {
            int number = 0;
            NodeList numbers = doc.getElementsByTagName("TxnNumber");
            for (int i = 0; i < numbers.getLength(); i++) {
                number = Math.max(number, Integer.parseInt(numbers.item(i).getTextContent().trim()));
            }
            append(ret, "TxnNumber", String.valueOf(number + 1));
        }
        if (list) {
            Element parent = child(a, "ParentRef");
            String name = text(a, "Name"), prefix = "";
            if (parent != null) {
                parent = (Element) doc.importNode(parent, true);
                fillRef(parent, type.startsWith("Item") ? "Item" : type);
                prefix = text(parent, "FullName").isEmpty() ? "" : text(parent, "FullName") + ":";
            }
            if (child(a, "Name") != null) {
                append(ret, "Name", name);
                append(ret, "FullName", prefix + name);
            }
            append(ret, "IsActive", child(a, "IsActive") != null ? text(a, "IsActive") : "true");
            if (parent != null) {
                ret.appendChild(parent);
            }
            if (child(a, "Name") != null) {
                append(ret, "Sublevel", String.valueOf((prefix + name).split(":", -1).length - 1));
            }
        }
        for (Element c : elements(a)) {
            String n = c.getNodeName();
            if (!list || !n.equals("Name") && !n.equals("IsActive") && !n.equals("ParentRef")) {
                Element e = (Element) doc.importNode(c, true);
                ret.appendChild(txn && isLine(e) ? line(e) : e);
            }
        }
        fillRefs(ret);
        doc.getDocumentElement().appendChild(ret);
        // Only an inventory adjustment changes QuantityOnHand here, and only through
        // QuantityDifference, not NewQuantity; invoices, sales receipts and bills leave stock
        // untouched, whereas QuickBooks updates the on-hand quantity for them as well.
        if (type.equals("InventoryAdjustment")) {
            for (Element l : elements(ret)) {
                Element ref = child(l, "ItemRef"), item = ref == null ? null : findById("ListID", text(ref, "ListID"));
                Element onHand = item == null ? null : child(item, "QuantityOnHand");
                String difference = deepText(l, "QuantityDifference");
                if (onHand != null && !difference.isEmpty()) {
                    BigDecimal q = new BigDecimal(onHand.getTextContent().trim()).add(new BigDecimal(difference.trim()));
                    onHand.setTextContent(q.stripTrailingZeros().toPlainString());
                }
            }
        }
        return ret;
    }

    // DataExtAdd: the custom field is stored as a DataExtRet inside its list record or transaction
    private Element addDataExt(Element a, Rs rs) {
        String listType = text(a, "ListDataExtType"), what;
        Element owner;
        if (!listType.isEmpty()) {
            Element ref = child(a, "ListObjRef");
            String id = ref == null ? "" : text(ref, "ListID"), name = ref == null ? "" : text(ref, "FullName");
            owner = id.isEmpty() ? findByName(listType, name) : findById("ListID", id);
            what = listType + " \"" + (id.isEmpty() ? name : id) + "\"";
        } else {
            owner = findById("TxnID", text(a, "TxnID"));
            what = text(a, "TxnDataExtType") + " \"" + text(a, "TxnID") + "\"";
        }
        if (owner == null) {
            rs.error(3140, "There is an invalid reference to QuickBooks " + what + " in the DataExt.");
            return null;
        }
        String ownerId = text(a, "OwnerID"), name = text(a, "DataExtName"), dataType = "STR255TYPE";
        for (Element d : records()) {
            if (d.getNodeName().equals("DataExtDefRet") && text(d, "OwnerID").equals(ownerId) && text(d, "DataExtName").equals(name)) {
                dataType = text(d, "DataExtType");
            }
        }
        for (Element old : elements(owner)) {
            if (old.getNodeName().equals("DataExtRet") && text(old, "OwnerID").equals(ownerId) && text(old, "DataExtName").equals(name)) {
                owner.removeChild(old);
            }
        }
        Element ret = doc.createElement("DataExtRet");
        append(ret, "OwnerID", ownerId);
        append(ret, "DataExtName", name);
        append(ret, "DataExtType", dataType);
        append(ret, "DataExtValue", text(a, "DataExtValue"));
        owner.appendChild(ret);
        return ret;
    }

    // XMod: given elements replace the stored ones; when lines are given they become the record's lines
    // (TxnLineID -1 = a new line, others update the line with that TxnLineID, lines left out are dropped)
    private void mod(Element rq, String type, Rs rs) {
        // The EditSequence sent with a Mod is skipped rather than compared, so a stale value is
        // accepted here; QuickBooks rejects a Mod whose EditSequence is not the record's current
        // one.
        Element m = child(rq, type + "Mod");
        String key = m != null && child(m, "TxnID") != null ? "TxnID" : "ListID", id = m == null ? "" : text(m, key);
        Element r = findById(key, id);
        if (r == null || !isType(r, type)) {
            rs.error(3120, "Object \"" + id + "\" specified in the request cannot be found.");
            return;
        }
        List<Element> oldLines = new ArrayList<>();
        for (Element c : elements(r)) {
            if (isLine(c)) {
                oldLines.add(c);
            }
        }
        Node mark = doc.createTextNode("");
        r.insertBefore(mark, oldLines.isEmpty() ? child(r, "DataExtRet") : oldLines.get(0));
        for (Element c : elements(m)) {
            String n = c.getNodeName();
            if (!isLine(c) && !n.equals(key) && !n.equals("EditSequence")) {
                replace(r, (Element) doc.importNode(c, true), mark);
                // Renaming updates only this record's FullName; its sub-records keep the old
                // parent name in their FullName, whereas QuickBooks renames them too.
                if (n.equals("Name") && child(r, "FullName") != null) {
                    String full = text(r, "FullName");
                    child(r, "FullName").setTextContent(full.substring(0, full.lastIndexOf(':') + 1) + c.getTextContent().trim());
                }
            }
        }
        boolean linesGiven = false;
        for (Element c : elements(m)) {
            if (isLine(c)) {
                linesGiven = true;
                Element e = (Element) doc.importNode(c, true), old = null;
                for (Element l : oldLines) {
                    if (text(l, "TxnLineID").equals(text(c, "TxnLineID"))) {
                        old = l;
                    }
                }
                if (old == null) {
                    e = line(e);
                } else {
                    oldLines.remove(old);
                    for (Element part : elements(e)) {
                        replace(old, part, null);
                    }
                    e = old;
                }
                r.insertBefore(e, mark);
            }
        }
        if (linesGiven) {
            for (Element l : oldLines) {
                r.removeChild(l);
            }
        }
        r.removeChild(mark);
        fillRefs(r);
        touch(r);
        rs.body.add(r);
    }

    // TxnVoid: amounts and quantities become zero and the memo starts with "VOID:", as QuickBooks shows it
    private void voidTxn(Element rq, Rs rs) {
        String id = text(rq, "TxnID");
        Element r = findById("TxnID", id);
        if (r == null) {
            rs.error(3120, "Object \"" + id + "\" specified in the request cannot be found.");
            return;
        }
        for (Element e : descendants(r)) {
            String n = e.getNodeName();
            if (elements(e).isEmpty() && (n.endsWith("Amount") || n.endsWith("Total") || n.equals("Subtotal"))) {
                e.setTextContent("0.00");
            } else if (n.equals("Quantity")) {
                e.setTextContent("0");
            }
        }
        Element memo = child(r, "Memo");
        if (memo == null) {
            memo = append(r, "Memo", "");
        }
        memo.setTextContent("VOID: " + memo.getTextContent());
        touch(r);
        rs.body.add(plainElement("TxnVoidType", text(rq, "TxnVoidType")));
        rs.body.add(plainElement("TxnID", id));
    }

    /**
     * A company file without a HostRet record gets these fixed values, whereas QuickBooks reports
     * its own product name, version, country and file mode.
     */
    private Element defaultHost() {
        Element host = doc.createElement("HostRet");
        append(host, "ProductName", "QuickBooks stand-in (AccuLINK)");
        append(host, "MajorVersion", "33");
        append(host, "MinorVersion", "0");
        append(host, "Country", "US");
        for (String v : QBXML_VERSIONS) {
            append(host, "SupportedQBXMLVersion", v);
        }
        append(host, "IsAutomaticLogin", "false");
        append(host, "QBFileMode", "SingleUser");
        return host;
    }

    // XLineAdd / XLineMod -> XLineRet with a new TxnLineID first (JournalDebitLine etc. keep their name)
    private Element line(Element e) {
        String n = e.getNodeName();
        Element l = doc.createElement(n.endsWith("Add") || n.endsWith("Mod") ? n.substring(0, n.length() - 3) + "Ret" : n);
        append(l, "TxnLineID", newId());
        for (Element c : elements(e)) {
            if (!c.getNodeName().equals("TxnLineID")) {
                l.appendChild(c);
            }
        }
        return l;
    }

    private static boolean isLine(Element e) {
        return e.getNodeName().matches(".*Line(Group)?(Add|Mod|Ret)|Journal(Debit|Credit)Line");
    }

    // a ...Ref holding only a ListID or only a FullName gets the other one when the record exists
    private void fillRefs(Element ret) {
        for (Element e : descendants(ret)) {
            String n = e.getNodeName();
            if (n.endsWith("Ref") && !n.equals("ParentRef")) {
                fillRef(e, n.substring(0, n.length() - 3));
            }
        }
    }

    private void fillRef(Element ref, String type) {
        String id = text(ref, "ListID"), name = text(ref, "FullName");
        if (id.isEmpty() == name.isEmpty()) {
            return;
        }
        // A ref that names no existing record is kept as sent and the request still succeeds in
        // this stub; QuickBooks refuses such a request with an invalid-reference error.
        Element r = id.isEmpty() ? findByName(type, name) : findById("ListID", id);
        if (r != null && id.isEmpty()) {
            ref.insertBefore(plainElement("ListID", text(r, "ListID")), ref.getFirstChild());
        } else if (r != null) {
            append(ref, "FullName", fullName(r));
        }
    }

    private Element findById(String key, String id) {
        for (Element r : records()) {
            if (!id.isEmpty() && text(r, key).equals(id)) {
                return r;
            }
        }
        return null;
    }

    // a list record of the type a ref names: ItemRef -> any Item...Ret, IncomeAccountRef -> AccountRet, ...
    private Element findByName(String type, String name) {
        for (Element r : records()) {
            String t = r.getNodeName().replaceFirst("Ret$", "");
            if (child(r, "ListID") != null && (isType(r, type) || type.endsWith(t)) && fullName(r).equalsIgnoreCase(name)) {
                return r;
            }
        }
        return null;
    }

    private static boolean isType(Element r, String type) {
        String n = r.getNodeName();
        return n.equals(type + "Ret")
                || type.equals("Item") && n.startsWith("Item") && n.endsWith("Ret") && child(r, "ListID") != null;
    }

    private void touch(Element r) {
        Element modified = child(r, "TimeModified"), sequence = child(r, "EditSequence");
        if (modified != null) {
            modified.setTextContent(now());
        }
        if (sequence != null) {
            sequence.setTextContent(editSequence(sequence.getTextContent()));
        }
    }

    private static void replace(Element target, Element e, Node before) {
        Element old = child(target, e.getNodeName());
        if (old != null) {
            target.replaceChild(e, old);
        } else {
            target.insertBefore(e, before);
        }
    }

    private String newId() {
        return Long.toHexString(++lastId).toUpperCase() + "-" + System.currentTimeMillis() / 1000;
    }

    private static String editSequence(String old) {
        long previous = old.trim().matches("\\d+") ? Long.parseLong(old.trim()) : 0;
        return String.valueOf(Math.max(System.currentTimeMillis() / 1000, previous + 1));
    }

    private static String now() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(TIME);
    }

    // qbXML dates: 2024-01-31, 2024-01-31T10:00:00, with an offset, or 2024-01-31 10:00:00.0; none = no limit
    private static Instant instant(String s) {
        s = s.trim();
        try {
            if (s.length() == 10) {
                return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant();
            }
            s = s.replace(' ', 'T').replaceFirst("\\.\\d+", "");
            return s.length() > 19 ? OffsetDateTime.parse(s).toInstant() : LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void load(File f) throws RequestProcessorException {
        if (!f.isFile()) {
            throw new RequestProcessorException(FILE_ERROR, "Could not open the company file \"" + f + "\": it does not exist");
        }
        String fileStamp = f.lastModified() + "/" + f.length();
        if (f.equals(file) && fileStamp.equals(stamp)) {
            return;
        }
        try {
            doc = builder().parse(f);
        } catch (Exception e) {
            throw new RequestProcessorException(FILE_ERROR, "Could not open the company file \"" + f + "\": " + e.getMessage());
        }
        file = f;
        stamp = fileStamp;
        lastId = 0;
        for (Element e : descendants(doc.getDocumentElement())) {
            String n = e.getNodeName(), v = e.getTextContent().trim();
            if ((n.equals("ListID") || n.equals("TxnID") || n.equals("TxnLineID")) && v.matches("[0-9A-Fa-f]{1,15}-.*")) {
                lastId = Math.max(lastId, Long.parseLong(v.substring(0, v.indexOf('-')), 16));
            }
        }
    }

    private void save() throws IOException {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        print(out, doc.getDocumentElement(), "");
        Files.writeString(file.toPath(), out, StandardCharsets.UTF_8);
        stamp = file.lastModified() + "/" + file.length();
    }

    // one element per line, indented; whitespace between elements is not kept
    private static void print(StringBuilder out, Element e, String indent) {
        out.append(indent).append('<').append(e.getNodeName());
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            out.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
        }
        List<Element> children = elements(e);
        if (!children.isEmpty()) {
            out.append(">\n");
            for (Element c : children) {
                print(out, c, indent + "  ");
            }
            out.append(indent).append("</").append(e.getNodeName()).append(">\n");
        } else if (e.getTextContent().isBlank()) {
            out.append(" />\n");
        } else {
            out.append('>').append(escape(e.getTextContent())).append("</").append(e.getNodeName()).append(">\n");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // report parse errors by exception only, not on stderr
        return builder;
    }

    private List<Element> records() {
        return elements(doc.getDocumentElement());
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static List<Element> descendants(Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList all = parent.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            list.add((Element) all.item(i));
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        for (Element e : elements(parent)) {
            if (e.getNodeName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    // text of the first direct child called name, "" when absent
    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static List<String> texts(Element parent, String name) {
        List<String> list = new ArrayList<>();
        for (Element e : elements(parent)) {
            if (e.getNodeName().equals(name)) {
                list.add(e.getTextContent().trim());
            }
        }
        return list;
    }

    private static String deepText(Element parent, String name) {
        NodeList l = parent.getElementsByTagName(name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    private static String fullName(Element r) {
        return child(r, "FullName") != null ? text(r, "FullName") : text(r, "Name");
    }

    private Element plainElement(String name, String text) {
        Element e = doc.createElement(name);
        e.setTextContent(text);
        return e;
    }

    private Element append(Element parent, String name, String text) {
        return (Element) parent.appendChild(plainElement(name, text));
    }
}
