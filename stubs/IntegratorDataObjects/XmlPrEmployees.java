// Stand-in for AccuServer's IntegratorDataObjects library: the QuickBooks employees and pay types sent to AccuServer.
package IntegratorDataObjects;

import java.util.ArrayList;

public class XmlPrEmployees {

    private String payTypes = ""; // a <PayType>...</PayType>... fragment
    private ArrayList<XmlEmployee> employees = new ArrayList<XmlEmployee>();

    public XmlPrEmployees() {
    }

    public void setPayTypes(String payTypes) {
        this.payTypes = payTypes;
    }

    public void setEmployees(ArrayList<XmlEmployee> employees) {
        this.employees = employees;
    }

    // <Employees><PayTypes>...</PayTypes><Employee>...</Employee>...</Employees>
    public String toXml() {
        StringBuilder sb = new StringBuilder("<Employees><PayTypes>").append(payTypes).append("</PayTypes>");
        for (XmlEmployee employee : employees) {
            sb.append(employee.toXml());
        }
        return sb.append("</Employees>").toString();
    }
}
