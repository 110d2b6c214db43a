// Stand-in for AccuServer's IntegratorDataObjects library: the <Sales> section of a request (or of the IMPORT_ITEMS data file).
package IntegratorDataObjects;

public class XmlSales extends XmlData {

    private final XmlInvoices invoices;

    public XmlSales(String requestXml) throws Exception {
        super(section("Sales", requestXml));
        invoices = new XmlInvoices(child("Invoices"));
    }

    public XmlInvoices getInvoices() { return invoices; }
    public String getTaxCode() { return str("TaxCode"); }
}
