// Stand-in for AccuServer's IntegratorDataObjects library: one <Receipt> (a purchase order received) of a request.
package IntegratorDataObjects;

import java.util.ArrayList;
import org.w3c.dom.Element;

public class XmlReceiptList extends XmlData {

    private final ArrayList<XmlReceiptItem> items;

    XmlReceiptList(Element element) {
        super(element);
        items = list("ReceiptItem", XmlReceiptItem::new);
    }

    public String getVendorId() { return str("VendorId"); }
    public String getPurchaseOrder() { return str("PurchaseOrder"); }
    public ArrayList<XmlReceiptItem> getItems() { return items; }
}
