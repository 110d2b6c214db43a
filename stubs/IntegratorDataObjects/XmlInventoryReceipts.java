// Stand-in for AccuServer's IntegratorDataObjects library: the <InventoryReceipts> section of a request.
package IntegratorDataObjects;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class XmlInventoryReceipts extends XmlData {

    private final ArrayList<XmlReceiptList> receipts;

    public XmlInventoryReceipts(String requestXml) throws Exception {
        super(section("InventoryReceipts", requestXml));
        receipts = list("Receipt", XmlReceiptList::new);
    }

    public String getGlClass() { return str("GlClass"); }
    public GregorianCalendar getDate() { return calendar("Date"); }
    public ArrayList<XmlReceiptList> getReceipts() { return receipts; }
}
