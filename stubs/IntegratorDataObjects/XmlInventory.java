// Stand-in for AccuServer's IntegratorDataObjects library: the QuickBooks items sent to AccuServer.
package IntegratorDataObjects;

import java.util.ArrayList;

public class XmlInventory {

    private ArrayList<XmlInventoryItem> items = new ArrayList<XmlInventoryItem>();

    public XmlInventory() {
    }

    public ArrayList<XmlInventoryItem> getItems() { return items; }
    public void setItems(ArrayList<XmlInventoryItem> items) {
        this.items = items;
    }

    public boolean isEmpty() { return items.isEmpty(); }

    // <Inventory><Item>...</Item>...</Inventory>
    public String toXml() {
        StringBuilder sb = new StringBuilder("<Inventory>");
        for (XmlInventoryItem item : items) {
            sb.append(item.toXml());
        }
        return sb.append("</Inventory>").toString();
    }
}
