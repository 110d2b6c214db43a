// Stand-in for AccuServer's IntegratorDataObjects library: one <Tender> of an invoice's tendering.
package IntegratorDataObjects;

import org.w3c.dom.Element;

public class XmlTender extends XmlData {

    XmlTender(Element element) {
        super(element);
    }

    public String getTenderCode() { return str("TenderCode"); }
    public String getTenderDescription() { return str("TenderDescription"); }
    public double getAmount() { return dbl("Amount"); }
    public String getGlAccountNumber() { return str("GlAccountNumber"); }
    public boolean isAccountsReceivable() { return bool("AccountsReceivable"); }
}
