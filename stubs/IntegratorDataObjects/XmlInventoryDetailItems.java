// Stand-in for AccuServer's IntegratorDataObjects library: one item of a QuickBooks group item, written as <DetailItem>.
package IntegratorDataObjects;

public class XmlInventoryDetailItems extends XmlData {

    public XmlInventoryDetailItems() {
    }

    public void setDetailItemId(String value) { set("DetailItemId", value); }
    public void setDetailQuantity(double value) { set("DetailQuantity", value); }
}
