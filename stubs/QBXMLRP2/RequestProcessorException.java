// Stand-in for QuickBooks Desktop's QBXMLRP2 request processor: the error it raises, a COM HRESULT
// (e.g. 0x8004040a when the company file cannot be opened) with its message.
package QBXMLRP2;

public class RequestProcessorException extends Exception {
    private final int hresult;

    public RequestProcessorException(int hresult, String message) {
        super(message);
        this.hresult = hresult;
    }

    public int getHresult() {
        return hresult;
    }
}
