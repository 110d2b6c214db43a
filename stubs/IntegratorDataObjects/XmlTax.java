// Stand-in for AccuServer's IntegratorDataObjects library: one <Tax> of an invoice.
package IntegratorDataObjects;

import org.w3c.dom.Element;

public class XmlTax extends XmlData {

    XmlTax(Element element) {
        super(element);
    }

    public String getTaxingAuthorityCode() { return str("TaxingAuthorityCode"); }

    // the amount, read from <TaxAmount> (the list item itself is <Tax>)
    public double getTax() { return dbl("TaxAmount"); }
    public String getGlAccountNumber() { return str("GlAccountNumber"); }
}
