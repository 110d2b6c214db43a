// Stand-in for AccuServer's IntegratorDataObjects library: the reply sent back to AccuServer for a request.
package IntegratorDataObjects;

public class XmlResponse {

    public String requestId;
    public String companyPath;
    public String productName;
    public String status = "OK";
    public String message = "";
    public String additionalInfoXml = ""; // XML
    public String filename = "";
    public String result; // XML
    private final String serialNumber;
    private final String integratorAction;

    public XmlResponse(String serialNumber, String integratorAction) {
        this.serialNumber = serialNumber;
        this.integratorAction = integratorAction;
    }

    // <Response> with one element per field; null fields are left out
    public String toXml() {
        StringBuilder sb = new StringBuilder("<Response>");
        add(sb, "RequestId", text(requestId));
        add(sb, "IntegratorAction", text(integratorAction));
        add(sb, "SerialNumber", text(serialNumber));
        add(sb, "CompanyPath", text(companyPath));
        add(sb, "ProductName", text(productName));
        add(sb, "Status", text(status));
        add(sb, "Message", text(message));
        add(sb, "AdditionalInfoXml", additionalInfoXml);
        add(sb, "Filename", text(filename));
        add(sb, "Result", result);
        return sb.append("</Response>").toString();
    }

    private static String text(String value) {
        return value == null ? null : XmlData.escape(value);
    }

    private static void add(StringBuilder sb, String name, String xml) {
        if (xml != null) {
            sb.append('<').append(name).append('>').append(xml).append("</").append(name).append('>');
        }
    }
}
