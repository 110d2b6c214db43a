// Stand-in for AccuServer's IntegratorDataObjects library: one <Adjustment> of a request.
package IntegratorDataObjects;

import org.w3c.dom.Element;

public class XmlInventoryAdjustment extends XmlData {

    XmlInventoryAdjustment(Element element) {
        super(element);
    }

    public String getItemId() { return str("ItemId"); }

    // signed quantity difference
    public double getQuantity() { return dbl("Quantity"); }
}
