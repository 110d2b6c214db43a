package CyneVik;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlInvoices;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlSales;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CyneVik_2 extends ApAdapterLive_2 {

    class PriceLevel {

        boolean isItemBased;
        ArrayList items;
        double amount;

        public PriceLevel(boolean isItemBased, ArrayList items, double amount) {
            this.isItemBased = isItemBased;
            this.amount = amount;
            if (isItemBased) {
                this.items = items;
            } else {
                this.items = new ArrayList();
            }
        }
    }

    QuickBooksComBridge comBridge;

    private String version;
    boolean isService = false;
    String userDir = System.getProperty("user.dir");

    String companyPath = null;

    String inventoryAdjustmentsGlAccount = null;
    String newItemAssetAccount = null;
    String newItemCOGSAccount = null;

    // store what the qbxml version supports
    boolean qbxmlVersion1 = false;
    boolean qbxmlVersion2 = false;
    boolean qbxmlVersion4 = false;
    boolean qbxmlVersion6 = false;
    int majorVersion = 0;
    int minorVersion = 0;
    String productName = "";

    PriceLevel priceLevel2;
    PriceLevel priceLevel3;
    PriceLevel priceLevel4;
    PriceLevel priceLevel5;
    String cashAccount = "";
    String defaultTenderSummary = "Tender Summary";
    String defaultArAccount = "Accounts Receivable";
    String countryCode = "";
    String taxItemCode = "POS Sales";
    Hashtable customerTypes = null;
    Hashtable glDepartments = null;
    public ArrayList sitesList = null;
    public Hashtable sitesHashtable = null;
    boolean summarizeAllCashSales = false;
    String[] payrollItems = null;

    public boolean error;
    private String pretestCustomers = "";
    private String pretestItems = "";
    private String pretestGL = "";
    ArrayList newCustomers = null;

    String till = "";
    long sequence = 0;

    boolean noUpdateQbCustomers = false;
    boolean liveAccounting = false;
    Hashtable salesTaxCodesTable = null;
    Hashtable vatTotals = new Hashtable();
    String siteDelimiter = "/";
    Hashtable taxRates = new Hashtable();
    boolean usesFullName = true;
    boolean useInvoiceNumber = false;
    boolean usePaymentItems = false;
    Hashtable paymentItemsList = null;
    String itemSKU = "";
    String defaultSalesRep = "";
    String config2 = "";
    boolean alwaysAddCustomers = false;
    boolean neverSummarize = false;
    boolean missingItemRetry = true;
    boolean allowCashBack = false;
    boolean subtotalItems = false;
    String tenderGLAccountsAdded = "";
    String taxAuthoritesAdded = "";
    Hashtable qbVendorsTable = new Hashtable();

    private class RequestQueueData {

        String queueFileName = "";
        String requestXml;

        public RequestQueueData() {
        }

        private RequestQueueData(String requestXml) {
            this.queueFileName = requestXml;
        }
    }

    BlockingQueue<RequestQueueData> requestQueue = null;
    RequestQueueData currentRequest = null;
    Hashtable qbLiveInvoices = new Hashtable();
    int totalBlocks = 0;
    Hashtable itemsAccountingRefTable = new Hashtable();
    Hashtable customersAccountingRefTable = new Hashtable();

    public CyneVik_2() {
        diagnosticsFilePathArray = new ArrayList<>();
        diagnosticsFilePathArray.add(".");
        diagnosticsFilePathArray.add("./tempfiles");
        startLogger("CyneVik " + getVersion());

        requestQueue = new LinkedBlockingQueue<>();
        timestampModifedFrom = new Timestamp(System.currentTimeMillis());
        String autoUpdateConfig = Utility.getXml("AutoUpdate.cfg");
        if (autoUpdateConfig == null || autoUpdateConfig.isEmpty()) {
            String conifgXml = "<timestampModifedFrom>" + timestampModifedFrom + "</timestampModifedFrom>\r\n"
                    + "<autoUpdateActive>" + autoUpdateActive + "</autoUpdateActive>";
            try {
                Utility.writeXml("AutoUpdate.cfg", conifgXml);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        } else {
            autoUpdateActive = Utility.getBooleanElement("autoUpdateActive", autoUpdateConfig);
            String timestampModifedFromText = Utility.getElement("timestampModifedFrom", autoUpdateConfig);
            if (!timestampModifedFromText.isEmpty()) {
                try {
                    timestampModifedFrom = Timestamp.valueOf(timestampModifedFromText);
                } catch (Exception e) {
                }
            }

        }
        File tempFilesDir = new File(userDir + "\\tempfiles\\");
        if (!tempFilesDir.exists()) {
            tempFilesDir.mkdir();
        }
        loadLiveInvoicesXml();
    }

    void saveLiveInvoicesXml() {
        StringBuilder sb = new StringBuilder();
        Enumeration keys = qbLiveInvoices.keys();
        while (keys.hasMoreElements()) {
            sb.append("<liveInvoice>");
            String apRef = (String) keys.nextElement();
            String txnId = (String) qbLiveInvoices.get(apRef);
            sb.append("<apRef>").append(apRef).append("</apRef>");
            sb.append("<txnId>").append(txnId).append("</txnId>");
            sb.append("</liveInvoice>\r\n");
        }
        try {
            Utility.writeXml("liveInvoices.xml", sb.toString());
        } catch (IOException ex) {
            addToText("Error while writing to liveInvoices.xml");
            ex.printStackTrace();
        }

    }

    void loadLiveInvoicesXml() {
        qbLiveInvoices = new Hashtable();
        String xml = Utility.getXml("liveInvoices.xml");
        if (xml == null) {
            xml = "";
        }
        Vector liveInvoicesList = Utility.getElementList("liveInvoice", xml);
        int len = liveInvoicesList.size();
        for (int i = 0; i < len; i++) {
            String thisLiveInvoiceXml = (String) liveInvoicesList.get(i);
            String apRef = Utility.getElement("apRef", thisLiveInvoiceXml);
            String txnId = Utility.getElement("txnId", thisLiveInvoiceXml);
            qbLiveInvoices.put(apRef, txnId);
        }
    }

    private String importLiveSales(String path, String site, String requestXml) {
        String result = "";
        FileWriter salesQb = null;
        String qbxmlEncoding = "ISO-8859-1";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DecimalFormat priceDecimalFormat = new DecimalFormat("0.00");

        Timestamp now = new Timestamp(System.currentTimeMillis());
        String date = dateFormat.format(now);
        String serialNumber = AccuServerBase.Utility.getElement("serialNumber", requestXml);

        try {
            boolean doSites = false;
            Site thisSite = (Site) sitesHashtable.get(site);
            String itemSite = "";
            if (thisSite != null) {
                if (thisSite.itemSite.length() > 0) {
                    itemSite = thisSite.itemSite;
                    doSites = true;
                    addToText("Setting Inventory Site " + itemSite + "\r\n");
                } else {
                    itemSite = "";
                }
            }
            XmlSales sales = new XmlSales(requestXml);
            boolean logged = false;
            GregorianCalendar transactionDate = null;
            XmlInvoices invoices = sales.getInvoices();

            sales.getTaxCode();

            String cashAccount = invoices.getCashAccount();
            // pretest the default cash and AR accounts
            setStatus("Checking default Accounts. . .");
            if (!pretestDefaults(cashAccount, defaultArAccount)) {
                addToText(testResults);
                error = true;
                return result;
            }

            // check to see if class needs to be set
            String department = invoices.getGlDepartment();
            String classId = "";
            if (department.length() > 0) {
                glDepartments = getGlDepartments();
                // get class id

                classId = (String) glDepartments.get(department);
                if (classId == null) {
                    classId = "";
                }
            }

            List invoicesList = invoices.getInvoices();

            Collections.sort(invoicesList, new Comparator<XmlInvoice>() {
                @Override
                public int compare(XmlInvoice inv1, XmlInvoice inv2) {
                    int result = inv1.getZTill().compareToIgnoreCase(inv2.getZTill()); // first sort by Pos Id (till)
                    // then sort sequence
                    if (result == 0) {
                        if (inv1.getZSequence() > inv2.getZSequence()) {
                            result = 1;
                        } else if (inv1.getZSequence() < inv2.getZSequence()) {
                            result = -1;
                        }
                    }
                    return result;
                }
            });

            till = null;
            sequence = 0;

            String salesPath = userDir + "\\QbLiveSales.xml";
            File f = new File(salesPath);
            if (f.exists()) {
                f.delete();
            }
            salesQb = new FileWriter(salesPath);

            if (isUS()) {
                addTaxItem(salesQb, taxItemCode);
            }

            addCashCustomer(salesQb);
            addAssetAccount(salesQb, newItemAssetAccount);
            addCOGSAccount(salesQb, newItemCOGSAccount);

            // add the Cash Payout account
            addAssetAccount(salesQb, "Cash Payout");

            addTipsLiabilityAccount(salesQb);

            addCashBackItem(salesQb);
            addGratuityItem(salesQb);
            addNewItemsCustomersAndUpdateAccountingRef(invoicesList, requestXml);

            String header = "<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\n"
                    + "<?qbxml version=\"10.0\"?>\n"
                    + "<QBXML>\n"
                    + "\t<QBXMLMsgsRq onError=\"continueOnError\">\n";

            salesQb.append(header);

            String lastInvoiceRefNumber = "";

            int len = invoicesList.size();
            for (int invoiceCount = 0; invoiceCount < len; invoiceCount++) {
                XmlInvoice head = (XmlInvoice) invoicesList.get(invoiceCount);
                if (transactionDate == null) {
                    transactionDate = head.getDateInvoiced();
                }

                String qbXML = "";
                int snLen = serialNumber.length();
                String snLast5 = serialNumber.substring(snLen - 6, snLen - 1);
                String apRefFull = "AP Live Invoice" + snLast5 + head.getZTill() + head.getZSequence();
                String invoiceRefNumber = head.getZTill() + head.getZSequence();
                if (invoiceRefNumber.length() > 11) {
                    String till = head.getZTill();
                    String sequence = head.getZSequence() + "";
                    int tillLen = till.length();
                    int sequenceLen = sequence.length();
                    int newTillLen = tillLen - sequenceLen;

                    String newTill = till.substring(0, newTillLen - 1);
                    invoiceRefNumber = newTill + sequence;
                }
                String txnId = "";
                if (qbLiveInvoices.containsKey(apRefFull)) {
                    txnId = (String) qbLiveInvoices.get(apRefFull);
                }
                // invoices already sent to QuickBooks are modified, new ones are added
                boolean createNewLiveInvoice = txnId.isEmpty();

                if (createNewLiveInvoice) {
                    qbXML = "<InvoiceAddRq requestID=\"" + "Invoice number " + invoiceRefNumber + "\">\n"
                            + "      <InvoiceAdd>\n"
                            // Customer Ref
                            + "        <CustomerRef>\n"
                            + "          <FullName>" + "CashSales" + "</FullName>\n"
                            + "        </CustomerRef>\n";

                    // add the Class information if provided
                    if (!classId.isEmpty()) {
                        qbXML += "         <ClassRef><ListID>" + classId + "</ListID></ClassRef>\n";
                    }

                    qbXML += "        <TxnDate>" + date + "</TxnDate>\n";
                    qbXML += "        <RefNumber>" + getRefNum(head.getZTill(), "" + head.getZSequence()) + "</RefNumber>\n"
                            + "        <Memo>" + apRefFull + "</Memo>\n";
                    // write invoice head info and process line items
                    salesQb.write(qbXML);
                    qbXML = "";
                    // Invoice line items
                    ArrayList lineItems = head.getLineItems();
                    int lineItemsLen = lineItems.size();
                    for (int i = 0; i < lineItemsLen; i++) {
                        XmlLineItem lineItem = (XmlLineItem) lineItems.get(i);
                        double price = 0;

                        // Start line item
                        String description = lineItem.getDescription();
                        description = description.replaceAll("&amp;", "&");
                        description = description.replaceAll("&", "&amp;");
                        // Item Ref
                        String accountingRef = lineItem.getItemAccountingRef();
                        qbXML += "        <InvoiceLineAdd>\n"
                                + "          <ItemRef>\n";
                        if (accountingRef == null || accountingRef.isEmpty()) {
                            qbXML += "           <FullName>" + insertSpecial(lineItem.getItem()) + "</FullName>\n";
                        } else {
                            qbXML += "           <ListID>" + accountingRef + "</ListID>\n";
                        }
                        qbXML += "          </ItemRef>\n"
                                + "          <Desc>" + insertSpecial(description) + "</Desc>\n"
                                + "          <Quantity>" + lineItem.getQuantity() + "</Quantity>\n"
                                + "          <Rate>" + priceDecimalFormat.format(price) + "</Rate>\n";
                        if (site != null && !site.isEmpty()) // site only applies to stock items
                        {
                            if (lineItem.isStock()) {
                                qbXML += "          <InventorySiteRef>\n"
                                        + "<FullName>" + site + "</FullName>\n"
                                        + "</InventorySiteRef>\n";
                            }
                        }

                        qbXML += "\t\t</InvoiceLineAdd>\n";
                    }
                    salesQb.write(qbXML);
                    qbXML = "      </InvoiceAdd>\n"
                            + "    </InvoiceAddRq>\n";
                    salesQb.write(qbXML);
                } else {
                    String command = "<ACTION>GET_LIVE_INVOICE</ACTION>"
                            + "<SITE>" + site + "</SITE>"
                            + "<TxnID>" + txnId + "</TxnID>";
                    String qbLiveInvoiceResult = commandReply(command);
                    String editSequence = Utility.getElement("EditSequence", qbLiveInvoiceResult);  
                            qbXML =  "\t\t<InvoiceModRq requestID=\"" + "Invoice number " + invoiceRefNumber + "\">\n"
                                    + "\t\t\t<InvoiceMod>\n"
                                    + "\t\t\t\t<TxnID>" + txnId + "</TxnID>\n"
                                    + "\t\t\t\t<EditSequence>"+editSequence+"</EditSequence>\n";
                            // add the Class information if provided
                    if (classId != null && !classId.isEmpty()) {
                        qbXML += "\t\t\t\t\t<ClassRef><ListID>" + classId + "</ListID></ClassRef>\n";
                    }
                    salesQb.append(qbXML);
                    qbXML = "";
                    // Invoice line items
                    ArrayList lineItems = head.getLineItems();
                    int lineItemsLen = lineItems.size();
                    for (int i = 0; i < lineItemsLen; i++) {
                        XmlLineItem lineItem = (XmlLineItem) lineItems.get(i);
                        String description = lineItem.getDescription();
                        description = description.replaceAll("&amp;", "&");
                        description = description.replaceAll("&", "&amp;");
                        // Item Ref
                        String accountingRef = lineItem.getItemAccountingRef();

                        double price = 0;
                        String customerTax = "Tax";
                        if (lineItem.isTaxable()) {
                            customerTax = "Tax";
                        } else {
                            customerTax = "Non";
                        }

                        qbXML +="      <InvoiceLineMod>\n"
                                + "         <TxnLineID>-1</TxnLineID>\n"
                                + "         <ItemRef>\n";
                        if (accountingRef == null || accountingRef.isEmpty()) {
                            qbXML += "           <FullName>" + insertSpecial(lineItem.getItem()) + "</FullName>\n";
                        } else {
                            qbXML += "           <ListID>" + accountingRef + "</ListID>\n";
                        }
                        qbXML += "         </ItemRef>\n"
                                + "         <Desc>" + insertSpecial(description) + "</Desc>\n"
                                + "         <Quantity>" + lineItem.getQuantity() + "</Quantity>\n"
                                + "         <Rate>" + priceDecimalFormat.format(price) + "</Rate>\n";
                        if (site != null && !site.isEmpty()) { // site only applies to stock items
                            if (lineItem.isStock()) {
                                qbXML += "          <InventorySiteRef>\n"
                                        + "<FullName>" + site + "</FullName>\n"
                                        + "</InventorySiteRef>\n";
                            }
                        }
                        qbXML += "          <SalesTaxCodeRef><FullName>" + customerTax + "</FullName></SalesTaxCodeRef>\n";
                        qbXML += "          <Other2></Other2>\n";
                        qbXML += "      </InvoiceLineMod>\n";
                    }
                    salesQb.append(qbXML);
                    qbXML = ""
                            + "       </InvoiceMod>\n"
                            + "\t\t</InvoiceModRq>\n";
                    salesQb.append(qbXML);
                }
            }
            String qbXML = "  </QBXMLMsgsRq>\n"
                    + "</QBXML>";
            salesQb.write(qbXML);
            salesQb.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (salesQb != null) {
                    salesQb.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String command = "<ACTION>IMPORT_LIVE_SALES</ACTION>"
                + "<SITE>" + site + "</SITE>";
        command += addCountry();

        result = commandReply(command);
        String errors = getQbResultErrors(result);

        addToText(errors);
        // remember the TxnID of each added invoice by its memo
        Vector addedLiveInvoices = Utility.getElementList("InvoiceAddRs", result);
        int len = addedLiveInvoices.size();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                String thisInvoice = (String) addedLiveInvoices.get(i);
                String txnId = Utility.getElement("TxnID", thisInvoice);
                String apRef = Utility.getElement("Memo", thisInvoice);
                qbLiveInvoices.put(apRef, txnId);
            }
            saveLiveInvoicesXml();
        }

        return result;
    }
}
