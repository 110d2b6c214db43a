// Stand-in for AccuServer's IntegratorDataObjects library: <Invoices> of a sales request: the invoices and their common accounts.
package IntegratorDataObjects;

import java.util.ArrayList;
import org.w3c.dom.Element;

public class XmlInvoices extends XmlData {

    private final ArrayList<XmlInvoice> invoices;

    XmlInvoices(Element element) {
        super(element);
        invoices = list("Invoice", XmlInvoice::new);
    }

    public String getCashAccount() { return str("CashAccount"); }
    public String getGlDepartment() { return str("GlDepartment"); }
    public ArrayList<XmlInvoice> getInvoices() { return invoices; }
}
