package CyneVik;

// One AccuPOS site: its QuickBooks company file and its QuickBooks inventory site.
public class Site {
    public String name;
    public String path;
    public String itemSite;

    public Site(String name, String path, String itemSite) {
        this.name = name == null ? "" : name;
        this.path = path == null ? "" : path;
        this.itemSite = itemSite == null ? "" : itemSite;
    }
}
