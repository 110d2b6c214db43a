// Stand-in for AccuServer's IntegratorDataObjects library: <Tendering> of an invoice.
package IntegratorDataObjects;

import java.util.ArrayList;
import org.w3c.dom.Element;

public class XmlTendering extends XmlData {

    private final ArrayList<XmlTender> tenders;

    XmlTendering(Element element) {
        super(element);
        tenders = list("Tender", XmlTender::new);
    }

    public ArrayList<XmlTender> getTenders() { return tenders; }
    public boolean isCashSale() { return bool("CashSale"); }
}
