// Stand-in for AccuServer's IntegratorDataObjects library: a customer. Request side: an invoice's <Customer>, read
// with the getters (setAccountingRef writes back the QuickBooks ListID). Adapter side: built with
// the setters from QuickBooks customers and written by XmlARCustomers as <Customer>.
package IntegratorDataObjects;

import org.w3c.dom.Element;

public class XmlCustomer extends XmlData {

    public XmlCustomer() {
    }

    XmlCustomer(Element element) {
        super(element);
    }

    String toXml() {
        return toXml("Customer", "");
    }

    // "Code" or "Code:Job"
    public String getCustomerId() { return str("CustomerId"); }
    public String getAccountingRef() { return str("AccountingRef"); }
    public boolean isAddedByPOS() { return bool("AddedByPOS"); }
    public boolean isChangedByPOS() { return bool("ChangedByPOS"); }
    public double getCustomerCreditLimit() { return dbl("CustomerCreditLimit"); }
    public String getCustomerTaxCode() { return str("CustomerTaxCode"); }
    public String getCustomerTerms() { return str("CustomerTerms"); }
    public String getCustomerCompanyName() { return str("CustomerCompanyName"); }
    public String getCustomerFirstName() { return str("CustomerFirstName"); }
    public String getCustomerMiddleName() { return str("CustomerMiddleName"); }
    public String getCustomerLastName() { return str("CustomerLastName"); }
    public String getCustomerAddress1() { return str("CustomerAddress1"); }
    public String getCustomerAddress2() { return str("CustomerAddress2"); }
    public String getCustomerCity() { return str("CustomerCity"); }
    public String getCustomerState() { return str("CustomerState"); }
    public String getCustomerZip() { return str("CustomerZip"); }
    public String getCustomerPhone() { return str("CustomerPhone"); }
    public String getCustomerFax() { return str("CustomerFax"); }
    public String getCustomerEmail() { return str("CustomerEmail"); }
    public String getCustomerContact() { return str("CustomerContact"); }

    public void setAccountingRef(String value) { set("AccountingRef", value); }
    public void setCustomerId(String value) { set("CustomerId", value); }
    public void setCustomerName(String value) { set("CustomerName", value); }
    public void setCustomerCompanyName(String value) { set("CustomerCompanyName", value); }
    public void setCustomerFirstName(String value) { set("CustomerFirstName", value); }
    public void setCustomerMiddleName(String value) { set("CustomerMiddleName", value); }
    public void setCustomerLastName(String value) { set("CustomerLastName", value); }
    public void setCustomerContact(String value) { set("CustomerContact", value); }
    public void setCustomerPhone(String value) { set("CustomerPhone", value); }
    public void setCustomerFax(String value) { set("CustomerFax", value); }
    public void setCustomerEmail(String value) { set("CustomerEmail", value); }
    public void setCustomerAddress1(String value) { set("CustomerAddress1", value); }
    public void setCustomerAddress2(String value) { set("CustomerAddress2", value); }
    public void setCustomerCity(String value) { set("CustomerCity", value); }
    public void setCustomerState(String value) { set("CustomerState", value); }
    public void setCustomerZip(String value) { set("CustomerZip", value); }
    public void setCustomerCountry(String value) { set("CustomerCountry", value); }
    public void setCustomerType(String value) { set("CustomerType", value); }
    public void setCustomerDiscountItem(String value) { set("CustomerDiscountItem", value); }
    public void setCustomerTaxCode(String value) { set("CustomerTaxCode", value); }
    public void setCustomerTermsDescription(String value) { set("CustomerTermsDescription", value); }
    public void setCustomerTerms(String value) { set("CustomerTerms", value); }
    public void setTaxable(boolean value) { set("Taxable", value); }
    public void setActive(boolean value) { set("Active", value); }
    public void setCustomerBalance(double value) { set("CustomerBalance", value); }
    public void setCustomerCreditLimit(double value) { set("CustomerCreditLimit", value); }
    public void setCustomerPriceLevel(int value) { set("CustomerPriceLevel", value); }
}
