// Stand-in for the ApAdapterLive framework: one tender (payment) line with its GL account.
package ApAdapterLive;

import java.util.GregorianCalendar;

public class TenderNode {

    public GregorianCalendar date;
    public String code;
    public double total;
    public String glAccount;
    public String description;

    public TenderNode(GregorianCalendar date, String code, double total, String glAccount, String description) {
        this.date = date;
        this.code = code;
        this.total = total;
        this.glAccount = glAccount == null ? "" : glAccount;
        this.description = description == null ? "" : description;
    }
}
