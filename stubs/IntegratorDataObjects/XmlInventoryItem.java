// Stand-in for AccuServer's IntegratorDataObjects library: a QuickBooks item sent to AccuServer, written as
// <Item> with one element per value set (named after the setter without "set") and one
// <DetailItem> per group detail item.
package IntegratorDataObjects;

import java.math.BigDecimal;
import java.util.ArrayList;

public class XmlInventoryItem extends XmlData {

    private final ArrayList<XmlInventoryDetailItems> inventoryDetailItems = new ArrayList<XmlInventoryDetailItems>();

    public XmlInventoryItem() {
    }

    String toXml() {
        StringBuilder details = new StringBuilder();
        for (XmlInventoryDetailItems detail : inventoryDetailItems) {
            details.append(detail.toXml("DetailItem", ""));
        }
        return toXml("Item", details.toString());
    }

    // the live list: the adapter adds XmlInventoryDetailItems to it
    public ArrayList<XmlInventoryDetailItems> getInventoryDetailItems() { return inventoryDetailItems; }
    public String getItemName() { return str("ItemName"); }
    public String getItemId() { return str("ItemId"); }
    public String getItemTaxType() { return str("ItemTaxType"); }
    public BigDecimal getItemSalesPrice1() { return (BigDecimal) values.get("ItemSalesPrice1"); }
    public BigDecimal getItemSalesPrice2() { return (BigDecimal) values.get("ItemSalesPrice2"); }

    public void setAccountingRef(String value) { set("AccountingRef", value); }
    public void setItemName(String value) { set("ItemName", value); }
    public void setItemClass(String value) { set("ItemClass", value); }
    public void setChoiceGroup(String value) { set("ChoiceGroup", value); }
    public void setItemGLSalesAccount(String value) { set("ItemGLSalesAccount", value); }
    public void setItemGLInventoryAccount(String value) { set("ItemGLInventoryAccount", value); }
    public void setmanufacturerPartNumber(String value) { set("manufacturerPartNumber", value); }
    public void setItemType(String value) { set("ItemType", value); }
    public void setItemId(String value) { set("ItemId", value); }
    public void setItemTaxType(String value) { set("ItemTaxType", value); }
    public void setItemDescription(String value) { set("ItemDescription", value); }
    public void setItemSalesDescription(String value) { set("ItemSalesDescription", value); }
    public void setVendor(String value) { set("Vendor", value); }
    public void setVendorName(String value) { set("VendorName", value); }
    public void setLastUnitCost(BigDecimal value) { set("LastUnitCost", value); }
    public void setQuantityOnHand(BigDecimal value) { set("QuantityOnHand", value); }
    public void setItemSalesPrice1(BigDecimal value) { set("ItemSalesPrice1", value); }
    public void setItemSalesPrice2(BigDecimal value) { set("ItemSalesPrice2", value); }
    public void setItemSalesPrice3(BigDecimal value) { set("ItemSalesPrice3", value); }
    public void setItemSalesPrice4(BigDecimal value) { set("ItemSalesPrice4", value); }
    public void setItemSalesPrice5(BigDecimal value) { set("ItemSalesPrice5", value); }
    public void setActive(boolean value) { set("Active", value); }
    public void setScale(boolean value) { set("Scale", value); }
    public void setDiscountable(boolean value) { set("Discountable", value); }
    public void setIsStock(boolean value) { set("IsStock", value); }
    public void setIsGroup(boolean value) { set("IsGroup", value); }
    public void setIsPrintGroupItems(boolean value) { set("IsPrintGroupItems", value); }
}
