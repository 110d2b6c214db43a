/*
 * Holds the adapter's settings and converts them between XML text and fields. The text constructor
 * reads each string setting through text, which trims and unescapes it, and reads each flag
 * through Utility.getBooleanElement. It builds a Site for every Site element it finds. toXml
 * writes everything back under an ApQbAdapter root, escaping each value, with the sites inside a
 * Sites wrapper. Setters turn null strings into empty ones, so the string fields start and stay
 * non-null.
 */
package ApQbConfiguration;

import AccuServerBase.Utility;
import CyneVik.Site;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

// The model of ApQbAdapter.cfg, the adapter's settings file.
public class QbConfiguration {
    String companyPath = "";
    String countryCode = "";
    String adjustmentAccount = "";
    String newItemAssetAccount = "";
    String newItemCOGSAccount = "";
    boolean pretestOff = false;
    boolean noUpdateExistingQBCustomers = false;
    boolean usesFullName = false;
    boolean useInvoiceNumber = false;
    boolean usePaymentItems = false;
    /**
     * Holds Site objects in a raw list; getSites returns this same list, not a copy, so a caller's
     * additions or removals change what toXml writes.
     */
    ArrayList sites = new ArrayList();

    public QbConfiguration() {
    }

    public QbConfiguration(String cfgText) {
        companyPath = text("CompanyPath", cfgText);
        countryCode = text("CountryCode", cfgText);
        adjustmentAccount = text("AdjustmentAccount", cfgText);
        newItemAssetAccount = text("NewItemAssetAccount", cfgText);
        newItemCOGSAccount = text("NewItemCOGSAccount", cfgText);
        pretestOff = Utility.getBooleanElement("PretestOff", cfgText);
        noUpdateExistingQBCustomers = Utility.getBooleanElement("NoUpdateExistingQBCustomers", cfgText);
        usesFullName = Utility.getBooleanElement("UsesFullName", cfgText);
        useInvoiceNumber = Utility.getBooleanElement("UseInvoiceNumber", cfgText);
        usePaymentItems = Utility.getBooleanElement("UsePaymentItems", cfgText);
        // Each Site element's text is searched again by text, so Name, Path and ItemSite are read
        // from inside that one site's fragment only.
        Vector siteList = Utility.getElementList("Site", cfgText);
        for (int i = 0; i < siteList.size(); i++) {
            String siteXml = (String) siteList.get(i);
            sites.add(new Site(text("Name", siteXml), text("Path", siteXml), text("ItemSite", siteXml)));
        }
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<ApQbAdapter>\n");
        add(xml, "CompanyPath", companyPath);
        add(xml, "CountryCode", countryCode);
        add(xml, "AdjustmentAccount", adjustmentAccount);
        add(xml, "NewItemAssetAccount", newItemAssetAccount);
        add(xml, "NewItemCOGSAccount", newItemCOGSAccount);
        add(xml, "PretestOff", String.valueOf(pretestOff));
        add(xml, "NoUpdateExistingQBCustomers", String.valueOf(noUpdateExistingQBCustomers));
        add(xml, "UsesFullName", String.valueOf(usesFullName));
        add(xml, "UseInvoiceNumber", String.valueOf(useInvoiceNumber));
        add(xml, "UsePaymentItems", String.valueOf(usePaymentItems));
        xml.append("<Sites>\n");
        for (int i = 0; i < sites.size(); i++) {
            Site site = (Site) sites.get(i);
            // Site fields are escaped the same way as the top-level values, so text() in the
            // constructor reads them back unchanged.
            xml.append("<Site><Name>").append(escape(site.name)).append("</Name><Path>").append(escape(site.path))
                .append("</Path><ItemSite>").append(escape(site.itemSite)).append("</ItemSite></Site>\n");
        }
        xml.append("</Sites>\n</ApQbAdapter>\n");
        return xml.toString();
    }

    /**
     * Writes one element per line, for example name "CountryCode" and value "US" gives
     * <CountryCode>US</CountryCode> followed by a newline.
     */
    static void add(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
    }

    static String text(String name, String xml) {
        // Trims the raw element text before unescaping, so "  a&amp;b " becomes "a&b"; spaces that
        // were encoded as entities would survive the trim.
        return unescape(Utility.getElement(name, xml).trim());
    }

    static String escape(String s) {
        if (s == null) return "";
        // Ampersands are replaced first so the entities added afterwards are not escaped twice:
        // "a<b&c" becomes "a&lt;b&amp;c", whereas the reverse order would turn "&lt;" into
        // "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unescape(String s) {
        // &amp; is decoded last so an escaped entity is not decoded twice: "&amp;lt;" becomes
        // "&lt;", not "<". Quote and apostrophe entities are decoded even though escape never
        // produces them.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    public String getCompanyPath() {
        return companyPath;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getAdjustmentAccount() {
        return adjustmentAccount;
    }

    public String getNewItemAssetAccount() {
        return newItemAssetAccount;
    }

    public String getNewItemCOGSAccount() {
        return newItemCOGSAccount;
    }

    public boolean getUsesFullName() {
        return usesFullName;
    }

    public boolean getUseInvoiceNumber() {
        return useInvoiceNumber;
    }

    public boolean getUsePaymentItems() {
        return usePaymentItems;
    }

    public boolean isNoUpdateExistingQBCustomers() {
        return noUpdateExistingQBCustomers;
    }

    public List getSites() {
        return sites;
    }

    public void setCompanyPath(String companyPath) {
        this.companyPath = nz(companyPath);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = nz(countryCode);
    }

    public void setAdjustmentAccount(String adjustmentAccount) {
        this.adjustmentAccount = nz(adjustmentAccount);
    }

    public void setNewItemAssetAccount(String newItemAssetAccount) {
        this.newItemAssetAccount = nz(newItemAssetAccount);
    }

    public void setNewItemCOGSAccount(String newItemCOGSAccount) {
        this.newItemCOGSAccount = nz(newItemCOGSAccount);
    }

    public void setPretestOff(boolean pretestOff) {
        this.pretestOff = pretestOff;
    }

    public void setNoUpdateExistingQBCustomers(boolean noUpdate) {
        this.noUpdateExistingQBCustomers = noUpdate;
    }

    public void setUsesFullName(boolean usesFullName) {
        this.usesFullName = usesFullName;
    }

    public void setUseInvoiceNumber(boolean useInvoiceNumber) {
        this.useInvoiceNumber = useInvoiceNumber;
    }

    public void setUsePaymentItems(boolean usePaymentItems) {
        this.usePaymentItems = usePaymentItems;
    }

    public void setSites(ArrayList sites) {
        // A null argument gives a fresh empty list; otherwise the caller's list itself is kept, so
        // later changes to it show up here.
        this.sites = sites == null ? new ArrayList() : sites;
    }

    /**
     * Maps null to the empty string and leaves every other string as it is; every string setter
     * passes its argument through here.
     */
    static String nz(String s) {
        return s == null ? "" : s;
    }
}
