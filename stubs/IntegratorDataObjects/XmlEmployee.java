// Stand-in for AccuServer's IntegratorDataObjects library: a QuickBooks employee sent to AccuServer, written as
// <Employee> with one element per value set (named after the setter without "set").
package IntegratorDataObjects;

public class XmlEmployee extends XmlData {

    public XmlEmployee() {
    }

    String toXml() {
        return toXml("Employee", "");
    }

    public void setEmployeeId(String value) { set("EmployeeId", value); }
    public void setEmployeeAccountingId(String value) { set("EmployeeAccountingId", value); }
    public void setEmployeeName(String value) { set("EmployeeName", value); }
    public void setEmployeeClass(String value) { set("EmployeeClass", value); }
    public void setManager(boolean value) { set("Manager", value); }

    // true for each earnings payroll item named with "[N]"
    public void setPayLevel1(boolean value) { set("PayLevel1", value); }
    public void setPayLevel2(boolean value) { set("PayLevel2", value); }
    public void setPayLevel3(boolean value) { set("PayLevel3", value); }
    public void setPayLevel4(boolean value) { set("PayLevel4", value); }
    public void setPayLevel5(boolean value) { set("PayLevel5", value); }
    public void setPayLevel6(boolean value) { set("PayLevel6", value); }
    public void setPayLevel7(boolean value) { set("PayLevel7", value); }
    public void setPayLevel8(boolean value) { set("PayLevel8", value); }
    public void setPayLevel9(boolean value) { set("PayLevel9", value); }
    public void setPayLevel10(boolean value) { set("PayLevel10", value); }
    public void setPayLevel11(boolean value) { set("PayLevel11", value); }
    public void setPayLevel12(boolean value) { set("PayLevel12", value); }
    public void setPayLevel13(boolean value) { set("PayLevel13", value); }
    public void setPayLevel14(boolean value) { set("PayLevel14", value); }
    public void setPayLevel15(boolean value) { set("PayLevel15", value); }
    public void setPayLevel16(boolean value) { set("PayLevel16", value); }
    public void setPayLevel17(boolean value) { set("PayLevel17", value); }
    public void setPayLevel18(boolean value) { set("PayLevel18", value); }
    public void setPayLevel19(boolean value) { set("PayLevel19", value); }
    public void setPayLevel20(boolean value) { set("PayLevel20", value); }
}
