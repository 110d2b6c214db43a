// Stand-in for the ApAdapterLive framework: one tax line (a tax item and its amount).
package ApAdapterLive;

import java.util.GregorianCalendar;

public class TaxNode {

    public GregorianCalendar date;
    public String code;
    public double total;
    public String glAccount;

    public TaxNode(GregorianCalendar date, String code, double total, String glAccount) {
        this.date = date;
        this.code = code;
        this.total = total;
        this.glAccount = glAccount;
    }
}
