// Stand-in for the ApAdapterLive framework: one sales line (of an invoice, or summed over summarized cash sales).
package ApAdapterLive;

import java.util.GregorianCalendar;

public class ItemNode {

    public GregorianCalendar date;
    public String code;
    public String description;
    public double quantity;
    public double total;
    public String salesAccount;
    public boolean taxable;
    public String serialNumber;
    public double vat1;
    public double vat2;
    public String itemType;
    public String accountingRef;
    // not set by the constructor (SalesSummary.add and the callers set them)
    public boolean isStock;
    public boolean isGroup;
    public String vatCode = "";

    public ItemNode(GregorianCalendar date, String code, String description, double quantity, double total,
            String salesAccount, boolean taxable, String serialNumber, double vat1, double vat2,
            String itemType, String accountingRef) {
        this.date = date;
        this.code = code;
        this.description = description == null ? "" : description;
        this.quantity = quantity;
        this.total = total;
        this.salesAccount = salesAccount;
        this.taxable = taxable;
        this.serialNumber = serialNumber;
        this.vat1 = vat1;
        this.vat2 = vat2;
        this.itemType = itemType == null ? "" : itemType;
        this.accountingRef = accountingRef;
    }
}
