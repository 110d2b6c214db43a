// Stand-in for AccuServer's IntegratorDataObjects library: the <EmployeeTimes> section of a request.
package IntegratorDataObjects;

import java.util.ArrayList;

public class XmlEmployeeTimes extends XmlData {

    private final ArrayList<XmlEmployeeTime> employeeTimes;

    public XmlEmployeeTimes(String requestXml) throws Exception {
        super(section("EmployeeTimes", requestXml));
        employeeTimes = list("EmployeeTime", XmlEmployeeTime::new);
    }

    public ArrayList<XmlEmployeeTime> getEmployeeTimes() { return employeeTimes; }
}
