// Stand-in for AccuServer's IntegratorDataObjects library: one <ReceiptItem> of a receipt.
package IntegratorDataObjects;

import org.w3c.dom.Element;

public class XmlReceiptItem extends XmlData {

    XmlReceiptItem(Element element) {
        super(element);
    }

    public String getItemId() { return str("ItemId"); }
    public double getQuantity() { return dbl("Quantity"); }
    public double getCost() { return dbl("Cost"); }
}
