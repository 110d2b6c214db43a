// Stand-in for the ApAdapterLive framework: the summary of cash sales that importSales posts as one
// SalesReceipt (or CreditMemo), plus one tender journal entry per summed tender.
package ApAdapterLive;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlTax;
import IntegratorDataObjects.XmlTender;

public class SalesSummary {

    private static final double ZERO_AMOUNT = 0.005;      // amounts are posted with two decimals
    private static final double ZERO_QUANTITY = 0.000005; // quantities are posted with five decimals

    public ArrayList<ItemNode> items = new ArrayList<>();
    public ArrayList<TaxNode> taxes = new ArrayList<>();
    public ArrayList<TenderNode> tender = new ArrayList<>();
    private TaxNode zeroTax;                    // a tax removed by removeZeroTaxes

    // Adds an invoice: lines summed per item (and tax treatment), taxes per tax item, tenders per tender.
    public void add(XmlInvoice head, Object unused, GregorianCalendar date) {
        if (date == null) {
            date = head.getDateInvoiced();
        }
        for (XmlLineItem line : head.getLineItems()) {
            String vatCode = firstNonEmpty(line.getVatCode(), line.getTaxCode(), line.getTaxType());
            ItemNode node = findItem(line.getItem(), line.isTaxable(), vatCode, line.isGroup());
            if (node == null) {
                node = new ItemNode(date, line.getItem(), line.getDescription(), 0, 0, line.getSalesAccount(),
                        line.isTaxable(), line.getSerialNumber(), 0, 0, line.getItemType(), line.getItemAccountingRef());
                node.isStock = line.isStock();
                node.isGroup = line.isGroup();
                node.vatCode = vatCode;
                items.add(node);
            } else {
                String serial = line.getSerialNumber();
                if (serial != null && !serial.trim().isEmpty()) {
                    String all = node.serialNumber == null ? "" : node.serialNumber.trim();
                    node.serialNumber = all.isEmpty() ? serial.trim() : all + " " + serial.trim();
                }
            }
            node.quantity += line.getQuantity();
            node.total += line.getLineTotal();
            node.vat1 += line.getVat1();
            node.vat2 += line.getVat2();
        }
        for (XmlTax tax : head.getTaxes()) {
            TaxNode node = null;
            for (TaxNode t : taxes) {
                if (t.code.equals(tax.getTaxingAuthorityCode())) {
                    node = t;
                }
            }
            if (node == null) {
                node = new TaxNode(date, tax.getTaxingAuthorityCode(), 0, tax.getGlAccountNumber());
                taxes.add(node);
            }
            node.total += tax.getTax();
        }
        for (XmlTender t : head.getTendering().getTenders()) {
            addTenderNode(new TenderNode(date, t.getTenderCode(), t.getAmount(), t.getGlAccountNumber(),
                    t.getTenderDescription()));
        }
    }

    // Adds a tender, or sums it into the tender of the same code, description and GL account
    // (the description tells cash gratuities and tips apart from the cash tender).
    public void addTenderNode(TenderNode node) {
        for (TenderNode t : tender) {
            if (t.code.equals(node.code) && t.description.equals(node.description) && t.glAccount.equals(node.glAccount)) {
                t.total += node.total;
                return;
            }
        }
        tender.add(node);
    }

    // removes lines that post nothing: no quantity, no amount, no VAT
    public void removeZeroItems() {
        items.removeIf(n -> Math.abs(n.quantity) < ZERO_QUANTITY && Math.abs(n.total) < ZERO_AMOUNT
                && Math.abs(n.vat1) < ZERO_AMOUNT && Math.abs(n.vat2) < ZERO_AMOUNT);
    }

    // A quantity that sums to (almost) zero, e.g. a sale and its return at another price, becomes exactly 0:
    // importSales then writes no Quantity, and the line posts its amount alone.
    public void fixZeroQuantityItems() {
        for (ItemNode n : items) {
            if (Math.abs(n.quantity) < ZERO_QUANTITY) {
                n.quantity = 0;
            }
        }
    }

    public void removeZeroTaxes() {
        for (int i = taxes.size() - 1; i >= 0; i--) {
            TaxNode t = taxes.get(i);
            if (Math.abs(t.total) < ZERO_AMOUNT) {
                zeroTax = t;
                taxes.remove(i);
            }
        }
    }

    // When every tax summed to zero but taxable lines remain, puts back one 0.00 line of that tax item,
    // so the receipt still names the tax item that applies to its taxable lines.
    public void addZeroTax() {
        if (!taxes.isEmpty() || zeroTax == null) {
            return;
        }
        for (ItemNode n : items) {
            if (n.taxable && !n.isGroup) {
                taxes.add(new TaxNode(zeroTax.date, zeroTax.code, 0, zeroTax.glAccount));
                return;
            }
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public int getTaxesCount() {
        return taxes.size();
    }

    public int getTenderCount() {
        return tender.size();
    }

    // totals of the lines importSales posts (group lines are not posted)
    public double getItemsTotal() {
        double sum = 0;
        for (ItemNode n : items) {
            sum += n.isGroup ? 0 : n.total;
        }
        return sum;
    }

    public double getVat1Total() {
        double sum = 0;
        for (ItemNode n : items) {
            sum += n.isGroup ? 0 : n.vat1;
        }
        return sum;
    }

    public double getVat2Total() {
        double sum = 0;
        for (ItemNode n : items) {
            sum += n.isGroup ? 0 : n.vat2;
        }
        return sum;
    }

    private ItemNode findItem(String code, boolean taxable, String vatCode, boolean isGroup) {
        for (ItemNode n : items) {
            if (n.code.equals(code) && n.taxable == taxable && n.vatCode.equals(vatCode) && n.isGroup == isGroup) {
                return n;
            }
        }
        return null;
    }

    private static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v.trim();
            }
        }
        return "";
    }
}
