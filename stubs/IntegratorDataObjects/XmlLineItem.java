// Stand-in for AccuServer's IntegratorDataObjects library: one <LineItem> of an invoice.
package IntegratorDataObjects;

import org.w3c.dom.Element;

public class XmlLineItem extends XmlData {

    XmlLineItem(Element element) {
        super(element);
    }

    public String getItem() { return str("Item"); }
    public String getDescription() { return str("Description"); }
    public String getItemType() { return str("ItemType"); }
    public String getSku() { return str("Sku"); }
    public String getTaxType() { return str("TaxType"); }
    public String getItemAccountingRef() { return str("ItemAccountingRef"); }

    public void setItemAccountingRef(String accountingRef) {
        set("ItemAccountingRef", accountingRef);
    }

    public String getSalesAccount() { return str("SalesAccount"); }
    public String getSerialNumber() { return str("SerialNumber"); }
    public String getVatCode() { return str("VatCode"); }
    public String getChoiceGroup() { return str("ChoiceGroup"); }
    public String getTaxCode() { return str("TaxCode"); }
    public double getQuantity() { return dbl("Quantity"); }
    public double getPrice() { return dbl("Price"); }
    public double getLineTotal() { return dbl("LineTotal"); }
    public double getVat1() { return dbl("Vat1"); }
    public double getVat2() { return dbl("Vat2"); }
    public boolean isTaxable() { return bool("Taxable"); }
    public boolean isStock() { return bool("Stock"); }
    public boolean isGroup() { return bool("Group"); }
}
