// Stand-in for AccuServer's IntegratorDataObjects library: the <InventoryAdjustments> section of a request.
package IntegratorDataObjects;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class XmlInventoryAdjustments extends XmlData {

    private final ArrayList<XmlInventoryAdjustment> adjustments;

    public XmlInventoryAdjustments(String requestXml) throws Exception {
        super(section("InventoryAdjustments", requestXml));
        adjustments = list("Adjustment", XmlInventoryAdjustment::new);
    }

    public String getGlClass() { return str("GlClass"); }
    public String getReason() { return str("Reason"); }
    public GregorianCalendar getDate() { return calendar("Date"); }
    public ArrayList<XmlInventoryAdjustment> getAdjustments() { return adjustments; }
}
