// Stand-in for AccuServer's IntegratorDataObjects library: one <Invoice> of a sales request.
package IntegratorDataObjects;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import org.w3c.dom.Element;

public class XmlInvoice extends XmlData {

    private final XmlTendering tendering;
    private final XmlCustomer customer;
    private final ArrayList<XmlLineItem> lineItems;
    private final ArrayList<XmlTax> taxes;

    XmlInvoice(Element element) {
        super(element);
        tendering = new XmlTendering(child("Tendering"));
        Element c = child("Customer");
        customer = c == null ? null : new XmlCustomer(c);
        lineItems = list("LineItem", XmlLineItem::new);
        taxes = list("Tax", XmlTax::new);
    }

    public String getZTill() { return str("ZTill"); }
    public long getZSequence() { return lng("ZSequence"); }
    public long getInvoiceNumber() { return lng("InvoiceNumber"); }
    public GregorianCalendar getDateInvoiced() { return calendar("DateInvoiced"); }
    public Timestamp getDateDue() { return timestamp("DateDue"); }
    public Timestamp getDiscountDue() { return timestamp("DiscountDue"); }
    public boolean isCreditMemo() { return bool("CreditMemo"); }
    public XmlTendering getTendering() { return tendering; }

    // null for an anonymous cash sale
    public XmlCustomer getCustomer() { return customer; }
    public ArrayList<XmlLineItem> getLineItems() { return lineItems; }
    public ArrayList<XmlTax> getTaxes() { return taxes; }
}
