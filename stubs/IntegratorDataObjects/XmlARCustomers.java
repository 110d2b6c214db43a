// Stand-in for AccuServer's IntegratorDataObjects library: the QuickBooks customers sent to AccuServer.
package IntegratorDataObjects;

import java.util.ArrayList;

public class XmlARCustomers {

    private ArrayList<XmlCustomer> customers = new ArrayList<XmlCustomer>();

    // the adapter parses the QuickBooks customer query itself and fills getCustomers(),
    // so the list starts empty here
    public XmlARCustomers(String qbCustomerQueryXml) {
    }

    public ArrayList<XmlCustomer> getCustomers() { return customers; }
    public void setCustomers(ArrayList<XmlCustomer> customers) {
        this.customers = customers;
    }

    public boolean isEmpty() { return customers.isEmpty(); }

    // <Customers><Customer>...</Customer>...</Customers>; the flag (always false) changes nothing
    public String toXml(boolean flag) {
        StringBuilder sb = new StringBuilder("<Customers>");
        for (XmlCustomer customer : customers) {
            sb.append(customer.toXml());
        }
        return sb.append("</Customers>").toString();
    }
}
