// Stand-in for AccuServer's IntegratorDataObjects library: one <EmployeeTime> of a request.
package IntegratorDataObjects;

import java.util.GregorianCalendar;
import org.w3c.dom.Element;

public class XmlEmployeeTime extends XmlData {

    XmlEmployeeTime(Element element) {
        super(element);
    }

    // the QuickBooks employee ListID
    public String getEmployeeId() { return str("EmployeeId"); }
    public String getEmployeeClass() { return str("EmployeeClass"); }
    public GregorianCalendar getClockOut() { return calendar("ClockOut"); }

    // milliseconds worked
    public long getTotal() { return lng("Total"); }

    // 1..20
    public int getPayLevel() { return (int) lng("PayLevel"); }
}
