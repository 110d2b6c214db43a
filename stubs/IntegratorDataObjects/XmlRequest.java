// Stand-in for AccuServer's IntegratorDataObjects library: the envelope of an AccuServer request (direct children of <Request>).
package IntegratorDataObjects;

public class XmlRequest extends XmlData {

    public XmlRequest(String requestXml) throws Exception {
        super(section("Request", requestXml));
    }

    public String getSerialNumber() { return str("SerialNumber"); }
    public String getSite() { return str("Site"); }
    public String getDataFilePath() { return str("DataFilePath"); }
    public String getAction() { return str("Action"); }
    public String getVersion() { return str("Version"); }
}
