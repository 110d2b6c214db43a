package CyneVik;

import AccuServerBase.Utility;
import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.ItemNode;
import ApAdapterLive.SalesSummary;
import ApAdapterLive.TaxNode;
import ApAdapterLive.TenderNode;
import ApQbConfiguration.QbConfiguration;
import IntegratorDataObjects.XmlARCustomers;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlEmployee;
import IntegratorDataObjects.XmlEmployeeTime;
import IntegratorDataObjects.XmlEmployeeTimes;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlInventoryAdjustment;
import IntegratorDataObjects.XmlInventoryAdjustments;
import IntegratorDataObjects.XmlInventoryDetailItems;
import IntegratorDataObjects.XmlInventoryItem;
import IntegratorDataObjects.XmlInventoryReceipts;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlInvoices;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlPrEmployees;
import IntegratorDataObjects.XmlReceiptItem;
import IntegratorDataObjects.XmlReceiptList;
import IntegratorDataObjects.XmlRequest;
import IntegratorDataObjects.XmlResponse;
import IntegratorDataObjects.XmlSales;
import IntegratorDataObjects.XmlTax;
import IntegratorDataObjects.XmlTender;
import IntegratorDataObjects.XmlTendering;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

//
//  Quickbooks Desktop Integration Adapter.
// 
//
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

 // need current path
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

    // tenderGLAccountsAdded tracks the GL account numbers already added,
    // each one wrapped in brackets.
    String tenderGLAccountsAdded     = "";

    String taxAuthoritiesAdded = "";

    Hashtable qbVendorsTable = new Hashtable();


    // A queued request: either spooled to a file (queueFileName) or held in memory (requestXml).
    private class RequestQueueData {
        String queueFileName = "";
        String requestXml;

        public RequestQueueData() {
        }

        private RequestQueueData(String fileName) {
            queueFileName = fileName;
        }
    }


    BlockingQueue<RequestQueueData> requestQueue = null;

    RequestQueueData currentRequest = null;

    Hashtable qbLiveInvoices = new Hashtable();

    int totalBlocks = 0;

	
	// key = item name; value = item AccountingRef
	Hashtable itemsAccountingRefTable = new Hashtable();

	
	// key = customer id; value = customer AccountingRef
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
            String configXml = "<timestampModifedFrom>" + timestampModifedFrom + "</timestampModifedFrom>\r\n"
                    + "<autoUpdateActive>" + autoUpdateActive + "</autoUpdateActive>";
            try {
                Utility.writeXml("AutoUpdate.cfg", configXml);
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
        File tempFilesDir = new File(userDir + "/tempfiles/");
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

            String salesPath = userDir + "/QbLiveSales.xml";
            File f = new File(salesPath);
            if (f.exists()) {
                f.delete();
            }
            salesQb = new FileWriter(salesPath);
            String header = "<?xml version=\"1.0\" encoding=\"" + qbxmlEncoding + "\"?>\n"
                    + "<?qbxml version=\"10.0\"?>\n"
                    + "<QBXML>\n"
                    + "\t<QBXMLMsgsRq onError=\"continueOnError\">\n";

            salesQb.append(header);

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
            newCustomers = new ArrayList();
            addNewItemsCustomersAndUpdateAccountingRef(invoicesList, requestXml);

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

                    String newTill = till.substring(0, Math.max(0, newTillLen - 1));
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
                        if (doSites) // site only applies to stock items
                        {
                            if (lineItem.isStock()) {
                                qbXML += "          <InventorySiteRef>\n"
                                        + "<FullName>" + insertSpecial(itemSite) + "</FullName>\n"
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
                        if (doSites) { // site only applies to stock items
                            if (lineItem.isStock()) {
                                qbXML += "          <InventorySiteRef>\n"
                                        + "<FullName>" + insertSpecial(itemSite) + "</FullName>\n"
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

	
	private void addNewItemsCustomersAndUpdateAccountingRef(List invoicesList, String requestXml) {
		setStatus("checking for new items and customers . . .");
		String newItemsCustomersPath = userDir + "/QbNewItemsCustomers.xml";
		FileWriter newItemsCustomers = null;
		int len = invoicesList.size();
		try {
			File tempFile = new File(newItemsCustomersPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}			
			newItemsCustomers = new FileWriter(newItemsCustomersPath);
			writeHeader10(newItemsCustomers);			
			for (int invoiceCount = 0; invoiceCount < len; invoiceCount++) {
				XmlInvoice head = (XmlInvoice) invoicesList.get(invoiceCount);				
				XmlCustomer customer = head.getCustomer();
				if (customer != null) {
					if (customer.getAccountingRef().isEmpty() ||
						customer.isAddedByPOS() ||
						customer.isChangedByPOS()) {
						createNewCustomerLines(customer, newItemsCustomers);
					}
				}
				addNewItems(head, newItemsCustomers);
			}						
			writeFooter(newItemsCustomers);			
			newItemsCustomers.flush();			
			String qbxml = Utility.getXml(newItemsCustomersPath);			
			String reply = commandReply("<ACTION>EXECUTE_QBXML</ACTION><QBXML_CONTENT>" + qbxml + "</QBXML_CONTENT>");
			String errors = getQbResultErrors(reply);			
			// get all accounting Refs and add them to hashtables
			Vector itemsXml = Utility.getElementList("ItemInventoryRet", reply);
			int itemsLen = itemsXml.size();
			for (int i = 0; i < itemsLen; i++) {
				String thisItemXml = (String) itemsXml.get(i);
				String accountingRef = Utility.getElement("ListID", thisItemXml);
				String name = Utility.getElement("FullName", thisItemXml);
				name = translateSpecial(name);
				itemsAccountingRefTable.put(name, accountingRef);				
			}
			itemsXml = Utility.getElementList("ItemNonInventoryRet", reply);
			itemsLen = itemsXml.size();
			for (int i = 0; i < itemsLen; i++) {
				String thisItemXml = (String) itemsXml.get(i);
				String accountingRef = Utility.getElement("ListID", thisItemXml);
				String name = Utility.getElement("FullName", thisItemXml);
				name = translateSpecial(name);
				itemsAccountingRefTable.put(name, accountingRef);				
			}
			Vector customersXml = Utility.getElementList("CustomerRet", reply);
			int customersLen = customersXml.size();
			for (int i = 0; i < customersLen; i++) {
				String thisCustomerXml = (String) customersXml.get(i);
				String accountingRef = Utility.getElement("ListID", thisCustomerXml);
				String name = Utility.getElement("FullName", thisCustomerXml);
				name = translateSpecial(name);
				customersAccountingRefTable.put(name, accountingRef);				
			}			
			// at this point we have all the values, so update all the sales/customers
			for (int invoiceCount = 0; invoiceCount < len; invoiceCount++) {
				XmlInvoice head = (XmlInvoice) invoicesList.get(invoiceCount);				
				XmlCustomer customer = head.getCustomer();
				if (customer != null) {					
					String customerId = customer.getCustomerId();
					String customerIdTranslatedSpecial = translateSpecial(customerId);
					if (customersAccountingRefTable.containsKey(customerId) || 
						customersAccountingRefTable.containsKey(customerIdTranslatedSpecial)) {
						String accountingRef = (String) customersAccountingRefTable.get(customerId);
						if (accountingRef == null) {
							accountingRef = (String) customersAccountingRefTable.get(customerIdTranslatedSpecial);
						}
						customer.setAccountingRef(accountingRef);
					}
				}
				ArrayList lineItems = head.getLineItems();
				int len1 = lineItems.size();					
				for (int i = 0; i < len1; i++) {
					XmlLineItem thisLineItem = (XmlLineItem) lineItems.get(i);
					String itemId = thisLineItem.getItem();
					String itemIdTranslatedSpecial = translateSpecial(itemId);
					if (itemsAccountingRefTable.containsKey(itemId) || 
							itemsAccountingRefTable.containsKey(itemIdTranslatedSpecial)) {
						String accountingRef = (String) itemsAccountingRefTable.get(itemId);
						if (accountingRef == null) {
							accountingRef = (String) itemsAccountingRefTable.get(itemIdTranslatedSpecial);
						}
						thisLineItem.setItemAccountingRef(accountingRef);
					}
				}
			}
			String serialNumber = Utility.getElement("serialNumber", requestXml);
			XmlResponse response = new XmlResponse(serialNumber, "ModifiedItemsCustomer");
			response.companyPath = companyPath;
			response.productName = productName;
			response.requestId = "ModifiedItemsCustomer" + System.currentTimeMillis();
			XmlARCustomers customers = getCustomersDirect(reply, true);
			XmlInventory items = getItems(reply, true);
			StringBuilder sb = new StringBuilder();
			if (!customers.isEmpty()) {
				sb.append(customers.toXml(false));
			}
			if (!items.isEmpty()) {
				sb.append(items.toXml());
			}
			response.result = sb.toString();
			response.message = errors;
			if (!response.result.isEmpty()) {
				sendResponse(response);
			}
		} catch (java.io.IOException ex) {
			addToText("Something went wrong while importing new itmes and customers.\nCould not access " + newItemsCustomersPath);
			ex.printStackTrace();
		} catch (Exception ex) {
			addToText("Something went wrong while importing new itmes and customers.");
			addToLog(ex);
			ex.printStackTrace();
		} finally {			
			try {				
				if (newItemsCustomers != null) {
					newItemsCustomers.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	
	class NewCustomer {
		String code;
		public NewCustomer(String code) {
			this.code = code;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj.getClass() != getClass()) {
				return false;
			}
			NewCustomer target = (NewCustomer) obj;
			return target.code.compareToIgnoreCase(code) == 0;
		}
	}


	class ItemPriceLevel 
	{
		 String item;
		 double amount;
		 boolean isPercent;
	
		 public ItemPriceLevel(String item, double amount, boolean isPercent)
		 {
			 this.item = item;
			 this.amount = amount;
			 this.isPercent = isPercent;
		 }

		 @Override
		 public boolean equals(Object obj) 
		 {
			  if (obj.getClass() != this.getClass())
				  return false;    
			  
			  ItemPriceLevel target = (CyneVik_2.ItemPriceLevel) obj;
			  return target.item.compareToIgnoreCase(item) == 0;
		 }
	}


    class VatNode
    {
        String gstItem;
        String pstItem;
        String code;
        double amount1;
        double amount2;

        public VatNode(String code, String gstItem, String pstItem, double amount1, double amount2)
        {
            super();
            this.code = code;
            this.gstItem = gstItem;
            this.pstItem = pstItem;
            this.amount1 = amount1;
            this.amount2 = amount2;
        }
        
        @Override
        public boolean equals (Object obj)
        {
            if (obj.getClass() != getClass())
            {
                return false;
            }
            VatNode target = (VatNode)obj;
            return (target.code.compareToIgnoreCase(code) == 0);
        }
    }

	
	String getPriceLevels(String site, Timestamp timestampModifedFrom) {
		String priceLevels = "";
		int trys = 5;
		boolean exportDone = false;
		while (!exportDone && (trys > 0)) {
			String command = "<ACTION>EXPORT_PRICE_LEVELS</ACTION><SITE>" + site + "</SITE>";
			if (timestampModifedFrom != null) {
				command += "<DateModifiedFrom>" + timestampModifedFrom + "</DateModifiedFrom>"; 
			}
			priceLevels = commandReply(command);			
			exportDone = 
					priceLevels.indexOf("Could not connect to Quickbooks.") < 0 && 
							priceLevels.indexOf("Could not start QuickBooks.") < 0 &&
							priceLevels.indexOf("80040408") < 0;
			trys --;
		}
		if (!exportDone) {
			addToText("Could not export Price Levels from QB!");
		} 
		parsePriceLevels(priceLevels);
		String changedItemsPriceListIds = "";
		if (timestampModifedFrom != null) {	
			Vector priceLevelsXmlList = Utility.getElementList("PriceLevelRet", priceLevels);
			int levelsLen = priceLevelsXmlList.size();
			for (int i = 0; i < levelsLen; i++) {
				String priceLevelXml = (String) priceLevelsXmlList.get(i);
				String name = Utility.getElement("Name", priceLevelXml);
				if (name.contains("(2)") ||
					name.contains("(3)") ||
					name.contains("(3)") ||
					name.contains("(4)") ||
					name.contains("(5)")) {
					Vector list = Utility.getElementList("ItemRef", priceLevelXml);
					int len = list.size();
					for (int j = 0; j < len; j++) {
						String itemRef = (String) list.get(j);
						String listId = Utility.getElement("ListID", itemRef);
						changedItemsPriceListIds += listId + ";";
					}
				}
			}
		}
		return changedItemsPriceListIds;
	}

	
	private ArrayList getPriceLevelItems(String xml) {
		ArrayList result = new ArrayList();
		boolean done = false;
		while (!done) {
			String thisPricePerItem = getElement("PriceLevelPerItemRet", xml);
			String item = getElement("FullName", thisPricePerItem);
			String price = getElement("CustomPrice", thisPricePerItem);
			String percent = getElement("CustomPricePercent", thisPricePerItem);
			double amount = 0.0;
			boolean isPercent = false;
			if (percent.length() > 0) {
				isPercent = true;
				amount = new Double(percent).doubleValue();
			}
			if (price.length() > 0) {
				isPercent = false;
				amount = new Double(price).doubleValue();
			}
			if (item.length() > 0) {
				result.add(new ItemPriceLevel(item, amount, isPercent));
			}
			int pos = xml.indexOf("</PriceLevelPerItemRet>");
			done = pos < 0;
			if (pos > 0) {
				// skip past the closing tag to the next entry
				pos += 23;
				xml = xml.substring(pos);
			}
		}
		return result;
	}

	
	private void parsePriceLevels(String xml) {
		if (xml.length() < 5) {
			priceLevel2 = null;
			priceLevel3 = null;
			priceLevel4 = null;
			priceLevel5 = null;
			return;
		}
		boolean done = false;
		while (!done) {
			String thisPriceLevel = getElement("PriceLevelRet", xml);
			String name = getElement("Name", thisPriceLevel);
			int level = 0;
			if (name.indexOf("(2)") >= 0) level = 2;
			if (name.indexOf("(3)") >= 0) level = 3;
			if (name.indexOf("(4)") >= 0) level = 4;
			if (name.indexOf("(5)") >= 0) level = 5;
			if (level > 0) {
				ArrayList items = null;
				String priceLevelType = getElement("PriceLevelType", thisPriceLevel);				
				if (priceLevelType.compareTo("PerItem") == 0) { 
					items = getPriceLevelItems(thisPriceLevel);
					if (level == 2) priceLevel2 = new PriceLevel(true, items, 0.0);
					if (level == 3) priceLevel3 = new PriceLevel(true, items, 0.0);
					if (level == 4) priceLevel4 = new PriceLevel(true, items, 0.0);
					if (level == 5) priceLevel5 = new PriceLevel(true, items, 0.0);
				} else {
					String percentage = getElement("PriceLevelFixedPercentage", thisPriceLevel);
					double percentAmount = new Double(percentage).doubleValue();
					if ((level == 2) && (priceLevel2 == null || !priceLevel2.isItemBased)) priceLevel2 = new PriceLevel(false, items, percentAmount);
					if ((level == 3) && (priceLevel3 == null || !priceLevel3.isItemBased)) priceLevel3 = new PriceLevel(false, items, percentAmount);
					if ((level == 4) && (priceLevel4 == null || !priceLevel4.isItemBased)) priceLevel4 = new PriceLevel(false, items, percentAmount);
					if ((level == 5) && (priceLevel5 == null || !priceLevel5.isItemBased)) priceLevel5 = new PriceLevel(false, items, percentAmount);
				}				
			}
			int pos = xml.indexOf("</PriceLevelRet>");
			done = pos < 0;
			if (pos > 0) {
				pos += 17;
				xml = xml.substring(pos);
			}
		}
	}

	
	public static String getVersion() {
		return "2.9";
	}

	
	public static void main(String[] args) {
		CyneVik_2 adapter = new CyneVik_2();
		if (!adapter.isRunning()) {
			if ((args.length > 0) && (args[0].compareToIgnoreCase("service") == 0)) {				
				adapter.isService = true;
				try {
					Thread.currentThread();
					Thread.sleep(30000); // wait before starting in service mode
				} catch (InterruptedException ex) {					
					adapter.handleException(ex);
				}
			}
			String title = "";
			if (adapter.isService) {
				title = "AccuLINK QuickBooks Adapter Live Service version ";
			} else {
				title = "AccuLINK QuickBooks Adapter Live version ";
			}
			title += getVersion();
			adapter.startForm(title);
			adapter.makeTrayIcon();
			adapter.initialize();
		}
	}

	
	void initialize() {
		try {
			comBridge = new QuickBooksComBridge(this);			
		} catch (Exception e) {
			e.printStackTrace();
			String msg = "Failed to initialize QuickBooks Request Processor.\n" + 
					"Please ensure QuickBooks is installed and the" + 
					" QBXMLRP2.dll file exists at:\n" +
					"C:\\Program Files (x86)\\Common Files\\Intuit\\QuickBooks\n\n" +
					"You may need to reinstall or repair QuickBooks.";
			System.out.println(msg);
			addToText(msg);
			showMessageDialog(msg);
			return;
		}
		if (!defaultSalesRep.isEmpty()) {
			addToText("SalesRep set to " + defaultSalesRep + " \n");
		}
		if (alwaysAddCustomers) {
			addToText("Always Add Customers is on  \n");
		}
		// start the processing request thread
		new Thread(new Runnable() {
	        @Override
	        public void run() {
	            while (true) {
	                try {
	                	processRequests();
	                	System.out.println("processRequests ended");
	                } catch (LinkageError ex) {
	                	handleLinkageError(ex);
	                } catch (Exception e) {
	                	System.out.println("processRequests exception");
	                    e.printStackTrace();
	                }
	            }
	        }
	    }).start();
		startConnection();
		if (autoUpdateActive) {
			startAutoUpdate();
		}		
		try {
			String path = userDir + "/ApQbAdapter.cfg";		
			File checkFile = new File(path);
			if (checkFile.exists()) {
				addToText("\nAdapter Settings");
				String configText = Utility.getXml("ApQbAdapter.cfg");
				QbConfiguration qbConfiguration = new QbConfiguration(configText);
				String company = qbConfiguration.getCompanyPath();
				if (company.isEmpty()) {
					company = "EMPTY";
				}
				addToText("Selected Company: " + company);
				String countryCode = qbConfiguration.getCountryCode();
				if (countryCode.isEmpty()) {
					countryCode = "US";
				}
				addToText("Country Code: " + countryCode);			
				String adjustmentAccount = qbConfiguration.getAdjustmentAccount();
				if (adjustmentAccount.isEmpty()) {
					adjustmentAccount = "EMPTY";
				}
				addToText("Inventory Adjustments GL Account: " + adjustmentAccount);
				String newItemAssetAccount = qbConfiguration.getNewItemAssetAccount();
				if (newItemAssetAccount.isEmpty()) {
					newItemAssetAccount = "EMPTY";
				}
				addToText("New Items Asset Account: " + newItemAssetAccount);
				String newItemCOGSAccount = qbConfiguration.getNewItemCOGSAccount();
				if (newItemCOGSAccount.isEmpty()) {
					newItemCOGSAccount = "EMPTY";
				}
				addToText("New Items Cost Account: " + newItemCOGSAccount);
				String itemIdName = "Name";
				if (qbConfiguration.getUsesFullName()) {
					itemIdName = "Full Name";
				}
				addToText("Item Id contains: " + itemIdName);
				addToText("Use AccuPOS Invoice Number: " + qbConfiguration.getUseInvoiceNumber());
				addToText("Use Payment Items: " + qbConfiguration.getUsePaymentItems());
				addToText("Don't Update Existing Customers: " + qbConfiguration.isNoUpdateExistingQBCustomers());
				addToText("\n");
			} else {
				// if no setting file, then we assume it is the first usae and we start with setup
				addToText("ApQbAdapter.cfg is missing\n");
				doSetup();
			}
		} catch (Exception e) {
			handleException(e);
		}
	}


	public void autoUpdateTaskHandler() {
		if (isConnected() && !comBridge.requestInProgress) {
			addToText("AutoUpdate: Checking for modified items/customers");
			String changedPriceLevelItemListIds = ""; 
			if (priceLevel2 == null && priceLevel3 == null && priceLevel4 == null && priceLevel5 == null) {
				changedPriceLevelItemListIds = getPriceLevels("", null);
			} else {
				changedPriceLevelItemListIds = getPriceLevels("", timestampModifedFrom);
			}
			String command = "<ACTION>GET_MODIFIED_ITEMS_CUSTOEMRS</ACTION><DateModifiedFrom>" + timestampModifedFrom + "</DateModifiedFrom>";
			String reply = commandReply(command);
			if (!reply.contains("<error>Error</error>")) timestampModifedFrom = new Timestamp(System.currentTimeMillis());
			try {				
				String configXml = "<timestampModifedFrom>" + timestampModifedFrom + "</timestampModifedFrom>\r\n" + 
						"<autoUpdateActive>" + autoUpdateActive + "</autoUpdateActive>";
				Utility.writeXml("AutoUpdate.cfg", configXml);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			XmlARCustomers customers = getCustomersDirect(reply, true);
			XmlInventory items = getItems(reply, true);		
			XmlInventory itemsWithChangedPriceLevel = null;
			if (!changedPriceLevelItemListIds.isEmpty()) {
				reply = commandReply("<ACTION>GET_ITEMS_BY_LISTID</ACTION><LISTID>" + changedPriceLevelItemListIds + "</LISTID>");
				itemsWithChangedPriceLevel = getItems(reply, true);
			}
			if (items.getItems().isEmpty() && customers.getCustomers().isEmpty() && 
					(itemsWithChangedPriceLevel == null || itemsWithChangedPriceLevel.isEmpty())) {
				addToText("AutoUpdate: no modified items/customers found");
			} else {
				String serialNumber = "";
				XmlResponse response = new XmlResponse(serialNumber, "ModifiedItemsCustomer");
				response.companyPath = companyPath;
				response.productName = productName;
				response.requestId = "ModifiedItemsCustomer" + System.currentTimeMillis();
				StringBuilder sb = new StringBuilder();
				if (!customers.isEmpty()) {
					sb.append(customers.toXml(false));
				}
				if (!items.isEmpty()) {
					sb.append(items.toXml());
				}
				if (itemsWithChangedPriceLevel != null && !itemsWithChangedPriceLevel.isEmpty()) {
					sb.append(itemsWithChangedPriceLevel.toXml());
				}
				response.result = sb.toString();
				addToText("AutoUpdate: sending modified items/customers");
				sendResponse(response);
			}
		}
	}

	
	String commandReplyWithoutCompany(String command) {
		return comBridge.commandReply(command, "");
	}

	
	String commandReply(String command) {
		return comBridge.commandReply(command, companyPath);
	}

	
	public void handleException(Exception e) {
		StackTraceElement[] traces = e.getStackTrace();
		int len = traces.length;
		String logText = e.getLocalizedMessage();
		for (int i = 0; i < len; i++) {
			logText += traces[i] + "\n";
		}
		logger.log(logText);		
		error = true;
	}

	
	@Override
	public void addToText(String text) {
		super.addToText(text);
		addToLog(text);
	}

	
	void handleResult(String result) {		
		Date now = new Date();
		addToText(now + " " + result + "\n");
		logger.log(result);
		String resultUp = result.toUpperCase();
		if ((resultUp.indexOf("ERROR") > -1) || (resultUp.indexOf("NOT") > -1)) {
		} else if (resultUp.indexOf("INVALID") > -1) {
		}
	}


    public String addCountry() {
        String result = "";
        if (countryCode.indexOf("CA") >= 0 && countryCode.indexOf("7") < 0) {
            result = "<COUNTRY>CA</COUNTRY>";
        }
        if (countryCode.indexOf("UK") >= 0 && countryCode.indexOf("7") < 0) {
            result = "<COUNTRY>UK</COUNTRY>";
        }
        return result;
    }


    public boolean isUS() {
        if (countryCode == null) {
            return true;
        }
        if (countryCode.compareToIgnoreCase("US") == 0) {
            return true;
        }
        if (countryCode.length() == 0) {
            return true;
        }

        return false;
    }


    public boolean isUK7() {
        if (countryCode.compareToIgnoreCase("UK7") == 0) {
            return true;
        }
        return false;
    }


    public boolean isCA7() {
        if (countryCode.compareToIgnoreCase("CA7") == 0) {
            return true;
        }
        return false;
    }



    public void importEmployeeTimes(String datapath, String site, String xml) {

        getPayrollItems(site);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat durationFormat = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'");
        durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        DecimalFormat twoDecimals = new DecimalFormat("######0.00");
        DecimalFormat threeDigits = new DecimalFormat("000");
        Hashtable classes = null;
        classes = getGlDepartments();
        boolean logged = false;
        try {

            XmlEmployeeTimes employeeTimes = new XmlEmployeeTimes(xml);
            List timesList = employeeTimes.getEmployeeTimes();
            int len = timesList.size();
            String timesPath = userDir + "/QbEmployeeTimes.xml";
            File tempFile = new File(timesPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            FileWriter timesQb = new FileWriter(timesPath);
            handleResult("preparing to import times");
            writeHeader6(timesQb);
            XmlEmployeeTime timeDetail;
            int pass = 0;
            for (int count = 0; count < len; count++) {
                timeDetail = (XmlEmployeeTime) timesList.get(count);
                timesQb.write("    <TimeTrackingAddRq requestID=\"" + getRequestID() + "\">\r\n");
                timesQb.write("       <TimeTrackingAdd>\r\n");
                timesQb.write("          <TxnDate>" + format.format(timeDetail.getClockOut().getTime()) + "</TxnDate>\r\n");
                timesQb.write("          <EntityRef><ListID>" + timeDetail.getEmployeeId() + "</ListID></EntityRef>\r\n");
                long duration = timeDetail.getTotal();

                timesQb.write("          <Duration>" + durationFormat.format(duration) + "</Duration>\r\n");
                String thisClassId = (String) classes.get(timeDetail.getEmployeeClass());
                if (thisClassId !=null) {
                    thisClassId= thisClassId.trim();
                    if (thisClassId.length() >0) {
                        timesQb.write("           <ClassRef>\r\n");
                        timesQb.write("               <ListID>" + insertSpecial(thisClassId) + "</ListID>\r\n");
                        timesQb.write("           </ClassRef>\r\n");
                    }
                }
                timesQb.write("          <PayrollItemWageRef>\r\n");
                timesQb.write("              <FullName>" + payrollItems[timeDetail.getPayLevel()] + "</FullName>\r\n");
                timesQb.write("          </PayrollItemWageRef>\r\n");
                timesQb.write("          <BillableStatus>NotBillable</BillableStatus>\r\n");
                timesQb.write("       </TimeTrackingAdd>\r\n");
                timesQb.write("    </TimeTrackingAddRq>\r\n");
            }
            writeFooter(timesQb);
            timesQb.close();
        } catch (Exception e) {
            handleException(e);
        }
    }


    public void handleRequest(String requestXml) {
        boolean hasError = false;
        try {
            String action = Utility.getElement("action", requestXml);
            addToLog("Adding " + action + " to queue.");

            if (currentRequest != null && !action.contains("EXPORT")) {
                String queueFolder = userDir + "/tempfiles";
                String queueFileName = File.createTempFile(action + System.currentTimeMillis(), ".xml", new File(queueFolder)).getPath();
                if (!isInsideFolder(new File(queueFolder), new File(queueFileName))) {
                    throw new IOException("Invalid queue file name for action: " + action);
                }
                Utility.writeXml(queueFileName, requestXml);
                requestQueue.put(new RequestQueueData(queueFileName));
            } else {
                RequestQueueData queueData = new RequestQueueData();
                queueData.requestXml = requestXml;
                requestQueue.put(queueData);
            }
        } catch (IOException ex) {
            hasError = true;
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            hasError = true;
            ex.printStackTrace();
        }

        if(hasError) {
            String serialNumber = Utility.getElement("SerialNumber", requestXml);
            String integratorAction = Utility.getElement("IntegratorAction", requestXml);
            XmlResponse res =  new XmlResponse(serialNumber, integratorAction);
            res.requestId = Utility.getElement("RequestId",requestXml);
            res.status="ERROR";
            sendResponse(res);
        }
    }


    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }


	public void processRequests()
	{
		while ( true )
		{
			System.out.println("Waiting for requestQueue");
			addToText("QB Adapter is waiting for new request to proccess");

			String requestXml = null;
			try
			{
				currentRequest = requestQueue.take();
				System.out.println("Got new request from requestQueue");
				if ( !currentRequest.queueFileName.isEmpty())
					requestXml = Utility.getXml( currentRequest.queueFileName );
				else
					requestXml = currentRequest.requestXml;

				setStatus("Checking new request ...");

				String requestId = Utility.getElement("RequestId", requestXml);
				String integratorAction = Utility.getElement("IntegratorAction", requestXml);

				XmlRequest request = new XmlRequest( requestXml );
				String serialNumber = request.getSerialNumber();

				boolean liveAccounting =  Utility.getBooleanElement("LiveAccounting", requestXml);

				clearText();

				String action = request.getAction();
				addToLog("Starting to proccess " + action );
				String site = request.getSite();
				loadConfiguration(site);

				if (companyPath == null || companyPath.isEmpty()) {
					XmlResponse response = new XmlResponse(serialNumber, integratorAction);
					response.requestId = requestId;
					response.status = "QB_COMPANY_FILE_ERROR";
					response.message = "Company not selected in the adapter";
					addToText(response.message);
					sendResponse(response);
					return;
				}

				String testConnection = "<ACTION>EXPORT_HOST_INFO</ACTION>" + addCountry();
				String testResult = commandReply(testConnection);
				String hresult = Utility.getElement( "hresult", testResult );

				if ( !hresult.isEmpty() )
				{
					XmlResponse response = new XmlResponse(serialNumber, integratorAction);
					response.requestId = requestId;
					if ( hresult.equals( "0x8004040a" ))
						response.status = "QB_COMPANY_FILE_ERROR";
					else if ( hresult.equals( "0x80040408" ))
						response.status = "QB_CONNECTION_ERROR";
					else
						response.status = "QB_CONNECTION_ERROR";
					response.message = Utility.getElement( "message", testResult );
					response.additionalInfoXml = testResult;

					if (companyPath != null && !companyPath.isEmpty()) {
						response.companyPath = companyPath;
					}
					else {
						response.companyPath = "NONE";
					}

					addToText(response.message);
					sendResponse(response);
					return;
				}

				XmlResponse response = new XmlResponse( serialNumber, integratorAction );
				response.requestId = requestId;
				response.companyPath = companyPath;
				response.productName = productName;

				// check for path
				Site thisSite = (Site)sitesHashtable.get( site );
				if ( thisSite != null )
				{
					if (( thisSite.path == null) || ( thisSite.path.length() == 0 ))
					{
						String msg = "There is no QB company path for this site.  Please set up a company for this site.";
						handleResult( msg );
						response.message = msg;
						response.status = "QB_COMPANY_FILE_ERROR";
						websocketReply( response.toXml());
						return;
					}
				}
				else // use default path
					if (( companyPath == null) || ( companyPath.length() == 0 ))
					{
						String msg = "There is no QB company path for this site.  Please set up a company for this site.";
						handleResult( msg );
						response.message = msg;
						response.status = "QB_COMPANY_FILE_ERROR";
						websocketReply( response.toXml());
						return;
					}

				String path = request.getDataFilePath();
				String apVersion = request.getVersion();

				int point = apVersion.indexOf( '.' );
				String major = apVersion.substring( 0, point );
				String minor = apVersion.substring( point );
				int apMajorVersion = new Integer( major ).intValue();
				--apMajorVersion;

				int qbVersionYear = 1000;
				if (majorVersion > 0 )
					qbVersionYear = majorVersion - 10;

				handleResult( " action " + action + "   site " + site );

				// make sure that needed Version is running

				if ( apMajorVersion < qbVersionYear )
				{
					String msg = "This version of Quickbooks requires a newer version of AccuPOS.  Please call your dealer for details.";
					msg += " Version" + majorVersion;
					handleResult( msg );
					action = "NOTHING";
					response.status = "QB_VERSION_MISMATCH";
					response.message = msg;
					websocketReply( response.toXml() );
					continue;
				}

				// log the memory usage
				Runtime runtime = Runtime.getRuntime();

				long freeMemory = runtime.freeMemory();
				long max = runtime.maxMemory();
				long total = runtime.totalMemory();

				logger.log( String.format( "Free %d Max %d Total %d ", freeMemory, max, total ) );

				if ( action.compareToIgnoreCase( "EXPORT_ITEMS" ) == 0 )
				{
					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if(requestBlockNum == 0)
						requestBlockNum = 1;
						
					addToLog("requestBlockNum=" + requestBlockNum);

					response.filename = "ApItems." + requestBlockNum + ".xml";
					
					if(requestBlockNum == 1){

						setStatus( "Get Items . . . ." );
						busy();

						// export the price levels first
						addToLog("Exporting Price Levels");
						getPriceLevels( site, null );
						addToLog("Price Levels Exported");					
						
						String iteratorID = "";
						int iteratorRemainingCount = 0;
						totalBlocks = 0;
						int blockNum = 0;
						
						boolean hasMore = true;
						boolean first = true;
						int maxItems = 3000;
	
						while(hasMore){
							blockNum++;
														
							// Get the QBXML string to return to Quickbooks
							String command = "<ACTION>EXPORT_ITEMS</ACTION><SITE>" + site +"</SITE>";
							
							if(first){
								command += "<MAX>" + maxItems + "</MAX>";
								command += "<ITERATOR>Start</ITERATOR>";
							}
							else{
								command += "<ITERATORID>" + iteratorID + "</ITERATORID>";
								command += "<ITERATOR>Continue</ITERATOR>";
							}
							
							// Add country
							command += addCountry();
	
							String items = "";
	
							addToLog("Exporting items. blockNum="+blockNum);
							items = commandReply( command );
								
							Hashtable params = new Hashtable();
							Utility.getElement("ItemQueryRs", items, params);
	
							String statusCode = "";
							if (params.containsKey("statusCode"))
								statusCode = (String)params.get("statusCode");
	
							boolean isGood = statusCode.equals("\"0\"") || statusCode.equals("\"1\"");
	
							if (!isGood) {
								
								addToLog("Exporting items FAILED! blockNum="+blockNum);
								Utility.writeXml(userDir + "/tempfiles/QBItemsError." + blockNum + ".xml", items);							
								hasMore = false;
								
								response.status = "QB_CONNECTION_ERROR";
								String statusMessage = "";
								if (params.containsKey("statusMessage"))
									statusMessage = (String)params.get("statusMessage");
								
								response.message += statusMessage;
									
								if(items.contains("<hresult>"))
									response.message += Utility.getElement("message", items);
					
								addToText("Could not get items from QuickBooks for Block Number" + blockNum + "\nReason: " + response.message);
								
								if (first)
									sendResponse( response );
								continue;
							}
							
							addToLog("Exporting items SUCCESS! blockNum="+blockNum);
				
							if (params.containsKey("iteratorRemainingCount")){
								iteratorRemainingCount = new Integer( ((String)params.get("iteratorRemainingCount")).replaceAll("\"", "") );
								addToLog("iteratorRemainingCount=" + iteratorRemainingCount);
								hasMore = iteratorRemainingCount > 0;
							}
							
							if(first){
								int totalCount = iteratorRemainingCount + maxItems;	
								totalBlocks = (int) Math.ceil((double) totalCount/maxItems);
								addToLog("totalBlocks="+totalBlocks);
							}
							
							response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
							response.additionalInfoXml += "<BlockNum>" + blockNum + "</BlockNum>";
							
							if(hasMore)
							{
								iteratorID = ((String)params.get("iteratorID")).replaceAll("\"", "");
								addToLog("iteratorID="+iteratorID);
							}
							else{
								
								addToText("Finished exporting items from QuickBooks....");
								
								addToLog("Closing QB Session");
								// Close QB session
								comBridge.closeSession();
								addToLog("Session Closed");
							}
	
							setStatus( "Get Items . . . . " + iteratorRemainingCount + " remained" );
	
							addToLog("Parsing QB Items");
							XmlInventory inventory = getItems( items );
							
							if(inventory != null){
								ArrayList list = inventory.getItems();
								if(list != null)
									addToLog("Total QB Items parsed: " + list.size());
								else
									addToLog("Total QB Items parsed: 0 , invenotry.getItems() is null.");
							}
							else{
								addToLog("Total QB Items parsed: 0 , invenotry is null." );
							}
							
							addToLog("Writing " + userDir + "/tempfiles/ApItems." + blockNum + ".xml");
							if(inventory != null) Utility.writeXml(userDir + "/tempfiles/ApItems." + blockNum + ".xml", inventory.toXml());
							addToLog("Finished writing " + userDir + "/tempfiles/ApItems." + blockNum + ".xml");
							
							// only sending when the first block is finished. 
							if(first){
								first = false;
								
								if( inventory != null ){
									addToText("Sending items block " + requestBlockNum + "/" + totalBlocks);
									sendResponse( response );
								}
								else
								{
									String message = "Unable to export Items from Quickbooks .... Please retry Export with Quickbooks Open";
									response.status = "ERROR";
									response.message = message;
									addToText( message );
									hasMore = false;
									sendResponse( response );
								}
							}
						}
					}
					else
					{
						addToText("Sending items block " + requestBlockNum + "/" + totalBlocks);
						response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
						response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
						sendResponse( response );
					}
					
					idle();
					
	
				}
				else if ( action.compareToIgnoreCase( "EXPORT_CUSTOMERS" ) == 0 )
				{

					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if(requestBlockNum == 0)
						requestBlockNum = 1;
									
					response.filename = "ApCustomers." + requestBlockNum + ".xml";
					
					if(requestBlockNum == 1){

						setStatus( "Get customers . . . " );
						busy();
					
						String iteratorID = "";
						int iteratorRemainingCount = 0;
						totalBlocks = 0;
						int blockNum = 0;
						
						boolean hasMore = true;
						boolean first = true;
						int maxItems = 3000;
					
						while(hasMore){
							blockNum++;
							
							// Get the QBXML string to return to Quickbooks
							String command = "<ACTION>EXPORT_CUSTOMERS</ACTION><SITE>" + site +"</SITE>";
							
							if(first){
								command += "<MAX>" + maxItems + "</MAX>";
								command += "<ITERATOR>Start</ITERATOR>";
							}
							else{
								command += "<ITERATORID>" + iteratorID + "</ITERATORID>";
								command += "<ITERATOR>Continue</ITERATOR>";
							}
							
							// Add country
							command += addCountry();
							
							String result = "";
							result = commandReply( command );				
							
							Hashtable params = new Hashtable();
							Utility.getElement("CustomerQueryRs", result, params);
							
							String statusCode = "";
							if (params.containsKey("statusCode"))
								statusCode = (String)params.get("statusCode");
			
							boolean isGood = statusCode.equals("\"0\"") || statusCode.equals("\"1\"");
			
							if (!isGood) {
								Utility.writeXml(userDir + "/tempfiles/QBCustomersError." + blockNum + ".xml", result);								
								hasMore = false;
								
								response.status = "QB_CONNECTION_ERROR";
								String statusMessage = "";
								if (params.containsKey("statusMessage"))
									statusMessage = (String)params.get("statusMessage");
								
								response.message += statusMessage;
									
								if(result.contains("<hresult>"))
									response.message += Utility.getElement("message", result);
					
								addToText("Could not get customers from QuickBooks for Block Number" + blockNum + "\nReason: " + response.message);
								
								if (first)
									sendResponse( response );
								continue;
							}
						
							if (params.containsKey("iteratorRemainingCount")){
								iteratorRemainingCount = new Integer( ((String)params.get("iteratorRemainingCount")).replaceAll("\"", "") );
								hasMore = iteratorRemainingCount > 0;
							}
							
							if(first){
								int totalCount = iteratorRemainingCount + maxItems;	
								totalBlocks = (int) Math.ceil((double) totalCount/maxItems);
							}
							
							response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
							response.additionalInfoXml += "<BlockNum>" + blockNum + "</BlockNum>";
							
							if(hasMore)
							{
								iteratorID = ((String)params.get("iteratorID")).replaceAll("\"", "");
							}
							else{
								// Close QB session
								comBridge.closeSession();
								addToText("Finished exporting customers from QuickBooks....");
							}
			
							setStatus( "Get Customers . . . . " + iteratorRemainingCount + " remained" );
			
							XmlARCustomers customers = getCustomersDirect(result);
															
							if(customers != null) Utility.writeXml(userDir + "/tempfiles/ApCustomers." + blockNum + ".xml", customers.toXml(false));
							
							// only sending when the first block is finished. 
							if(first){
								first = false;
								
								if ( customers != null) {
									addToText("Sending customers block " + requestBlockNum + "/" + totalBlocks);
									sendResponse( response );		
								}
								else
								{
									String message = "Unable to export Customers from Quickbooks .... Please retry Export with Quickbooks Open";
									response.status = "ERROR";
									response.message = message;
									addToText( message );
									hasMore = false;
									sendResponse( response );
								}
								
							}
						}
					}
					else{
						addToText("Sending customers block " + requestBlockNum + "/" + totalBlocks);
						response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
						response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
						sendResponse( response );
					}	
					
					idle();
					
				}
				else if ( action.compareToIgnoreCase( "EXPORT_EMPLOYEES" ) == 0 )
				{
					response.filename = "TcEmployees.xml";

					setStatus( "Get employees . . . " );
					busy();

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>EXPORT_EMPLOYEES</ACTION><SITE>" + site +"</SITE>"; 
					if ( majorVersion > 6 )
					{
						// add new functions if qbxml version >= 4.0
						if ( qbxmlVersion4 && ( majorVersion > 6 ))
						{
							// add new functions
							command += "<XML_VERSION>4.0</XML_VERSION>";
						}
					}
						
					// Add country
					command += addCountry();
					
					// get all payroll items for payment calculations
					getPayrollItems( site );

					String result = commandReply( command );
					if (result.isEmpty() == false )
						getEmployees( result );
					else
					{
						String message = "Unable to export Employees from Quickbooks .... Please retry Export with Quickbooks Open";
						response.status = "ERROR";
						addToText( message );
					}

					sendResponse( response );

					idle();

				}
				else if ( action.compareToIgnoreCase( "IMPORT_EMPLOYEE_TIMES" ) == 0 )
				{
					setStatus( "Import Employee Times ...." );
					busy();

					importEmployeeTimes( path, site, requestXml );

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>IMPORT_EMPLOYEE_TIMES</ACTION><SITE>" + site +"</SITE>"; 

					// Add country
					command += addCountry();

					String result = commandReply( command );

					// check for errors
					if (( result.isEmpty() == false ) && (( result.contains( "statusCode=\"0\"" ) == false ) || result.contains( "statusSeverity=\"Error\"" )))
					{
						// errors
						response.message += "Employee Times not imported into QuickBooks.";
						response.message += getQbResultErrors( result );
						response.status = "ERROR";
					}
					else
						response.message = "Employee Times imported into QuickBooks.";

					sendResponse( response );
					handleResult( result );       	

					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_SALES" ) == 0 )
				{
					setStatus( "Import Sales ...." );
					busy();
					error = false;
					till = Utility.getElement("zTill", requestXml);
					sequence = Utility.getIntElement("zSequence", requestXml);
					response.additionalInfoXml += "<Till>" + till + "</Till><Sequence>" + sequence + "</Sequence>" ;

					// get the payment Items first
					if ( usePaymentItems ) 
					{
						handleResult( "Retrieving Payment Items ....");
						getSitePaymentItems( site );
					}

					importSales( path, site, requestXml );

					// Get the QBXML string to return to Quickbooks
					String command;   
					String result = "Sales NOT imported into QuickBooks.";
					int trys = 5;
					boolean importDone = false;

					if ( !error )
					{

						command = "<ACTION>IMPORT_SALES</ACTION><SITE>" + site +"</SITE>"; 

						// Add country
						command += addCountry();

						while ( !importDone && ( trys > 0 ))
						{
							result = commandReply( command );
							System.out.println( "result of sales import " + result + " trys " + trys );
							importDone = (( result.indexOf( "Could not connect to Quickbooks." ) < 0 ) && 
									( result.indexOf( "Could not start QuickBooks." ) < 0 ) &&
									( result.indexOf( "80040408" ) < 0 ));
							--trys;
						}
					}

					response.message = getQbResultErrors( result );

					if (( !error ) && ( response.message.length() == 0 ))
					{
						result = "Sales imported into QuickBooks, till " + till + " sequence " + sequence ;
						addToText( result );

						// kill Invoice if exists if addSales worked
						if (importDone  && liveAccounting   ) 
						{

							addToText( "Starting to void Live Invoice..." );
							int snLen = serialNumber.length();
							String snLast5 = serialNumber.substring( snLen - 6, snLen - 1 );
							String apRef = "AP Live Invoice" + snLast5 + till + sequence;

							String txnId = "";
							if(qbLiveInvoices.containsKey(apRef)){
								txnId = (String)qbLiveInvoices.get(apRef);

							}
							if ( !txnId.isEmpty() )
							{
								command = "<ACTION>VOID_LIVE_INVOICE</ACTION><SITE>" + site +"</SITE><RefNumber>" + txnId + "</RefNumber>"; 
								String result2 = commandReply( command );

								if ( !result2.contains( "statusCode=\"0\"" ))
								{
									addToText("Failed to void '" + apRef + "'!\r\n");
									response.message += "<br>Could not void " + apRef;
									response.message += getQbResultErrors( result2 );
								}
								else
								{
									addToText(apRef + " voided!\r\n");
									qbLiveInvoices.remove(apRef);
									// save the file
									saveLiveInvoicesXml();
								}

							}
							else // not found in list 
							{
								// delete it if in list
								qbLiveInvoices.remove(apRef);
								// save the file
								saveLiveInvoicesXml();

								addToText( apRef + " not found.\n Voiding Live Invoice aborted!" );
							}
						}

					}
					else // imports failed
					{
						addToText( "Sales Import Failed for till " + till + ", sequence " + sequence );
						response.status = "QB_EXPORT_SALES_ERROR";
					}

					if ( getElement( "error", result ).compareToIgnoreCase( "Error" ) == 0 )
					{
						// clip off the error part

						int pos = result.indexOf( "<error>" );
						if ( pos > -1 )
							result = result.substring( 0, pos ); 

						response.status = "QB_EXPORT_SALES_ERROR";
					}

					sendResponse( response );

					String message = response.message.replaceAll( "<br>", "\n" );
					message = translateSpecial( message );

					addToText( message );
					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_ITEMS" ) == 0 )
				{
					setStatus( "Import Items ...." );
					busy();
					error = false;

					importItems( path, site );

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>IMPORT_SALES</ACTION><SITE>" + site +"</SITE>";

					// Add country
					command += addCountry();

					String result = "Items NOT imported into Quickbooks.";
					till = "";
					sequence = 0;
					int trys = 5;
					boolean importDone = false;

					if ( !error )
					{

						while ( !importDone && ( trys > 0 ))
						{
							result = commandReply( command );
							System.out.println( "result of items import " + result + " trys " + trys );
							importDone = (( result.indexOf( "Could not connect to Quickbooks." ) < 0 ) && 
									( result.indexOf( "Could not start QuickBooks." ) < 0 ) &&
									( result.indexOf( "80040408" ) < 0  ));
							--trys;
						}
					}

					if ( result.length() == 0 )
						result = "Items imported into QuickBooks."; 
					else if ( majorVersion >= 9 )
					{
						String subject = "Items Import Failed. Path: " + path;
						if (( till != null) && ( till.length() > 0 ))
							subject += " Till: " + till;
						if ( sequence > 0 )
							subject += " Sequence: " + sequence;
					}

					if ( error || getElement( "error", result ).compareToIgnoreCase( "Error" ) == 0 )
					{
						// clip off the error part

						int pos = result.indexOf( "<error>" );
						if ( pos > -1 )
							result = result.substring( 0, pos );

						response.status =  "ERROR";
					}

					sendResponse( response );

					handleResult( translateSpecial( result ));
					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_INVENTORY_ADJUSTMENTS" ) == 0 )
				{
					setStatus( "Import Inventory Adjustments ...." );
					busy();

					importInventoryAdjustments( path, site, requestXml );

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>IMPORT_INVENTORY_ADJUSTMENTS</ACTION><SITE>" + site +"</SITE>"; 

					// Add country
					command += addCountry();

					String result = commandReply( command );

					if (( result.isEmpty() == false ) && (( result.contains( "statusCode=\"0\"" ) == false ) || result.contains( "statusSeverity=\"Error\"" )))
						response.status =  "ERROR";
					else
					{
						result = "Inventory Adjustments imported into QuickBooks.";
						response.message = result;
					}

					sendResponse( response );
					handleResult( result );     	   	

					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_INVENTORY_RECEIPTS" ) == 0 )
				{
					setStatus( "Import Inventory Item Receipts ...." );
					busy();

					importInventoryReceipts( path, site, requestXml );

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>IMPORT_INVENTORY_RECEIPTS</ACTION><SITE>" + site +"</SITE>"; 

					// Add country
					command += addCountry();

					String result = commandReply( command );

					if  (( result.isEmpty() == false ) && (( result.contains( "statusCode=\"0\"" ) == false ) || result.contains( "statusSeverity=\"Error\"" )))
						response.status =  "ERROR";
					else
					{
						result = "Inventory Item Receipts imported into QuickBooks.";
						response.message = result;
					}

					sendResponse( response );
					handleResult( result );       	

					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_LIVE_SALES" ) == 0 )
				{

					setStatus( "Import Live Sales ...." );
					busy();

					String result = importLiveSales( path, site, requestXml );

					String errors = getQbResultErrors( result );
					response.message = errors;

					if ( errors.isEmpty() )
					{
						result = "Live Invoices imported into QuickBooks.";
						response.message = result;
					}
					else
						response.status =  "ERROR";

					// include transctions List
					response.additionalInfoXml += "<TransactionsList>" + Utility.getElement( "TransactionsList", requestXml ) + "</TransactionsList>";

					sendResponse( response );

					idle();
				}

				if ( action.compareToIgnoreCase( "QUIT" ) == 0 )
				{
					setStatus( "Quit ..." );
				}
				
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
				addToText("Error pulling request from queue");
	        	logger.log(ex);

			}
			catch ( LinkageError ex )
			{
				ex.printStackTrace();
				throw ex;

			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
				addToText("Error while processing request");
        		logger.log(ex);

			}
			finally
			{
				// if using queue, then delete used file here
				if (currentRequest != null && !currentRequest.queueFileName.isEmpty()){
					File file = new File( currentRequest.queueFileName );
					file.delete();	        	
				}
				currentRequest = null;

				setStatus( "waiting . . . " );
			}
		}
	}


    String getQbResultErrors(String result) {
        String line;
        String errors = "";

        String[] lines = result.split("\n");
        for (int i = 0; i < lines.length; i++) {
            line = lines[i].trim();
            if (line.contains("statusCode") && (!line.contains("statusCode=\"0\""))) {
                if (i == 0) {
                    errors = errors + "<br>";
                }
                String[] split;
                split = null;
                String invoiceNum = "";
                if (line.contains("requestID=\"")) {
                    split = line.split("requestID=\"");
                    invoiceNum = split[1].split("\"")[0];

                }
                split = line.split("statusMessage=\"");
                String qbMessage = translateSpecial(split[1].split("\"")[0]);

                if ((line.startsWith("<SalesReceipt"))||(line.startsWith("<CreditMemo"))||(line.startsWith("<JournalEntry"))||(line.startsWith("<Invoice"))){
                    addToText(invoiceNum + ": " + qbMessage);
                    errors = errors + invoiceNum + ": " + qbMessage+  "<br>";
                } else if ((line.startsWith("<ItemReceipt")) || (line.startsWith("<InventoryAdjustment"))||(line.startsWith("<TimeTracking"))) {
                    addToText(qbMessage);
                    errors = errors + qbMessage + "<br>";
                } else if (line.contains("statusCode=\"3100\"")) {
                    addToLog(qbMessage +
                            "\nThat happened because AccountingRef was missing.\n" +
                            "Try re-importing the customers/items from QuickBooks.\n");
                } else {
                    addToText(qbMessage);
                }
            } else if (line.contains("hresult")) {
                errors = errors + Utility.getElement("message", result);
            }
        }
        return errors;
    }


    void sendResponse(XmlResponse response) {
            String filename;

        if (!response.filename.isEmpty() && response.status.equals("OK")) {
            filename = userDir+"/"+response.filename;
            response.result = Utility.getXml(filename);
            if (response.result == null) {
                response.result = Utility.getXml(userDir+"/tempfiles/"+response.filename);
            }

        }
        response.additionalInfoXml = response.additionalInfoXml + "<UsesFullName>" + usesFullName + "</UsesFullName><AdapterCode>QB</AdapterCode>";
        try {
            websocketReply(response.toXml());
        } catch (Exception e) {
            e.printStackTrace();
            addToText("Error while sending reply");
            handleException(e);
        }
    }


    public int getFieldPosition(String name, ArrayList headings) {
        String headingName;
        int len = headings.size();
        for (int i = 0; i < len; i++) {
            headingName = (String) headings.get(i);
            if (headingName.compareToIgnoreCase(name) == 0) {
                return i;
            }
        }
        return -1;
    }


    private BigDecimal getBigDecimalElement(String name, String xml) {
        BigDecimal result = null;
        int blockStart = 0;
        int blockEnd = 0;
        String element;

        blockStart = xml.indexOf("<" + name + ">", blockEnd);
        blockEnd = xml.indexOf("</" + name + ">", blockStart);
        if ((blockStart >= 0) && (blockEnd > blockStart)) {
            int dataStart = blockStart + name.length() + 2;
            int dataEnd = blockEnd;
            element = xml.substring(dataStart, dataEnd).trim();
            try {
                result = new BigDecimal(element);
            } catch (NumberFormatException e) {
                result = new BigDecimal(0);
            }
        } else {
            result = new BigDecimal(0);
        }
        return result;
    }


    public String getElement(String name, String xml) {
        String result = "";
        int blockStart = 0;
        int blockEnd = 0;

        blockStart = xml.indexOf("<" + name + ">", blockEnd);
        blockEnd = xml.indexOf("</" + name + ">", blockStart);
        if ((blockStart >= 0) && (blockEnd > blockStart)) {
            int dataStart = blockStart + name.length() + 2;
            int dataEnd = blockEnd;
            result = xml.substring(dataStart, dataEnd);
        }
        return result;
    }

//returns contents of query element, eg <QueryRs ...>content</QueryRs >

    private String getQueryElement(String name, String xml) {
        String result = "";
        int blockStart = 0;
        int blockEnd = 0;

        blockStart = xml.indexOf("<" + name, blockEnd);
        blockEnd = xml.indexOf("</" + name + ">", blockStart);

        if ((blockStart >= 0) && (blockEnd > blockStart)) {
            int pos = xml.indexOf('>', blockStart);
            if (pos < 0) {
                return "";
            }
            int dataStart = pos + 1;
            int dataEnd = blockEnd;
            result = xml.substring(dataStart, dataEnd);
        }
        return result;
    }



    public String getCompanyPath() {
        return companyPath;
    }


    public void saveCompanyPath(String path) {
        companyPath = path;
    }


    public void savePretest(boolean pretestOff) {
        pretest = !pretestOff;
    }


    public void saveCountryCode(String code) {
        countryCode = code;
    }


    public void saveSitesList() {

    }


    public boolean getPretest() {
        return pretest;
    }


    public String getCountryCode() {
        return countryCode;
    }


    public String getAdjustmentAccount() {
        return inventoryAdjustmentsGlAccount;
    }


    public String getAssetAccount() {
        return newItemAssetAccount;
    }


    public String getCOGSAccount() {
        return newItemCOGSAccount;
    }


    public void saveAdjustmentAccount(String account) {
        inventoryAdjustmentsGlAccount = account;
    }


    public void saveAssetAccount(String account) {
        newItemAssetAccount = account;
    }


    public void saveCOGSAccount(String account) {
        newItemCOGSAccount = account;
    }


    public boolean getNoUpdateQbCustomers() {
        return noUpdateQbCustomers;
    }


    public void saveNoUpdateQbCustomers(boolean noUpdate) {
        noUpdateQbCustomers = noUpdate;
    }


    public boolean getUsesFullName() {
        return usesFullName;
    }


    public void saveUsesFullName(boolean update) {
        usesFullName = update;
    }


    public boolean getUseInvoiceNumber() {
        return useInvoiceNumber;
    }


    public void saveUseInvoiceNumber(boolean update) {
        useInvoiceNumber = update;
    }


    public boolean getUsePaymentItems() {
        return usePaymentItems;
    }


    public void saveUsePaymentItems(boolean update) {
        usePaymentItems = update;
    }


    public void saveConfiguration() {
        QbConfiguration qbConfiguration = new QbConfiguration();

        qbConfiguration.setCompanyPath(companyPath);
        qbConfiguration.setAdjustmentAccount(inventoryAdjustmentsGlAccount);
        qbConfiguration.setNewItemAssetAccount(newItemAssetAccount);
        qbConfiguration.setNewItemCOGSAccount(newItemCOGSAccount);
        qbConfiguration.setCountryCode(countryCode);
        qbConfiguration.setPretestOff(!pretest);
        qbConfiguration.setNoUpdateExistingQBCustomers(noUpdateQbCustomers);
        qbConfiguration.setUsesFullName(usesFullName);
        qbConfiguration.setUseInvoiceNumber(useInvoiceNumber);
        qbConfiguration.setUsePaymentItems(usePaymentItems);
        qbConfiguration.setSites(sitesList);

        try {
            Utility.writeXml("ApQbAdapter.cfg", qbConfiguration.toXml());
        } catch (IOException e) {
            handleException(e);
        }

    }


    public void loadConfiguration(String site) {
        String request;
         Site currentSite = null;
        String major;
        String minor;
        String hostInfo;
        handleResult("loading configuration");
        busy();
        QbConfiguration qbConfiguration = null;
        handleResult(" user folder " + userDir);
        sitesList = new ArrayList();
        try {
            String path = userDir + "/ApQbAdapter.cfg";
            File checkFile = new File(path);
            if (checkFile.exists()) {
                String configText = Utility.getXml("ApQbAdapter.cfg");
                qbConfiguration = new QbConfiguration(configText);
            }
        } catch (Exception e) {
            handleException(e);
        }

        if (qbConfiguration != null) {
            companyPath = qbConfiguration.getCompanyPath();
            if ((companyPath == null)||(companyPath.isEmpty())) {
                addToText("Company was not selected!");
            }
            inventoryAdjustmentsGlAccount = qbConfiguration.getAdjustmentAccount();
            newItemAssetAccount = qbConfiguration.getNewItemAssetAccount();
            newItemCOGSAccount = qbConfiguration.getNewItemCOGSAccount();
            countryCode = qbConfiguration.getCountryCode();
            pretest = false;
            noUpdateQbCustomers = qbConfiguration.isNoUpdateExistingQBCustomers();
            usesFullName = qbConfiguration.getUsesFullName();
            useInvoiceNumber = qbConfiguration.getUseInvoiceNumber();
            usePaymentItems = qbConfiguration.getUsePaymentItems();

            if (countryCode == null) {
                countryCode = "";
            }

            List siteList = qbConfiguration.getSites();
            sitesHashtable = new Hashtable();
            if (siteList != null) {
                int len = siteList.size();
                for (int i = 0; i < len; i++) {
                    Site thisSite = (Site) siteList.get(i);
                    if (thisSite.name.compareToIgnoreCase(site) == 0) {
                        currentSite = thisSite;
                    }
                    sitesList.add(thisSite);
                    sitesHashtable.put(thisSite.name, thisSite);
                }
            }
        }
        if (currentSite != null) {
            companyPath = currentSite.path;
        }

        if (companyPath == null || companyPath.length() == 0) {
            handleResult("QB company path is blank. Please select a QB company path.");
            idle();
            return;
        }

        request = "<ACTION>SETPATH</ACTION><COMPANY>" + companyPath + "</COMPANY>";
        handleResult("setting path");
        handleResult("\n" + commandReply(request));
        //now read the QB host software version
        hostInfo = "";
        major = "";
        minor = "";
        int trys = 3;
        while (  (trys > 0) && (major.length() == 0)) {

        request = "<ACTION>EXPORT_HOST_INFO</ACTION>";
        request = request + addCountry();
        hostInfo = commandReplyWithoutCompany(request);
        if (debug) {
            handleResult(hostInfo);
        }

        productName = getElement("ProductName", hostInfo);
        major = getElement("MajorVersion", hostInfo);
        minor = getElement("MinorVersion", hostInfo);
        if (major.length() == 0) { //try re-opening the company
             request = "<ACTION>SETPATH</ACTION><COMPANY>" + companyPath + "</COMPANY>";
             handleResult("\n" + commandReply(request));
             request = "<ACTION>EXPORT_HOST_INFO</ACTION>";
             request = request + addCountry();
             hostInfo = commandReply(request);
             productName = getElement("ProductName", hostInfo);
             major = getElement("MajorVersion", hostInfo);
             minor = getElement("MinorVersion", hostInfo);
        }
        trys--;
        try {
            if (major.length() == 0) {
            Thread.currentThread().sleep(3000);
            }
        } catch (InterruptedException ex) {
            handleException(ex);
        }
        }

        if (major.length() == 0) {
            handleResult("Could not connect to Quickbooks. Try restarting with Quickbooks already running.");
        } else {
            majorVersion = new Integer(major);
            minorVersion = new Integer(minor);
        }

        handleResult(productName + "    version " + major + "." + minor + " " + countryCode);
        qbxmlVersion1 = false;
        qbxmlVersion2 = false;
        qbxmlVersion4 = false;
        int pos = -1;
        String endTag = "</SupportedQBXMLVersion>";
        do {
            ArrayList supportedList = getElementList("SupportedQBXMLVersion", hostInfo);
            int len = supportedList.size();
            for (int i = 0; i < len; i++) {
                String supported = (String) supportedList.get(i);
                if (supported.compareTo("1.0") == 0) {
                    qbxmlVersion1 = true;
                }
                if (supported.compareTo("2.0") == 0) {
                    qbxmlVersion2 = true;
                }
                if (supported.compareTo("4.0") == 0) {
                    qbxmlVersion4 = true;
                }
                if (supported.compareTo("6.0") == 0) {
                    qbxmlVersion6 = true;
                }
                if (supported.compareTo("CA2.0") == 0) {
                    qbxmlVersion2 = true;
                }
                if (supported.compareTo("CA4.0") == 0) {
                    qbxmlVersion4 = true;
                }
            }
            pos = hostInfo.indexOf(endTag);
            if (pos > 0) {
                pos = pos + endTag.length();
                hostInfo = hostInfo.substring(pos);
            }
        } while (pos > 0);
        idle();
        if ((!qbxmlVersion1) && (!qbxmlVersion2) && (!qbxmlVersion4)) {
            handleResult(hostInfo);
        }
    }


    public void doSetup() {
        if (sitesList == null) loadConfiguration("");
        ApQbConfig qbConfig = new ApQbConfig(this, true);
        qbConfig.setVisible(true);
    }


    public void getCommonElements(XmlInventoryItem item, String xml) {
        String listId = getElement("ListID", xml);
        item.setAccountingRef(listId);
        item.setActive(getElement("IsActive",xml).compareToIgnoreCase("false")!=0);
        String name = getElement("FullName", xml);
        String barcode = getElement("BarCodeValue", xml);
        String groupLineItem = getElement("IsPrintItemsInGroup", xml);
        if (groupLineItem.length() > 0) {
            name = getElement("Name", xml);
        }
        String taxItem = getElement("TaxRate", xml);
        if (taxItem.length() > 0) {
            name = getElement("Name", xml);
        }
        String itemId = "";
        int start = xml.indexOf("<DataExtRet>");
        String dataXml = "";
        if (start > 0) {
            dataXml = xml.substring(start);
        }
        boolean extDone = dataXml.length() == 0;
        itemSKU = "";
        if (barcode!=null && !barcode.isEmpty()) {
            itemSKU = barcode;
            itemId = barcode;
        }
        while (!extDone) {
            String dataExt = getElement("DataExtRet", dataXml);

            int dataExtLength = dataExt.length();
            if (dataExtLength > 1) {
                int dataExtSize = dataExtLength + 25;
                extDone = (dataExt.length() == 0);
                String dataExtName = getElement("DataExtName", dataExt).trim();
                if (dataExtName.compareToIgnoreCase("SKU") == 0) {
                    itemId = getElement("DataExtValue", dataExt).trim();
                    itemSKU = itemId;
                }
                if (dataExtName.compareToIgnoreCase("TYPE") == 0) {
                    String type = getElement("DataExtValue", dataExt);
                    item.setItemType(type);
                    item.setScale(type.indexOf("/#") != -1);
                    item.setDiscountable((type.indexOf("/D") != -1) || (type.indexOf("/d") != -1));
                    if ((type.indexOf("/S") > -1) || ((type.indexOf("/s") > -1))) {
                        item.setItemClass("Serialized");
                    }
                }
                if (dataExtName.compareToIgnoreCase("CHOICES") == 0) {
                    item.setChoiceGroup(getElement("DataExtValue", dataExt));
                }
                dataXml = dataXml.substring(dataExtSize);
            } else {
                extDone = true;
            }
        }

        if (itemId.length() > 0) {
            item.setItemId(itemId);
        } else {
            item.setItemId(name);
        }
        item.setItemName(name);
        String description = getElement("SalesDesc", xml).trim();
        if (description.length() == 0) {
            description = getElement("ItemDesc", xml).trim();
        }
        item.setItemDescription(description);
        item.setItemSalesDescription(description);
        item.setLastUnitCost(getBigDecimalElement("PurchaseCost", xml));
        String accountXml = getElement("IncomeAccountRef", xml);
        item.setItemGLSalesAccount(getElement("FullName", accountXml));
        String invAccountXml = getElement("AssetAccountRef", xml);
        item.setItemGLInventoryAccount(getElement("FullName", invAccountXml));
        item.setQuantityOnHand(getBigDecimalElement("QuantityOnHand", xml));
        String taxCode = getElement("SalesTaxCodeRef", xml);
        String itemTaxCode = "";
        if (taxCode != null) {
            String taxCodeText = getElement("FullName", taxCode);
            boolean taxable = (taxCodeText.compareToIgnoreCase("Tax") == 0) ||  (taxCodeText.compareToIgnoreCase("TxL") == 0);
            if (taxable) {
                item.setItemTaxType("TAXABLE");
            } else {
                item.setItemTaxType("EXEMPT");
            }
            if ((countryCode.compareToIgnoreCase("UK7") == 0) || (countryCode.compareToIgnoreCase("CA7") == 0)) {
                item.setItemTaxType("TAXABLE");
                item.setItemTaxType(fixString(taxCodeText));
                itemTaxCode = fixString(taxCodeText);
            }
        } 
        
        ArrayList taxCodes = getElementList("TaxCodeRef", xml);
         int salesPos = 1;
        if (salesPos >= taxCodes.size()) {
            salesPos = 0;
        }
        if (taxCodes.size() > 0) {
            taxCode = (String) taxCodes.get(salesPos);
            if (taxCode != null && taxCode.length() > 0) {
                String vatCode = getElement("FullName", taxCode);
                item.setItemTaxType(fixString(vatCode));
            }
        }
        
        taxCode = getElement("TaxCodeForSaleRef", xml);
        if (taxCode != null && taxCode.length() > 0) {
            String vatCode = getElement("FullName", taxCode);
            item.setItemTaxType(fixString(vatCode));
        }


        if (countryCode.compareToIgnoreCase("UK7") == 0) {
            String taxIncludedString = getElement("IsTaxIncluded", xml);
            boolean taxIsIncluded = (taxIncludedString.compareToIgnoreCase("true") == 0);
            if (taxIsIncluded) {
                if (taxRates != null) {
                    BigDecimal taxRate = (BigDecimal) taxRates.get(itemTaxCode);
                    if (taxRate != null) {
                        taxRate = taxRate.divide(new BigDecimal(100));
                    } else {
                        taxRate = new BigDecimal(0);
                    }
                    BigDecimal convertedTaxRate = taxRate.add(new BigDecimal(1.0));
                    BigDecimal priceWithTax = getBigDecimalElement("SalesPrice", xml);
                    BigDecimal priceBeforeTax;
                    if (convertedTaxRate.compareTo(new BigDecimal(0.0)) == 0) {
                        priceBeforeTax = priceWithTax;
                    } else {
                        priceBeforeTax = priceWithTax.divide(convertedTaxRate, 3, RoundingMode.HALF_UP);
                    }
                    item.setItemSalesPrice1(priceBeforeTax);
                }
                else item.setItemSalesPrice1(getBigDecimalElement("SalesPrice", xml));
            } else {
                item.setItemSalesPrice1(getBigDecimalElement("SalesPrice", xml));
            }
        } else {
            item.setItemSalesPrice1(getBigDecimalElement("SalesPrice", xml));
        }
        String vendorXml = getElement("PrefVendorRef", xml);
        if (vendorXml != null & vendorXml.length() > 0) {
            String vendorName = getElement("FullName", vendorXml);
            item.setVendor(vendorName);
            item.setVendorName(vendorName);
        }
        item.setIsStock(false);
        item.setDiscountable(true);
        item.setmanufacturerPartNumber(getElement("ManufacturerPartNumber", xml));

    }

	
  
	
	private void setPriceLevels(XmlInventoryItem inventoryItem)
	{
		BigDecimal priceBase = inventoryItem.getItemSalesPrice1();
		
		//----------------
		//- Init all price levels to the base price
		//----------------
		inventoryItem.setItemSalesPrice2(priceBase);
		inventoryItem.setItemSalesPrice3(priceBase);
		inventoryItem.setItemSalesPrice4(priceBase);
		inventoryItem.setItemSalesPrice5(priceBase);
		
	  	if (priceLevel2 != null)
		{
	  		double thisPrice = priceBase.doubleValue();
			
			
			if (priceLevel2.amount > .001 || priceLevel2.amount < -0.001)
			{
				//-------------------------------
				//--- For the time begin we will just
				//--- assume this is a percentage
				//-------------------------------
				thisPrice = thisPrice + (((thisPrice * priceLevel2.amount) / 100));
			}
			
			//---------------------
			//--- Go through the item based price levels and see
			//--- if this one is in the list. If so then have the
			//--- price replaced with the item specific price
			//---------------------
			if (priceLevel2.isItemBased)
			{
				ItemPriceLevel thisItem = new ItemPriceLevel(inventoryItem.getItemName(), 0, false);
				int index = priceLevel2.items.indexOf(thisItem);
				if (index > -1)
				{
					ItemPriceLevel thisItemPrice = (ItemPriceLevel) priceLevel2.items.get(index);
					
					//----------------------------------------
					//--- Do we have a percentage or an amount for
					//--- a price for this item?
					//----------------------------------------
					if (thisItemPrice.isPercent)
						thisPrice = thisPrice + (((thisPrice * thisItemPrice.amount) / 100));
					else
						thisPrice = thisItemPrice.amount;
				}
			}
			
  			inventoryItem.setItemSalesPrice2(BigDecimal.valueOf(thisPrice));
		}
	  	
	  	if (priceLevel3 != null)
		{
	  		double thisPrice = priceBase.doubleValue();
			
			
			if (priceLevel3.amount > .001 || priceLevel3.amount < -0.001)
			{
				//-------------------------------
				//--- For the time begin we will just
				//--- assume this is a percentage
				//-------------------------------
				thisPrice = thisPrice + (((thisPrice * priceLevel3.amount) / 100));
			}

			//---------------------
			//--- Go through the item based price levels and see
			//--- if this one is in the list. If so then have the
			//--- price replaced with the item specific price
			//---------------------
			if (priceLevel3.isItemBased)
			{
				ItemPriceLevel thisItem = new ItemPriceLevel(inventoryItem.getItemName(), 0, false);
				int index = priceLevel3.items.indexOf(thisItem);
				if (index > -1)
				{
					ItemPriceLevel thisItemPrice = (ItemPriceLevel) priceLevel3.items.get(index);
					
					//----------------------------------------
					//--- Do we have a percentage or an amount for
					//--- a price for this item?
					//----------------------------------------
					if (thisItemPrice.isPercent)
						thisPrice = thisPrice + (((thisPrice * thisItemPrice.amount) / 100));
					else
						thisPrice = thisItemPrice.amount;
				}
			}

	  		inventoryItem.setItemSalesPrice3(BigDecimal.valueOf(thisPrice));
		}
	  	
	  	if (priceLevel4 != null)
		{
	  		double thisPrice = priceBase.doubleValue();
			
			if (priceLevel4.amount > .001 || priceLevel4.amount < -0.001)
			{
				//-------------------------------
				//--- For the time begin we will just
				//--- assume this is a percentage
				//-------------------------------
				thisPrice = thisPrice + (((thisPrice * priceLevel4.amount) / 100));
			}

			//---------------------
			//--- Go through the item based price levels and see
			//--- if this one is in the list. If so then have the
			//--- price replaced with the item specific price
			//---------------------
			if (priceLevel4.isItemBased)
			{
				ItemPriceLevel thisItem = new ItemPriceLevel(inventoryItem.getItemName(), 0, false);
				int index = priceLevel4.items.indexOf(thisItem);
				if (index > -1)
				{
					ItemPriceLevel thisItemPrice = (ItemPriceLevel) priceLevel4.items.get(index);
					
					//----------------------------------------
					//--- Do we have a percentage or an amount for
					//--- a price for this item?
					//----------------------------------------
					if (thisItemPrice.isPercent)
						thisPrice = thisPrice + (((thisPrice * thisItemPrice.amount) / 100));
					else
						thisPrice = thisItemPrice.amount;
				}
			}
			
	  		inventoryItem.setItemSalesPrice4(BigDecimal.valueOf(thisPrice));
		}
	  	
	  	if (priceLevel5 != null)
		{
	  		double thisPrice = priceBase.doubleValue();
			
			
			if (priceLevel5.amount > .001 || priceLevel5.amount < -0.001)
			{
				//-------------------------------
				//--- For the time begin we will just
				//--- assume this is a percentage
				//-------------------------------
				thisPrice = thisPrice + (((thisPrice * priceLevel5.amount) / 100));
			}

			//---------------------
			//--- Go through the item based price levels and see
			//--- if this one is in the list. If so then have the
			//--- price replaced with the item specific price
			//---------------------
			if (priceLevel5.isItemBased)
			{
				ItemPriceLevel thisItem = new ItemPriceLevel(inventoryItem.getItemName(), 0, false);
				int index = priceLevel5.items.indexOf(thisItem);
				if (index > -1)
				{
					ItemPriceLevel thisItemPrice = (ItemPriceLevel) priceLevel5.items.get(index);
					
					//----------------------------------------
					//--- Do we have a percentage or an amount for
					//--- a price for this item?
					//----------------------------------------
					if (thisItemPrice.isPercent)
						thisPrice = thisPrice + (((thisPrice * thisItemPrice.amount) / 100));
					else
						thisPrice = thisItemPrice.amount;
				}
			}

	  		inventoryItem.setItemSalesPrice5(BigDecimal.valueOf(thisPrice));
		}
	}

		
	private void setSalesOrPurchase(XmlInventoryItem inventoryItem, String salesOrPurchase, String itemXml)
	{
		String description = getElement("SalesDesc", salesOrPurchase);
		description = description.trim();
		if (description.length() == 0)
			description = getElement("Desc", salesOrPurchase);
		if (description.length() == 0)
			description = " ";
 	
		inventoryItem.setItemDescription(description);
		inventoryItem.setItemSalesDescription(description);
		
		//--------------------
		//- Get the sales price
		//--------------------
		BigDecimal price = getBigDecimalElement("SalesPrice", salesOrPurchase);
		if (price.doubleValue() == 0)
			price = getBigDecimalElement("Price", salesOrPurchase);
			
		inventoryItem.setItemSalesPrice1(price);
		
		if (countryCode.compareToIgnoreCase("UK7") == 0)
		{
			String taxIncludedString = getElement("IsTaxIncluded", itemXml);
			boolean taxIsIncluded = taxIncludedString.compareToIgnoreCase("true") == 0;
			if (taxIsIncluded && taxRates != null)
			{
				//--------------------
				//- Get the PriceBeforeTax
				//--------------------
				String itemTaxCode = inventoryItem.getItemTaxType();
				BigDecimal taxRate = (BigDecimal) taxRates.get(itemTaxCode);
				taxRate = (taxRate != null) ? taxRate.divide(new BigDecimal(100)) : new BigDecimal(0);
				BigDecimal convertedTaxRate = taxRate.add(new BigDecimal(1));
				
				BigDecimal priceWithTax = getBigDecimalElement("SalesPrice", itemXml);
				if (priceWithTax.doubleValue() == 0)
					priceWithTax = getBigDecimalElement("Price", salesOrPurchase);
				
				BigDecimal priceBeforeTax;
				if (convertedTaxRate.compareTo(new BigDecimal(0)) == 0)
					priceBeforeTax = priceWithTax;
				else
					priceBeforeTax = priceWithTax.divide(convertedTaxRate, 3, RoundingMode.HALF_UP);
							
				inventoryItem.setItemSalesPrice1(priceBeforeTax);
			}
		}


		String accountRef = getElement("IncomeAccountRef", salesOrPurchase);
		if (accountRef == null || accountRef.length() == 0)
			accountRef = getElement("AccountRef", salesOrPurchase);
		inventoryItem.setItemGLSalesAccount(getElement("FullName", accountRef));
	}

	
	
	private void addGroupDetailList(List detailItemList, String item) throws Exception
	{
		String element = "ItemGroupLine";
		XmlInventoryDetailItems detailItem;
		String dataXml="";
		String dataExt;
		String quantity;
		int dataExtSize;
		boolean extDone;
		
		int start=item.indexOf("<"+element+">");
		if ( start > 0){
			dataXml = item.substring(start);
		}		
		extDone = dataXml.length()==0;
		while (!extDone){
			dataExt = getElement(element,dataXml);
			int dataExtLength = dataExt.length();
			if ( dataExtLength > 1){
				// Skip the element content plus its opening and closing tags
				dataExtSize = dataExtLength + (2*element.length()) + 5;
								
				extDone = dataExt.length()==0;
				detailItem = null;
				try {
		        	detailItem = new XmlInventoryDetailItems();
		        }catch (Exception e){
		            handleException(e);
		        }
				String itemRef = getElement("ItemRef",dataExt);
				detailItem.setDetailItemId((getElement("FullName",itemRef)));
				quantity = getElement("Quantity",dataExt);
				if (quantity == null)
					quantity = "";
				if (quantity.length()>0){
					detailItem.setDetailQuantity(new Double(quantity));
				}else{
					detailItem.setDetailQuantity(1);
				}
				detailItemList.add(detailItem);
				dataXml = dataXml.substring(dataExtSize);
			}else{
				extDone=true;
			}
		}
    }

		

	private void updateItemId(XmlInventoryItem item, String xml )
	{
		//----------------------
		//- Get the item Id.
		//- By default we use the FullName which is
		//- <TheItemName> if there is no parent
		//- or
		//- <ParentName>:<TheItemName>  if there is a parent
		//-
		//- Otherwise TheItemName stored in the <Name> tag is used.
		//-----------------------
		if (usesFullName)
			item.setItemId(getElement("FullName", xml));
		else
			item.setItemId(getElement("Name", xml));
		
		//--------------------
		//- If a SKU is set then we overwrite
		//- the id with the SKU 
		//--------------------
		if (!itemSKU.isEmpty())
			item.setItemId(itemSKU);
	}


  
	
	
	public XmlInventory getItems(String xml )
	{
		return this.getItems(xml, false);
	}

	
	
	public XmlInventory getItems(String xml , boolean isAutoRun)
	{
		XmlInventory inventory = null;
		ArrayList itemList;
		ArrayList itemsSalesTaxList ;
		ArrayList itemsDiscountList ;
		ArrayList itemsSalesTaxGroupList ; 
		ArrayList itemsSalesTaxCodeList;
		ArrayList itemsNonInventoryList ;
		ArrayList itemsAssemblyList ;
		ArrayList itemsInventoryList ;
		ArrayList itemsTaxCodeList; 
		ArrayList itemsOtherList;
		ArrayList itemsServiceList;
		ArrayList itemsGroupList;

		//--------------------
		//- Was there anything to export?
		//--------------------
		if (xml.length() == 0)
		{
			handleResult("No Items exported.");
		}
		
		//--------------------
		//- See if the export was successful
		//--------------------
		String errorTag = this.getElement("error", xml);
		if (errorTag != null && errorTag.compareToIgnoreCase("Error") == 0 )
		{
			int pos = xml.indexOf("<error>");
			if (pos > -1)
				xml = xml.substring(0, pos);

			handleResult(xml + " Error report: " );
			return null;
		}

		//-------------------
		//- Process the items
		//-------------------
		try
		{
			inventory = new XmlInventory();
			String item;
			int len;
			int i;
	        
			itemList = new ArrayList();
			XmlInventoryItem inventoryItem;
			taxRates = new Hashtable();

			if (countryCode.compareToIgnoreCase("UK7") != 0 && countryCode.compareToIgnoreCase("CA7")  != 0)
			{
				itemsSalesTaxList = this.getElementList("ItemSalesTaxRet", xml);
				len = itemsSalesTaxList.size();
				for (i = 0; i < len; i++)
				{
					item = (String) itemsSalesTaxList.get(i);
					inventoryItem = new XmlInventoryItem();
					if (item.length() > 0)
					{
						this.getCommonElements(inventoryItem, item);
						inventoryItem.setItemType("SalesTax");
						inventoryItem.setItemSalesPrice1(this.getBigDecimalElement("TaxRate", item));

						itemList.add(inventoryItem);
					}
				}
			}
			else
			{
				Hashtable taxItems = new Hashtable();
				itemsSalesTaxList = this.getElementList("ItemSalesTaxRet", xml);
				len = itemsSalesTaxList.size();
				for (i = 0; i < len; i++)
				{
					item = (String) itemsSalesTaxList.get(i);
					inventoryItem = new XmlInventoryItem();
					if (item.length() > 0)
					{
						this.getCommonElements(inventoryItem, item);
				        String code = this.getElement("Name", item);
						String listId = this.getElement("ListID", item);
						inventoryItem.setItemId(listId);
						inventoryItem.setItemName(code);
						inventoryItem.setItemType("VatTax");
						
						//-------------------
						//--- See if this is the Piggy rate
						//-------------------
						String piggy = fixString(this.getElement("IsPiggybackRate", item));
						if (code.indexOf("QST") > -1)  //- Hard coded to QST here is there is no FullName property
							piggy ="True";
	    				inventoryItem.setDiscountable(piggy.compareToIgnoreCase("True") == 0);

						//---------------------
						//--- is this a GST or a HST or just a regular
						//--- Sales Tax Item
						//---------------------
						boolean isGst = code.indexOf("GST") > -1;
						if (code.indexOf("HST") > -1)
							isGst = true;  //- Hard coded to GST here is there is no FullName property
						if (countryCode.compareToIgnoreCase("UK7") == 0)
							isGst = true;  
						
						BigDecimal taxRate = this.getBigDecimalElement("TaxRate", item);
						if (isGst)						
							inventoryItem.setItemSalesPrice1(taxRate);
						else
							inventoryItem.setItemSalesPrice2(taxRate);
						
						taxItems.put(listId, inventoryItem);
					}
				}
				
				itemsSalesTaxGroupList = this.getElementList("ItemSalesTaxGroupRet", xml); 
				int groupLen = itemsSalesTaxGroupList.size();
				for (i = 0; i < groupLen; i++)
				{
					item = (String) itemsSalesTaxGroupList.get(i);
					inventoryItem = new XmlInventoryItem();
					if (item.length() > 0)
					{
						this.getCommonElements(inventoryItem, item);
				        String code = this.getElement("Name", item);
						String listId = this.getElement("ListID", item);
						
						inventoryItem.setItemName(code);
						inventoryItem.setItemType("VatTax");
						
						//-------------------
						//--- Now lets get the piggybacks in the group list
						//-------------------
						ArrayList detailList = this.getElementList("ItemSalesTaxRef", item);
						int detailLen = detailList.size();
						boolean isPiggy = false;
						for (int d = 0; d < detailLen; d++)
						{
							String detailXml = (String) detailList.get(d);
							String detailCode = this.getElement("FullName", detailXml);

							//---------------------
							//--- Check whether this item is the piggyback rate
							//---------------------
							String piggy = fixString(this.getElement("IsPiggybackRate", detailXml));
							if (detailCode.indexOf("QST") > -1)  //- Hard coded to QST here is there is no FullName property
								piggy = "True";
							
							isPiggy = piggy.compareToIgnoreCase("True") == 0;
							//-------------------
							//--- Find the item details from the ListId
							//--- and update the rates
							//-------------------
							String detailListId = this.getElement("ListID", detailXml);
							XmlInventoryItem detailItem = (XmlInventoryItem) taxItems.get(detailListId);
							if (detailItem != null)
							{
								boolean isGst = detailCode.indexOf("GST") > -1;
								if (detailCode.indexOf("HST") > -1)
									isGst = true;  //- Hard coded to GST here is there is no FullName property
								if (countryCode.compareToIgnoreCase("UK7") == 0)
									isGst = true;  
								
								if (isGst)
								{
									BigDecimal price = detailItem.getItemSalesPrice1();
									if (price != null)
										inventoryItem.setItemSalesPrice1(detailItem.getItemSalesPrice1());
								}
								else
								{
									BigDecimal price = detailItem.getItemSalesPrice2();
									if (price != null)
										inventoryItem.setItemSalesPrice2(detailItem.getItemSalesPrice2());
								}
							}
						}

    					inventoryItem.setDiscountable(isPiggy);
						inventoryItem.setItemId(listId);
						
						taxItems.put(listId, inventoryItem);
					}
				}
				
				itemsSalesTaxCodeList = this.getElementList("SalesTaxCodeRet", xml);  
				len = itemsSalesTaxCodeList.size();
				for (i = 0; i < len; i++)
				{
					item = (String) itemsSalesTaxCodeList.get(i);
					
					//--------------------
					//- We now go through each of the tax codes and
					//- place the tax rate in the tax code and also
					//- update the matchin tax rate in the tax item
					//-------------------
					if (item.length() > 0)
					{
				        String code = this.getElement("Name", item);
						String salesTaxItemXml = this.getElement("ItemSalesTaxRef", item);
						if (salesTaxItemXml == null ||  salesTaxItemXml.isEmpty())
						{
							addToText("Tax Code: " + code + " - Has No Sales Tax Reference - skipping" + "\r\n");
							continue;
						}
						String listId = this.getElement("ListID", salesTaxItemXml);
						String taxItemName = this.getElement("FullName", salesTaxItemXml);
						
						BigDecimal taxRate = new BigDecimal(0);
						XmlInventoryItem detailItem = (XmlInventoryItem) taxItems.get(listId);
						if (detailItem == null)
						{
							addToText("Tax Code: " + code + " - Has Missing Sales Tax Item for " + taxItemName + "\r\n");
							addToText("Tax Code: " + code + " - Setting Tax Rate to zero" + "\r\n");
						}
						else
						{
							String itemName = detailItem.getItemName();
							detailItem.getItemId();
							boolean isGst = itemName.indexOf("GST") > -1;
							if (itemName.indexOf("HST") > -1)
								isGst = true;  //- Hard coded to GST here is there is no FullName property
							if (countryCode.compareToIgnoreCase("UK7") == 0)
								isGst = true;  
							
							if (isGst)
								taxRate = detailItem.getItemSalesPrice1();
							else
								taxRate = detailItem.getItemSalesPrice2();
							
							inventoryItem = detailItem;
							inventoryItem.setItemId(code);
	
							itemList.add(inventoryItem);
						}
						
						taxRates.put(code, taxRate);
					}
				}
			}
			
			itemsTaxCodeList = this.getElementList("TaxCodeRet", xml);
			len = itemsTaxCodeList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsTaxCodeList.get(i);
				inventoryItem = new XmlInventoryItem();
				if (item.length() > 0)
				{
					inventoryItem.setItemId(this.getElement("Name", item));
					inventoryItem.setItemDescription(this.getElement("Desc", item));
					inventoryItem.setItemType("VatTax");
					inventoryItem.setItemSalesPrice1(this.getBigDecimalElement("Tax1Rate", item));
					inventoryItem.setItemSalesPrice2(this.getBigDecimalElement( "Tax2Rate",item));

					String piggy = fixString(this.getElement("IsPiggybackRate", item));
					inventoryItem.setDiscountable(piggy.compareToIgnoreCase("True") == 0);
					inventoryItem.setActive(true);

					itemList.add(inventoryItem);
				}
			}
			
			boolean customFieldsValid = true;
			
			itemsAssemblyList = this.getElementList("ItemInventoryAssemblyRet", xml);
			len = itemsAssemblyList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsAssemblyList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				inventoryItem = new XmlInventoryItem();
				if (item.length() > 0)
				{
					inventoryItem.setItemType("Assembly");
					this.getCommonElements(inventoryItem, item);
					
					setPriceLevels(inventoryItem);
					inventoryItem.setIsStock(true);
					updateItemId(inventoryItem, item);
					itemList.add(inventoryItem);
				}
			}

			itemsInventoryList = this.getElementList("ItemInventoryRet", xml);
			len = itemsInventoryList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsInventoryList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				inventoryItem = new XmlInventoryItem();
				if (item.length() > 0)
				{
					inventoryItem.setItemType("Part");
					this.getCommonElements(inventoryItem, item);

					setPriceLevels(inventoryItem);
					inventoryItem.setIsStock(true);
					updateItemId(inventoryItem, item);
					itemList.add(inventoryItem);
				}
			}
	
			itemsNonInventoryList = this.getElementList("ItemNonInventoryRet", xml);
			len = itemsNonInventoryList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsNonInventoryList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				inventoryItem = new XmlInventoryItem();
				if (item.length() > 0)
				{
					inventoryItem.setItemType("NonInventory");
					this.getCommonElements(inventoryItem, item);
					
					
					String salesOrPurchase = getElement("SalesOrPurchase", item); 
					if (salesOrPurchase != null && salesOrPurchase.length() > 0)
					{
						setSalesOrPurchase(inventoryItem,salesOrPurchase, item);
					}

					setPriceLevels(inventoryItem);
					updateItemId(inventoryItem, item);
					itemList.add(inventoryItem); 
				}
			}

			itemsOtherList = this.getElementList("ItemOtherChargeRet", xml);
			len = itemsOtherList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsOtherList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				inventoryItem = new XmlInventoryItem();
				if (item.length() > 0)
				{
					inventoryItem.setItemType("Other");
					this.getCommonElements(inventoryItem, item);

					
					String salesOrPurchase = getElement("SalesOrPurchase", item);
					if (salesOrPurchase.length() > 0) setSalesOrPurchase(inventoryItem, salesOrPurchase, item);

					setPriceLevels(inventoryItem);
					updateItemId(inventoryItem, item);
					itemList.add(inventoryItem); 
				}
			}
			
			itemsDiscountList = this.getElementList("ItemDiscountRet", xml);
			len = itemsDiscountList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsDiscountList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				inventoryItem = new XmlInventoryItem();
				if (item.length() > 0)
				{
					this.getCommonElements(inventoryItem, item);
					inventoryItem.setItemType("Discount");
					BigDecimal rate = this.getBigDecimalElement("DiscountRate", item);
					rate = rate.negate();
					inventoryItem.setItemSalesPrice1(rate);
					
					setPriceLevels(inventoryItem);
					updateItemId(inventoryItem, item);
					itemList.add(inventoryItem); 
				}
			}
			
			itemsServiceList = this.getElementList("ItemServiceRet", xml);
			len = itemsServiceList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsServiceList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				inventoryItem = new XmlInventoryItem();
				if (item.length() > 0)
				{
					inventoryItem.setItemType("Service");
					this.getCommonElements(inventoryItem, item);

					String salesOrPurchase = getElement("SalesOrPurchase", item); 
					setSalesOrPurchase(inventoryItem,salesOrPurchase, item);

					salesOrPurchase = getElement("SalesAndPurchase", item); 
					if (salesOrPurchase != null && salesOrPurchase.length() > 0)
					{
						setSalesOrPurchase(inventoryItem,salesOrPurchase, item);
					}

					setPriceLevels(inventoryItem);
					updateItemId(inventoryItem, item);
					itemList.add(inventoryItem); 
				}
			}
			
			itemsGroupList = this.getElementList("ItemGroupRet", xml);
			len = itemsGroupList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsGroupList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				inventoryItem = new XmlInventoryItem();
				if (item.length() > 0)
				{
					this.getCommonElements(inventoryItem, item);
			        inventoryItem.setItemType("GRP");
			        String name = this.getElement("Name", item);
			        inventoryItem.setItemName(name);

			        inventoryItem.setIsGroup(true);
	    			String print = this.getElement("IsPrintItemsInGroup", item);
	    			if (print == null)
	    				print = "";
	    			inventoryItem.setIsPrintGroupItems(print.compareToIgnoreCase("True") == 0);

	    			List detailItemList = inventoryItem.getInventoryDetailItems();
	    			try
	    			{
	    				addGroupDetailList(detailItemList, item);
	    			}
	    			catch (Exception e)
	    			{
	    				handleException(e);
	    			}
	    			
	    			itemList.add(inventoryItem); 
				}
			}
			if (!customFieldsValid)
				return null;

			inventory.setItems(itemList);
		}
		catch (Exception je)
		{
			inventory = null;
			this.handleException(je);
		}

	    return inventory;
	}


	public boolean validateCustomFields(String itemXml) {
		boolean isValid = true;
		if (itemXml == null || itemXml.length() == 0) {
			isValid = false;
		}

		Vector fieldsList = Utility.getElementList("DataExtRet", itemXml);
		Hashtable fieldNames = new Hashtable();
		if (fieldsList != null && fieldsList.size() > 0) {
			int numCustomFields = fieldsList.size();

			// look for duplicates
			if (isValid) {
				for (int i = 0; i < numCustomFields; i++) {
					String customFieldXml = (String) fieldsList.get(i);
					String fieldName = Utility.getElement("DataExtName",
							customFieldXml);
					String fieldExists = (String) fieldNames.get(fieldName);
					if (fieldExists != null) {
						// the field already exist on this item.
						isValid = false;
						break;
					}
					fieldNames.put(fieldName, fieldName);
				}
			}
		}
		if (!isValid) {
			String itemName = Utility.getElement("Name", itemXml);

			addToText("Item detected with invalid data. ItemId: " + itemName);
		}
		return isValid;
	}


	public void getPayrollItems(String site) {
		payrollItems = new String[21];
		String command = "<ACTION>EXPORT_PAYROLL_ITEMS</ACTION>" + "<SITE>"
				+ site + "</SITE>";

		command += addCountry();

		String xml = commandReply(command);

		ArrayList items = getElementList("PayrollItemWageRet", xml);

		int len = items.size();

		for (int i = 0; i < len; i++) {

			String itemXml = (String) items.get(i);
			String name = getElement("Name", itemXml);

			int start = name.indexOf('[');
			int end = name.indexOf(']');
			if (start >= 0 && end > start) {
				String numberText = name.substring(start + 1, end);
				if (numberText.length() > 0 && numberText.matches("\\d+")) {
					int number = new Integer(numberText).intValue();
					if (number <= 20) {
						payrollItems[number] = insertSpecial(translateSpecial(name));
					}

				}

			}

		}
	}


	public static void writeXml(String filename, String xml) throws IOException {

		File outFile = new File(filename);
		FileOutputStream fileStream = new FileOutputStream(outFile);
		OutputStreamWriter outStream = new OutputStreamWriter(fileStream,
				"UTF-8");
		BufferedWriter out = new BufferedWriter(outStream);
		try {
			out.write(xml);
		} finally {
			out.close();
		}
	}


	private void getSitePaymentItems(String site) {
		String command = "<ACTION>EXPORT_PAYMENT_ITEMS</ACTION>" + "<SITE>"
				+ site + "</SITE>";
		String responseXml = commandReply(command);
		ArrayList items = getElementList("ItemPaymentRet", responseXml);
		int len = items.size();
		try {
			CyneVik_2.writeXml(userDir + "/PaymentItems.xml",
					responseXml + "items count " + len + "\r\n");
		} catch (IOException e) {
		}
		if (len > 0) {
			paymentItemsList = new Hashtable();
		} else {
			return;
		}

		for (int number = 0; number < len; number++) {
			String itemXml = (String) items.get(number);
			String name = getElement("Name", itemXml);
			String paymentMethodRef = getElement("PaymentMethodRef", itemXml);
			if (paymentMethodRef.isEmpty()) {
				addToText("Warning: Payment methed is missing for Item type '"
						+ name + "'");
			}
			String paymentMethodId = getElement("ListID", paymentMethodRef);
			String paymentMethodName = getElement("FullName", paymentMethodRef);

			QbPaymentItem thisPaymentItem = new QbPaymentItem();
			thisPaymentItem.paymentItemName = translateSpecial(name);
			thisPaymentItem.paymentMethodId = paymentMethodId;
			thisPaymentItem.paymentMethodName = paymentMethodName;

			if (!paymentItemsList.contains(thisPaymentItem)) {
				paymentItemsList.put(translateSpecial(name), thisPaymentItem);
			}

		}
	}


    public class QbPaymentItem
    {
        String paymentItemName = "";
        String paymentMethodId = "";
        String paymentMethodName = "";

        public QbPaymentItem() {
          ;
        }

        public QbPaymentItem(String name, String id, String methodname) {
          paymentItemName = name;
          paymentMethodId = id;
          paymentMethodName = methodname;
        }
    }


	public void getEmployees(String xml) {
		if (xml.length() == 0) {
			handleResult("No employees exported from QuickBooks.");

		}

		if (getElement("error", xml).compareToIgnoreCase("Error") == 0) {
			int pos = xml.indexOf("<error>");
			if (pos > -1) {
				xml = xml.substring(0, pos);
			}
			handleResult(xml);
			return;
		}

		boolean isCanadian = getCountryCode().compareToIgnoreCase("CA") == 0;
		try {
			XmlPrEmployees prEmployees = new XmlPrEmployees();
			ArrayList employeeList = new ArrayList();
			startCounter("adding to XML record ");
			String qbxml = getElement("QBXML", xml);
			String qbxmlReturn = getElement("QBXMLMsgsRs", qbxml);
			String employeeXml = getQueryElement("EmployeeQueryRs", qbxmlReturn);
			ArrayList employeeXMLList = getElementList("EmployeeRet", employeeXml);
			int len = employeeXMLList.size();

			for (int i = 0; i < len; i++) {
				incrementCounter(1);
				String thisEmployeeXml = (String) employeeXMLList.get(i);
				XmlEmployee employeeType = new XmlEmployee();

				String active = getElement("IsActive", thisEmployeeXml);
				boolean skip = active.compareToIgnoreCase("TRUE") != 0;
				if (!skip) {

					String id = getElement("ListID", thisEmployeeXml);

					String accountNumber = getElement("AccountNumber",
							thisEmployeeXml);
					if (accountNumber != null && accountNumber.length() > 0)
						employeeType.setEmployeeId(insertSpecial(accountNumber));
					else
						employeeType.setEmployeeId(insertSpecial(id));
					employeeType.setEmployeeAccountingId(insertSpecial(id));
					String name = getElement("Name", thisEmployeeXml);
					employeeType.setEmployeeName(insertSpecial(name));

					String employeePayrollInfo = getElement(
							"EmployeePayrollInfo", thisEmployeeXml);
					ArrayList infoList = getElementList("Earnings",
							employeePayrollInfo);
					int infoLen = infoList.size();
					for (int l = 0; l < infoLen; l++) {
						String thisInfo = (String) infoList.get(l);
						String payrollItem = getElement("PayrollItemWageRef",
								thisInfo);
						String payrollItemName = getElement("FullName",
								payrollItem);
						// parse the [number] from the name
						int start = payrollItemName.indexOf('[');
						int end = payrollItemName.indexOf(']');
						if (start >= 0 && end > start) {
							String numberText = payrollItemName.substring(
									start + 1, end);
							if (numberText.length() > 0 && numberText.matches("\\d+")) {
								int number = new Integer(numberText).intValue();
								switch (number) {
								case 1:
									employeeType.setPayLevel1(true);
									break;
								case 2:
									employeeType.setPayLevel2(true);
									break;
								case 3:
									employeeType.setPayLevel3(true);
									break;
								case 4:
									employeeType.setPayLevel4(true);
									break;
								case 5:
									employeeType.setPayLevel5(true);
									break;
								case 6:
									employeeType.setPayLevel6(true);
									break;
								case 7:
									employeeType.setPayLevel7(true);
									break;
								case 8:
									employeeType.setPayLevel8(true);
									break;
								case 9:
									employeeType.setPayLevel9(true);
									break;
								case 10:
									employeeType.setPayLevel10(true);
									break;
								case 11:
									employeeType.setPayLevel11(true);
									break;
								case 12:
									employeeType.setPayLevel12(true);
									break;
								case 13:
									employeeType.setPayLevel13(true);
									break;
								case 14:
									employeeType.setPayLevel14(true);
									break;
								case 15:
									employeeType.setPayLevel15(true);
									break;
								case 16:
									employeeType.setPayLevel16(true);
									break;
								case 17:
									employeeType.setPayLevel17(true);
									break;
								case 18:
									employeeType.setPayLevel18(true);
									break;
								case 19:
									employeeType.setPayLevel19(true);
									break;
								case 20:
									employeeType.setPayLevel20(true);
									break;
								}
							}// numberText.len>0
						}// found names
					}// loop information
					ArrayList dataList = getElementList("DataExtRet", thisEmployeeXml);
					employeeType.setManager(false);
					int dataLen = dataList.size();
					for (int d = 0; d < dataLen; d++) {
						String thisData = (String) dataList.get(d);
						String dataName = getElement("DataExtName", thisData);
						if(dataName.compareToIgnoreCase("type")==0){
							String type = getElement("DataExtValue", thisData);
						if(type.compareToIgnoreCase("MANAGER")==0)
							employeeType.setManager(true);
						}// found names
					}//for each data element
					String employeeClassRef = getElement("ClassRef", thisEmployeeXml);
					String employeeClass = getElement("FullName", employeeClassRef);
					employeeType.setEmployeeClass(employeeClass);
					employeeList.add(employeeType);
				}// skip
			}// loop for employees

			String payTypes[] = new String[payrollItems.length];

			for (int p = 0; p < payrollItems.length; p++) {

				payTypes[p] = "Empty";
				if (payrollItems[p] != null) {
					int start = payrollItems[p].indexOf('[');
					if (start > -1) {
						start++;
						int end = payrollItems[p].indexOf(']', start);
						if (end > start) {
							boolean good = true;
							String number = payrollItems[p].substring(start,
									end);
							char[] chars = number.toCharArray();
							for (int n = 0; n < chars.length; n++) {
								if (!Character.isDigit(chars[n])) {
									good = false;
								}
							}
							if (good) {
								int typeNumber = Integer.valueOf(number);
								if (start > 0) {
									start--;
								}
								end++;
								if (end > payrollItems[p].length()) {
									end = payrollItems[p].length() - 1;
								}
								payTypes[typeNumber - 1] = payrollItems[p]
										.substring(0, start)
										+ payrollItems[p].substring(end,
												payrollItems[p].length());
							}
						}// end>start
					} // start>-1

				}// item not null
			}// loop payrollItems
			String payTypesXml = "";
			for (int p = 0; p < payTypes.length; p++) {
				if (payTypes[p] != null && payTypes[p].length() > 0) {
					payTypesXml += "<PayType>" + payTypes[p] + "</PayType>";
				}

			}
			prEmployees.setPayTypes(payTypesXml);
			prEmployees.setEmployees(employeeList);

			FileWriter employeesXMLFile = null;
			try {
				employeesXMLFile = new FileWriter(userDir + "/TcEmployees.xmx");
				employeesXMLFile.write(prEmployees.toXml());
				employeesXMLFile.close();
				// write to a temporary file first, then move it over the
				// final file

				File source = new File(userDir + "/TcEmployees.xmx");
				File target = new File(userDir + "/TcEmployees.xml");
				Files.move(source.toPath(), target.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				addToText("Employees Exported");
			} catch (IOException e) {
				handleException(e);
			}

		} catch (Exception je) {
			handleException(je);
		}

	}


	public XmlARCustomers getCustomersDirect(String xmlIn) {
		return getCustomersDirect(xmlIn, false);
	}


	public XmlARCustomers getCustomersDirect(String xmlIn, boolean isAutoRun) {
		XmlARCustomers arCustomers = null;
		boolean success = true;
		String xml = xmlIn;
		if (xml.length() == 0) {
			handleResult("No customers exported from QuickBooks.");
		}
		try {
			Utility.writeXml("QBCustomersExport.xml", xml);

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (getElement("error", xml).compareToIgnoreCase("Error") == 0) {
			int pos = xml.indexOf("<error>");
			if (pos > -1) {
				xml = xml.substring(0, pos);
			}
			handleResult(xml);
			// send error message to accu, do not report success

			success = false;
			return null;
		}
		boolean isCanadian = getCountryCode().compareToIgnoreCase("CA") == 0;
		try {
			arCustomers = new XmlARCustomers(xml);
			ArrayList customerList = arCustomers.getCustomers();
			ArrayList customerXmlList = getElementList("CustomerRet", xml);
			int len = customerXmlList.size();

			for (int i = 0; i < len; i++) {
				String customerXml = (String) customerXmlList.get(i);

				if (customerXml.length() > 0) {
					XmlCustomer customerType = new XmlCustomer();

					if (customerXml.length() > 0) {
						boolean active = Utility.getBooleanElement("IsActive",
								customerXml);
						// cash sales customers passed back to Accu are not
						// imported

						boolean isCashSalesCustomer = getElement("FullName",
								customerXml).compareToIgnoreCase("CashSales") == 0;
						if (!isCashSalesCustomer) {
							customerType.setActive(active);
							String name = getElement("FullName", customerXml);
							String companyName = getElement("CompanyName",
									customerXml);
							String accountingRef = getElement("ListID",
									customerXml);
							customerType.setAccountingRef(accountingRef);
							customerType.setCustomerId(name);
							
							if (companyName.length() >0)
								customerType.setCustomerName(companyName);
							String first = getElement("FirstName", customerXml);
							customerType.setCustomerFirstName(first);
							String middle = getElement("MiddleName", customerXml);
							customerType.setCustomerMiddleName(middle);
							String last = getElement("LastName", customerXml);
							customerType.setCustomerLastName(last);
							String fullName = first;
							if (middle != null && middle.length() > 0)
								fullName += " " + middle;
							fullName += " " + last;

							customerType.setCustomerContact(getElement(
									"Contact", customerXml));
							customerType.setCustomerCompanyName(companyName);
							customerType.setCustomerPhone(getElement("Phone",
									customerXml));
							customerType.setCustomerFax(getElement("Fax",
									customerXml));
							customerType.setCustomerEmail(getElement("Email",
									customerXml));

							String balanceText = getElement("Balance",
									customerXml);
							try {
								double balance = Double
										.parseDouble(balanceText);
								customerType.setCustomerBalance(balance);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							String billAddress = getElement("BillAddress",
									customerXml);

							// handle employee with an address of their name and
							// company name
							String billTo1 = getElement("Addr1", billAddress);
							String billTo2 = getElement("Addr2", billAddress);
							String billTo3 = getElement("Addr3", billAddress);
							String billTo4 = getElement("Addr4", billAddress);
							String billTo5 = getElement("Addr5", billAddress);
							int count = 0;
							if (billTo1.compareToIgnoreCase(companyName) == 0
									|| (first.length() > 0 || last.length() > 0)
									&& billTo1.contains(first)
									&& billTo1.contains(last))

							{
								count = 1;
								if (billTo2
										.compareToIgnoreCase(companyName) == 0
										|| (first.length() > 0 || last.length() > 0)
										&& billTo2.contains(first)
										&& billTo2.contains(last))

								{
									count = 2;
								}
							}
							if (count == 0) {
								customerType.setCustomerAddress1(billTo1);
								customerType.setCustomerAddress2(billTo2);
							}
							if (count == 1) {
								customerType.setCustomerAddress1(billTo2);
								customerType.setCustomerAddress2(billTo3);
							}
							if (count == 2) {
								customerType.setCustomerAddress1(billTo3);
								customerType.setCustomerAddress2(billTo4);
							}

							customerType.setCustomerCity(getElement("City",
									billAddress));
							if (isCanadian)
								customerType.setCustomerState(getElement(
										"Province", billAddress));
							else
								customerType.setCustomerState(getElement(
										"State", billAddress));
							customerType.setCustomerZip(getElement(
									"PostalCode", billAddress));
							customerType.setCustomerCountry(getElement(
									"Country", billAddress));
							customerType
									.setCustomerCreditLimit(getBigDecimalElement(
											"CreditLimit", customerXml)
											.doubleValue());

							String taxRef = getElement("SalesTaxCodeRef",
									customerXml);
							if (taxRef != null && !taxRef.isEmpty()) {
								taxRef = translateSpecial(taxRef);
								taxRef = taxRef.toUpperCase();
								taxRef = insertSpecial(taxRef);
							}
						
							boolean taxable = taxRef.indexOf("NON") < 0;

							if (getCountryCode().contains("7") && taxRef != null) {
								String taxCode = getElement("FULLNAME",
										taxRef);
								customerType.setCustomerTaxCode(taxCode);
							}
							if (isUS()) {
								String itemSalesTaxRef = insertSpecial(translateSpecial(getElement(
										"ItemSalesTaxRef", customerXml)
										).toUpperCase());
								String itemSalesTaxCode = getElement(
										"FULLNAME", itemSalesTaxRef);
								customerType.setCustomerTaxCode(itemSalesTaxCode);
							}

							customerType.setTaxable(taxable);

							if (isCanadian) {
								String isUsingText = getElement(
										"IsUsingCustomerTaxCode", customerXml);
								if (isUsingText.compareToIgnoreCase("true") == 0) {
									String taxCodeRef = getElement(
											"TaxCodeRef", customerXml);
									if (taxCodeRef != null) {
										String taxCode = getElement(
												"FullName", taxCodeRef);
										customerType
												.setCustomerTaxCode(taxCode);
									}

								}
							}

							String customerTypeRef = getElement(
									"CustomerTypeRef", customerXml);
							String customerTypeName = getElement("FullName",
									customerTypeRef);
							customerType.setCustomerType(customerTypeName);

							String customerTermsRef = getElement("TermsRef",
									customerXml);
							String customerTermsName = getElement("FullName",
									customerTermsRef);
							customerType
									.setCustomerTermsDescription(customerTermsName);
							customerType.setCustomerTerms(customerTermsName);

							// handle price levels
							String priceLevelRef = getElement("PriceLevelRef",
									customerXml);
							String priceLevelName = getElement("FullName",
									priceLevelRef);
							int priceLevel = 1;
							if (priceLevelName == null
									|| priceLevelName.isEmpty()) {

								priceLevel = 0; // no Pricelevel set
							} else {
								// we have to parse the string for the price
								// level to save
								if (priceLevelName.indexOf("(2)") >= 0) {
									priceLevel = 2;
								}
								if (priceLevelName.indexOf("(3)") >= 0) {
									priceLevel = 3;
								}
								if (priceLevelName.indexOf("(4)") >= 0) {
									priceLevel = 4;
								}
								if (priceLevelName.indexOf("(5)") >= 0) {
									priceLevel = 5;
								}

							}
							customerType.setCustomerPriceLevel(priceLevel);

							String discountItem = "";
							int start = customerXml.indexOf("<DataExtRet>");
							String dataXml = "";
							if (start > 0)
								dataXml = customerXml.substring(start);
							boolean extDone = dataXml.length() == 0;
							while (!extDone) {
								String dataExt = getElement("DataExtRet",
										dataXml);
								int dataExtLength = dataExt.length();
								if (dataExtLength > 1) {
									int dataExtSize = dataExtLength
											+ "<DataExtRet></DataExtRet>"
													.length();
									extDone = dataExt.length() == 0;
									String dataExtName = getElement(
											"DataExtName", dataExt).trim();

									if (dataExtName
											.compareToIgnoreCase("DISCOUNT") == 0) {
										discountItem = getElement(
												"DataExtValue", dataExt).trim();
									}
									dataXml = dataXml.substring(dataExtSize);
								} else {
									extDone = true;
								}

							}
							if (discountItem.length() > 0)
								customerType.setCustomerDiscountItem(discountItem);

							customerList.add(customerType);

						}// not cash sales ("FULLNAME")
					}
					customerXml = getElement("CustomerRet", customerXml);
				}

			}
			if (!isAutoRun) {
				addToText("setting customers \n");
			}
			arCustomers.setCustomers(customerList);

		} catch (Exception je) {
			success = false;
			handleException(je);
			arCustomers = null;
		}

		return arCustomers;

	}


	String getRequestID() {
		int randNum = Math.abs(new Random().nextInt() + 13);
		return "requestID_" + randNum;
	}


	public void writeHeader(FileWriter qbFile) throws IOException {
		String country = getCountryCode();
		if (country == null || country.compareTo("US") == 0) {
			country = "";
		}

		qbFile.write("<?xml version=\"1.0\"?>\r\n");
		if (country.compareToIgnoreCase("UK7") == 0
				|| (country.compareToIgnoreCase("CA7") == 0))
			qbFile.write("<?qbxml version=\"6.0\"?>\r\n");
		else
			qbFile.write("<?qbxml version=\"" + country
					+ "3.0\"?>\r\n" );
		qbFile.write("<QBXML>\r\n");
		qbFile
				.write(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");

	}


    public void writeHeader6(FileWriter qbFile) throws IOException {
        String country = getCountryCode();
        if (country == null || country.compareTo("US") == 0) {
            country = "";
        }
        qbFile.write("<?xml version=\"1.0\"?>\r\n");
        if (country.compareToIgnoreCase("UK7") == 0 || country.compareToIgnoreCase("CA7") == 0) {
            qbFile.write("<?qbxml version=\"6.0\"?>\r\n");
        } else {
            qbFile.write("<?qbxml version=\"" + country + "6.0\"?>\r\n");
        }
        qbFile.write("<QBXML>\r\n");
        qbFile.write(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");

    }


    public void writeHeader10(FileWriter qbFile) throws IOException {
        String country = getCountryCode();
        if (country == null || country.compareTo("US") == 0) {
            country = "";
        }
        qbFile.write("<?xml version=\"1.0\"?>\r\n");
        if (country.compareToIgnoreCase("UK7") == 0 || country.compareToIgnoreCase("CA7") == 0) {
            qbFile.write("<?qbxml version=\"10.0\"?>\r\n");
        } else {
            qbFile.write("<?qbxml version=\"" + country + "10.0\"?>\r\n");
        }
        qbFile.write("<QBXML>\r\n");
        qbFile.write(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");

    }


    public void writeHeaderForVersion(FileWriter qbFile, String sdkVersion) throws IOException {
        String country = getCountryCode();
        if (country == null || country.compareTo("US") == 0) {
            country = "";
        }
        qbFile.write("<?xml version=\"1.0\"?>\r\n");
        if (country.compareToIgnoreCase("UK7") == 0 || country.compareToIgnoreCase("CA7") == 0) {
            qbFile.write("<?qbxml version=\"" + sdkVersion + "\"?>\r\n");
        } else {
            qbFile.write("<?qbxml version=\"" + country + sdkVersion + "\"?>\r\n");
        }

        qbFile.write("<QBXML>\r\n");
        qbFile.write(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");

    }


    public void writeFooter(FileWriter qbFile) throws IOException {
        qbFile.write(" </QBXMLMsgsRq>\r\n");
        qbFile.write("</QBXML>\r\n");
    }


    public boolean addGlDepartment(String className) {
        String command = "<ACTION>IMPORT_CLASS</ACTION><CLASSNAME>" + className + "</CLASSNAME>";
        command += addCountry();
        String xml = commandReply(command);
        boolean success = xml.contains("statusCode=\"0\"");

        if (success) {
            String listId = getElement("ListID", xml);
            glDepartments.put(className, listId);
        } else {
            addToText("Failed to add class name - '" + className + "' to QuickBooks.");
        }
        return success;

    }


    public Hashtable getGlDepartments() {

        Hashtable result = new Hashtable();
        String command = "<ACTION>EXPORT_CLASSES</ACTION>";
        command += addCountry();
        String xml = commandReply(command);
        boolean done = false;
        while (!done) {
            String thisGlDepartment = getElement("ClassRet", xml);
            String department = translateSpecial(getElement("FullName", thisGlDepartment));
            String listId = getElement("ListID", thisGlDepartment);
            result.put(department, listId);
            int pos = xml.indexOf("</ClassRet>");
            done = pos < 0;
            if (pos > 0) {
                pos += 11;
                xml = xml.substring(pos);
            }
        }
        return result;
    }


    public String getPoReference(String poNumber) {
        String result = poNumber;
        String command = "<ACTION>EXPORT_PO</ACTION><NAME>" + poNumber + "</NAME>";
        command += addCountry();
        String xml = commandReply(command);
        String poReference = getElement("TxnID", xml);
        if (poReference != null && poReference.length() > 0) {
            result = poReference;
        }
        return result;
    }


    public String[] getPoLineReference(String poNumber, String code, double quantity) {
        String[] result = new String[3];
        result[0] = poNumber;
        String command = "<ACTION>EXPORT_PO</ACTION><NAME>" + poNumber + "</NAME>";
        command += addCountry();
        String xml = commandReply(command);
        String poReference = getElement("TxnID", xml);
        if (poReference != null && poReference.length() > 0) {
            result[0] = poReference;
        }
        result[1] = "";
        String closed = getElement("IsManuallyClosed", xml);
        if (closed.compareToIgnoreCase("true") == 0) {
            return result;
        }

        ArrayList lines = getElementList("PurchaseOrderLineRet", xml);
        int len = lines.size();
        for (int i = 0; i < len; i++) {
            if (result[1].length() == 0) {
                String thisLine = (String) lines.get(i);
                String itemRef = getElement("ItemRef", thisLine);
                String itemName = translateSpecial(getElement("FullName", itemRef));
                String id = getElement("TxnLineID", thisLine);
                if (itemName.compareToIgnoreCase(code) == 0) {
                    result[1] = id;
                    result[2] = "" + i;
                    return result;
                }
            }
        }
        return result;
    }


    public boolean pretestDefaults(String cashAccount, String defaultAr) {

        boolean result = true;
        // Remember accounts already found in QuickBooks so they are queried only once
        if (cashAccount != null && cashAccount.length() > 0) {
            int foundGL = pretestGL.indexOf("[" + cashAccount + "]");
            if (foundGL < 0) {
                String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(cashAccount) + "</NAME>";
                command += addCountry();
                String glQuery = commandReply(command);
                String glName = getElement("Name", glQuery);
                if (glName != null && glName.length() != 0) {
                    pretestGL += "[" + cashAccount + "]" + " ";
                }
            }

        }

        return result;
    }


    String getTaxItemXml(String code) {
        if (code == null || code.length() == 0) {
            return "";
        }
        String command = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(code) + "</NAME>";
        command += addCountry();
        String itemQuery = "";
        int trys = 5;
        boolean done = false;
        // Retry while the connection to QuickBooks fails
        while (trys > 0 && !done) {
            itemQuery = commandReply(command);
            done = itemQuery.indexOf("Could not connect to Quickbooks.") < 0;
            trys--;
        }
        return itemQuery;
    }


    public void addNewItems(XmlInvoice head, FileWriter salesQb) throws IOException {

        DecimalFormat decimal = new DecimalFormat("####0.00##;-####0.00##");

        List lineItemList = head.getLineItems();

        int itemsLen = lineItemList.size();
        for (int i = 0; i < itemsLen; i++) {
            XmlLineItem lineItem = (XmlLineItem) lineItemList.get(i);
            String thisItemId = translateSpecial(lineItem.getItem());
            String accountingRef = lineItem.getItemAccountingRef();
            if (accountingRef.isEmpty()) {

                List<String> itemList = new ArrayList<String>(Arrays.asList(thisItemId.split(":")));
                boolean hasMaster = false;
                String masterItem = "";
                String itemId = "";
                String[] thisMasterSub;
                ArrayList workingList = new ArrayList();
                if (itemList.size() > 1) {
                    hasMaster = true;
                    thisMasterSub = new String[2];
                    String prevMaster = "";

                    // One master/sub pair per level of a nested item name
                    int numItems = itemList.size();
                    for (int x = 0; x < numItems - 1; x++) {
                        if (x == 0) {
                            thisMasterSub[0] = itemList.get(x);
                        } else {
                            thisMasterSub[0] = prevMaster;
                        }

                        thisMasterSub[1] = itemList.get(x + 1);

                        workingList.add(thisMasterSub);
                        prevMaster = thisMasterSub[0] + ":" + thisMasterSub[1];
                        thisMasterSub = new String[2];
                    }

                } else {
                    thisMasterSub = new String[2];
                    thisMasterSub[0] = "";
                    thisMasterSub[1] = itemList.get(0);
                    workingList.add(thisMasterSub);
                }

                for (int x = 0; x < workingList.size(); x++) {
                    String itemSearchCode = "";
                    thisMasterSub = (String[]) workingList.get(x);
                    if (hasMaster) {
                        masterItem = thisMasterSub[0];
                        itemId = thisMasterSub[1];
                        itemSearchCode = masterItem + ":" + itemId;
                    } else {
                        itemId = thisMasterSub[1];
                        itemSearchCode = itemId;
                    }
                    boolean isStock = lineItem.isStock();

                    String existingAccountingRef = (String) itemsAccountingRefTable.get(itemSearchCode);
                    if (itemId != null && itemId.length() > 0 && existingAccountingRef == null) {
                        itemsAccountingRefTable.put(itemSearchCode, "");
                        setStatus("item " + itemSearchCode + " not found - adding to QB");

                        String command = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(itemSearchCode) + "</NAME>";
                        command += addCountry();
                        String itemQuery = "";
                        int trys = 5;
                        boolean done = false;
                        while (trys > 0 && !done) {
                            itemQuery = commandReply(command);
                            done = itemQuery.indexOf("Could not connect to Quickbooks.") < 0;
                            trys--;
                        }
                        String itemName = getElement("Name", itemQuery);
                        String income = lineItem.getSalesAccount();
                        if (income != null) {
                            income = income.trim();
                        }
                        if (income == null || income.length() == 0) {
                            income = "Sales";
                        }
                        addSalesAccount(salesQb, income);

                        if (!itemName.isEmpty()) {
                            accountingRef = getElement("ListID", itemQuery);
                            itemsAccountingRefTable.put(itemSearchCode, accountingRef);
                            continue;
                        }
                        if (itemName == null || itemName.length() == 0) {
                            setStatus("working on new item " + itemId);
                            String taxType = lineItem.getTaxType();
                            String vatCode = lineItem.getVatCode();

                            if (!isUS() && vatCode != null && vatCode.length() > 0) {
                                taxType = vatCode;

                            }
                            if (isStock) {

                                salesQb.write("    <ItemInventoryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                salesQb.write("        <ItemInventoryAdd>\r\n");
                            } else {
                                salesQb.write("    <ItemNonInventoryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                salesQb.write("        <ItemNonInventoryAdd>\r\n");
                            }
                            salesQb.write("           <Name>" + insertSpecial(itemId) + "</Name>\r\n");
                            if (hasMaster) {
                                salesQb.write("           <ParentRef>\r\n");
                                salesQb.write("              <FullName>" + insertSpecial(masterItem) + "</FullName>\r\n");
                                salesQb.write("           </ParentRef>\r\n");
                            }
                            salesQb.write("           <SalesTaxCodeRef>\r\n");
                            if (taxType.compareToIgnoreCase("TAXABLE") == 0) {
                                salesQb.write("               <FullName>TAX</FullName>\r\n");
                            }
                            if (taxType.compareToIgnoreCase("NONTAXABLE") == 0) {
                                salesQb.write("               <FullName>NON</FullName>\r\n");
                            }
                            if (taxType.compareToIgnoreCase("TAXABLE") != 0
                                    && taxType.compareToIgnoreCase("NONTAXABLE") != 0) {
                                salesQb.write("               <FullName>" + taxType + "</FullName>\r\n");
                            }
                            salesQb.write("           </SalesTaxCodeRef>\r\n");

                            if (isStock) {
                                if (newItemCOGSAccount == null || newItemCOGSAccount.length() == 0) {
                                    newItemCOGSAccount = "Cost of Goods Sold";
                                }
                                if (newItemAssetAccount == null || newItemAssetAccount.length() == 0) {
                                    if (isUS()) {
                                        newItemAssetAccount = "Inventory Asset";
                                    } else {
                                        newItemAssetAccount = "Inventory Part";
                                    }
                                }

                                salesQb.write("           <SalesDesc>"
                                        + insertSpecial(translateSpecial(lineItem.getDescription()))
                                        + "</SalesDesc>\r\n");
                                salesQb.write("           <SalesPrice>" + decimal.format(lineItem.getPrice())
                                        + "</SalesPrice>\r\n");
                                salesQb.write("           <IncomeAccountRef>\r\n");
                                salesQb.write(
                                        "               <FullName>" + insertSpecial(income) + "</FullName>\r\n");
                                salesQb.write("           </IncomeAccountRef>\r\n");
                                salesQb.write("           <COGSAccountRef>\r\n");
                                salesQb.write("               <FullName>" + insertSpecial(newItemCOGSAccount) + "</FullName>\r\n");
                                salesQb.write("           </COGSAccountRef>\r\n");
                                salesQb.write("           <AssetAccountRef>\r\n");
                                salesQb.write("               <FullName>" + insertSpecial(newItemAssetAccount) + "</FullName>\r\n");
                                salesQb.write("           </AssetAccountRef>\r\n");
                            } else {
                                salesQb.write("           <SalesOrPurchase>\r\n");
                                salesQb.write("               <Desc>"
                                        + insertSpecial(translateSpecial(lineItem.getDescription())) + "</Desc>\r\n");
                                salesQb.write(
                                        "               <Price>" + decimal.format(lineItem.getPrice()) + "</Price>\r\n");
                                salesQb.write("               <AccountRef>\r\n");
                                salesQb.write("                  <FullName>" + insertSpecial(income) + "</FullName>\r\n");
                                salesQb.write("               </AccountRef>\r\n");
                                salesQb.write("           </SalesOrPurchase>\r\n");
                            }

                            if (isStock) {
                                salesQb.write("        </ItemInventoryAdd>\r\n");
                                salesQb.write("    </ItemInventoryAddRq>\r\n");
                            } else {
                                salesQb.write("        </ItemNonInventoryAdd>\r\n");
                                salesQb.write("    </ItemNonInventoryAddRq>\r\n");
                            }

                            String choiceGroup = lineItem.getChoiceGroup();
                            if (choiceGroup == null) {
                                choiceGroup = " ";
                            } else {
                                choiceGroup = choiceGroup.trim();
                            }
                            String sku = lineItem.getSku().trim();
                            String itemType = translateSpecial(lineItem.getItemType().trim());
                            if (choiceGroup != null && choiceGroup.length() > 0) {
                                salesQb.write("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                salesQb.write("        <DataExtAdd>\r\n");
                                salesQb.write("           <OwnerID>0</OwnerID>\r\n");
                                salesQb.write("           <DataExtName>CHOICES</DataExtName>\r\n");
                                salesQb.write("           <ListDataExtType>Item</ListDataExtType>\r\n");
                                salesQb.write("           <ListObjRef>\r\n");
                                if (!hasMaster) {
                                    salesQb.write("             <FullName>" + insertSpecial(itemId) + "</FullName>\r\n");
                                } else if (x == workingList.size() - 1) {
                                    salesQb.write("             <FullName>" + insertSpecial(masterItem) + ":" + insertSpecial(itemId) + "</FullName>\r\n");
                                } else {
                                    salesQb.write("             <FullName>" + insertSpecial(masterItem) + "</FullName>\r\n");
                                }
                                salesQb.write("           </ListObjRef>\r\n");
                                salesQb.write("           <DataExtValue>" + insertSpecial(choiceGroup) + "</DataExtValue>\r\n");
                                salesQb.write("        </DataExtAdd>\r\n");
                                salesQb.write("    </DataExtAddRq>\r\n");
                            }
                            if (sku != null && sku.length() > 0) {
                                salesQb.write("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                salesQb.write("        <DataExtAdd>\r\n");
                                salesQb.write("           <OwnerID>0</OwnerID>\r\n");
                                salesQb.write("           <DataExtName>SKU</DataExtName>\r\n");
                                salesQb.write("           <ListDataExtType>Item</ListDataExtType>\r\n");
                                salesQb.write("           <ListObjRef>\r\n");
                                if (!hasMaster) {
                                    salesQb.write("             <FullName>" + insertSpecial(itemId) + "</FullName>\r\n");
                                } else {
                                    salesQb.write("             <FullName>" + insertSpecial(masterItem) + ":" + insertSpecial(itemId) + "</FullName>\r\n");
                                }
                                salesQb.write("           </ListObjRef>\r\n");
                                salesQb.write("           <DataExtValue>" + insertSpecial(sku) + "</DataExtValue>\r\n");
                                salesQb.write("        </DataExtAdd>\r\n");
                                salesQb.write("    </DataExtAddRq>\r\n");
                            }
                            if (itemType != null && itemType.length() > 0) {
                                salesQb.write("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                salesQb.write("        <DataExtAdd>\r\n");
                                salesQb.write("           <OwnerID>0</OwnerID>\r\n");
                                salesQb.write("           <DataExtName>TYPE</DataExtName>\r\n");
                                salesQb.write("           <ListDataExtType>Item</ListDataExtType>\r\n");
                                salesQb.write("           <ListObjRef>\r\n");
                                if (!hasMaster) {
                                    salesQb.write("             <FullName>" + insertSpecial(itemId) + "</FullName>\r\n");
                                } else {
                                    salesQb.write("             <FullName>" + insertSpecial(masterItem) + ":" + insertSpecial(itemId) + "</FullName>\r\n");
                                }
                                salesQb.write("           </ListObjRef>\r\n");
                                salesQb.write("           <DataExtValue>" + insertSpecial(itemType) + "</DataExtValue>\r\n");
                                salesQb.write("        </DataExtAdd>\r\n");
                                salesQb.write("    </DataExtAddRq>\r\n");
                            }

                        }
                    }
                }
            }
        }
    }


    public void addCashBackItem(FileWriter salesQb) throws IOException {
        DecimalFormat decimal = new DecimalFormat("####0.00##;-####0.00##");
        String command = "<ACTION>EXPORT_ITEM</ACTION><NAME>CASHBACK</NAME>";
        command += addCountry();
        String itemQuery = "";
        String glQuery = "";
        int trys = 5;
        boolean done = false;
        while (trys > 0 && !done) {
            itemQuery = commandReply(command);
            System.out.println("try " + trys + " " + glQuery);
            done = (getElement("QBXML", itemQuery)).length() > 0;
            trys--;
        }
        String itemName = getElement("Name", itemQuery);
        if (itemName == null || itemName.length() == 0) {
            setStatus("working on new item CASHBACK");
            salesQb.write("    <ItemOtherChargeAddRq requestID=\"" + getRequestID() + "\">\r\n");
            salesQb.write("        <ItemOtherChargeAdd>\r\n");
            salesQb.write("           <Name>" + insertSpecial("CASHBACK") + "</Name>\r\n");
            salesQb.write("           <SalesTaxCodeRef>\r\n");
            salesQb.write("               <FullName>NON</FullName>\r\n");
            salesQb.write("           </SalesTaxCodeRef>\r\n");
            salesQb.write("           <SalesOrPurchase>\r\n");
            salesQb.write("               <Desc>Cash Back</Desc>\r\n");
            salesQb.write("               <Price>" + decimal.format(0.00D) + "</Price>\r\n");
            salesQb.write("               <AccountRef>\r\n");
            salesQb.write("                  <FullName>Cash Payout</FullName>\r\n");
            salesQb.write("               </AccountRef>\r\n");
            salesQb.write("           </SalesOrPurchase>\r\n");
            salesQb.write("        </ItemOtherChargeAdd>\r\n");
            salesQb.write("    </ItemOtherChargeAddRq>\r\n");
        }
    }


    public void addGratuityItem(FileWriter salesQb) throws IOException {
        DecimalFormat decimal = new DecimalFormat("####0.00##;-####0.00##");
        String command = "<ACTION>EXPORT_ITEM</ACTION><NAME>AccuPOS Gratuity</NAME>";
        command += addCountry();
        String itemQuery = "";
        String glQuery = "";
        int trys = 5;
        boolean done = false;
        while (trys > 0 && !done) {
            itemQuery = commandReply(command);
            System.out.println("try " + trys + " " + glQuery);
            done = (getElement("QBXML", itemQuery)).length() > 0;
            trys--;
        }
        String itemName = getElement("Name", itemQuery);
        if (itemName == null || itemName.length() == 0) {
            setStatus("working on new item AccuPOS Gratuity");
            salesQb.write("    <ItemOtherChargeAddRq requestID=\"" + getRequestID() + "\">\r\n");
            salesQb.write("        <ItemOtherChargeAdd>\r\n");
            salesQb.write("           <Name>" + insertSpecial("AccuPOS Gratuity") + "</Name>\r\n");
            salesQb.write("           <SalesTaxCodeRef>\r\n");
            salesQb.write("               <FullName>NON</FullName>\r\n");
            salesQb.write("           </SalesTaxCodeRef>\r\n");
            salesQb.write("           <SalesOrPurchase>\r\n");
            salesQb.write("               <Desc>Customer Account Gratuity</Desc>\r\n");
            salesQb.write("               <Price>" + decimal.format(0.00D) + "</Price>\r\n");
            salesQb.write("               <AccountRef>\r\n");
            salesQb.write("                  <FullName>AccuPOS Tips Payable</FullName>\r\n");
            salesQb.write("               </AccountRef>\r\n");
            salesQb.write("           </SalesOrPurchase>\r\n");
            salesQb.write("        </ItemOtherChargeAdd>\r\n");
            salesQb.write("    </ItemOtherChargeAddRq>\r\n");
        }
    }


    public boolean preTest(XmlInvoice head) {
        boolean result = true;
        XmlCustomer customer = head.getCustomer();
        if(customer != null) {
            String customerId = parseFromLastColon(customer.getCustomerId());
            if(customerId != null && customerId.length() > 0) {
                int found = pretestCustomers.indexOf("[" + customerId + "]");
                if(found < 0) {
                    String command = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>" + insertSpecial(customerId) + "</NAME>";
                    command += addCountry();
                    String customerQuery = "";
                    int trys = 5;
                    boolean done = false;
                    while(trys > 0 && !done) {
                        customerQuery = commandReply(command);
                        done = (customerQuery.indexOf("Could not connect to Quickbooks.") < 0);
                        trys--;
                    }
                    String customerName = getElement("Name", customerQuery);
                    if(customerName != null && customerName.length() != 0) {
                        pretestCustomers += "[" + customerName + "] ";
                    }
                }
            }
        }
        ArrayList lineItemList = head.getLineItems();
        int itemsLen = lineItemList.size();
        for(int i = 0; i < itemsLen; i++) {
            XmlLineItem lineItem = (XmlLineItem) lineItemList.get(i);
            String itemId = lineItem.getItem();
            if(itemId != null && itemId.length() > 0) {
                int found = pretestItems.indexOf("[" + itemId + "]");
                if(found < 0) {
                    String command = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(itemId) + "</NAME>";
                    command += addCountry();
                    boolean done = false;
                    String itemQuery = "";
                    int trys = 5;
                    while(trys > 0 && !done) {
                        itemQuery = commandReply(command);
                        done = (itemQuery.indexOf("Could not connect to Quickbooks.") < 0);
                        trys--;
                    }
                    String itemName = getElement("Name", itemQuery);
                    if(itemName != null && itemName.length() != 0) {
                        pretestItems += "[" + itemId + "] ";
                    } else {
                        result = false;
                        testResults += " Item " + itemId + " not found for invoice " + head.getInvoiceNumber() + "\r\n";
                    }
                    String glId = lineItem.getSalesAccount();
                    if(glId != null && glId.length() > 0) {
                        int foundGL = pretestGL.indexOf("[" + glId + "]");
                        if(foundGL < 0) {
                            command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(glId) + "</NAME>";
                            command += addCountry();
                            done = false;
                            String glQuery = "";
                            trys = 5;
                            while(trys > 0 && !done) {
                                glQuery = commandReply(command);
                                done = (glQuery.indexOf("Could not connect to Quickbooks.") < 0);
                                trys--;
                            }
                            String glName = getElement("Name", glQuery);
                            if(glName != null && glName.length() != 0) {
                                pretestGL += "[" + glId + "] ";
                            } else {
                                result = false;
                                testResults += " GL Account " + glId + " not found for invoice " + head.getInvoiceNumber() + "\r\n";
                            }
                        }
                    }
                }
            }
        }
        XmlTendering tendering = head.getTendering();
        ArrayList tenderList = tendering.getTenders();
        int tenderLen = tenderList.size();
        for(int i = 0; i < tenderLen; i++) {
            XmlTender tender = (XmlTender) tenderList.get(i);
            String glId = tender.getGlAccountNumber();
            if(glId != null && glId.length() > 0) {
                int foundGL = pretestGL.indexOf("[" + glId + "]");
                if(foundGL < 0) {
                    String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(glId) + "</NAME>";
                    command += addCountry();
                    String glQuery = "";
                    int trys = 5;
                    boolean done = false;
                    while(trys > 0 && !done) {
                        glQuery = commandReply(command);
                        done = (glQuery.indexOf("Could not connect to Quickbooks.") < 0);
                        trys--;
                    }
                    String glName = getElement("Name", glQuery);
                    if(glName != null && glName.length() != 0) {
                        pretestGL += "[" + glId + "] ";
                    } else {
                        result = false;
                        testResults += " Tendering GL Account " + glId + " not found for invoice " + head.getInvoiceNumber() +
                                       " tender code " + tender.getTenderCode() + "\r\n";
                    }
                }
            }
        }
        List taxesList = head.getTaxes();
        int taxLen = taxesList.size();
        for(int i = 0; i < taxLen; i++) {
            XmlTax tax = (XmlTax) taxesList.get(i);
            String taxCode = tax.getTaxingAuthorityCode();
            String glId = tax.getGlAccountNumber();
            if(glId != null && glId.length() > 0) {
                int foundGL = pretestGL.indexOf("[" + glId + "]");
                if(foundGL < 0) {
                    String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(glId) + "</NAME>";
                    command += addCountry();
                    String glQuery = "";
                    int trys = 5;
                    boolean done = false;
                    while(trys > 0 && !done) {
                        glQuery = commandReply(command);
                        done = (glQuery.indexOf("Could not connect to Quickbooks.") < 0);
                        trys--;
                    }
                    String glName = getElement("Name", glQuery);
                    if(glName != null && glName.length() != 0) {
                        pretestGL += "[" + glId + "] ";
                    } else {
                        result = false;
                        testResults += " Tax Authority GL Account " + glId + " not found for invoice " + head.getInvoiceNumber() +
                                       " tax authority " + taxCode + "\r\n";
                    }
                }
            }
            if(taxCode != null && taxCode.length() > 0) {
                int found = pretestItems.indexOf("[" + taxCode + "]");
                if(found < 0) {
                    String command = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(taxCode) + "</NAME>";
                    command += addCountry();
                    String itemQuery = "";
                    int trys = 5;
                    boolean done = false;
                    while(trys > 0 && !done) {
                        itemQuery = commandReply(command);
                        done = (itemQuery.indexOf("Could not connect to Quickbooks.") < 0);
                        trys--;
                    }
                    String itemName = getElement("Name", itemQuery);
                    if(itemName != null && itemName.length() != 0) {
                        pretestItems += "[" + taxCode + "] ";
                    } else {
                        result = false;
                        testResults += " Tax Authority " + taxCode + " not found for invoice " + head.getInvoiceNumber() + "\r\n";
                    }
                }
            }
        }
        return result;
    }

    public void addTaxItem(FileWriter salesQb, String taxCode) {
        try {
            if(taxAuthoritiesAdded.contains("[" + taxCode + "]")) {
                return;
            }
            String command = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(taxCode) + "</NAME>";
            command += addCountry();
            int trys = 5;
            String itemQuery = "";
            boolean done = false;
            while(trys > 0 && !done) {
                itemQuery = commandReply(command);
                System.out.println("try " + trys + " " + itemQuery);
                done = (getElement("QBXML", itemQuery).length() > 0);
                trys--;
            }
            String itemName = getElement("Name", itemQuery);
            if(itemName == null || itemName.length() == 0) {
                salesQb.write("    <ItemSalesTaxAddRq requestID=\"" + getRequestID() + "\">\r\n");
                salesQb.write("        <ItemSalesTaxAdd>\r\n");
                salesQb.write("           <Name>" + insertSpecial(taxCode) + "</Name>\r\n");
                salesQb.write("           <ItemDesc>POS Sales Tax</ItemDesc>\r\n");
                salesQb.write("           <TaxRate>0.0</TaxRate>\r\n");
                salesQb.write("        </ItemSalesTaxAdd>\r\n");
                salesQb.write("    </ItemSalesTaxAddRq>\r\n");
            }
            taxAuthoritiesAdded += "[" + taxCode + "]";
        } catch(Exception e) {
            handleException(e);
        }
    }


    public void addTaxItemsFromList(FileWriter salesQb, ArrayList taxCodes) {
        Hashtable duplicatedTable = new Hashtable();
        StringBuilder sb = new StringBuilder();
        sb.append("    <ItemSalesTaxAddRq requestID=\"" + getRequestID() + "\">\r\n");
        int count = 0;
        try {
            int len = taxCodes.size();
            for(int i = 0; i < len; i++) {
                String taxCode = (String) taxCodes.get(i);
                taxCode = taxCode.trim();
                if(!taxCode.isEmpty() && !taxCode.equals("NONTAXABLE") && !duplicatedTable.containsKey(taxCode)) {
                    duplicatedTable.put(taxCode, taxCode);
                } else {
                    continue;
                }
                String command = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(taxCode) + "</NAME>";
                command += addCountry();
                int trys = 5;
                String itemQuery = "";
                boolean done = false;
                while(trys > 0 && !done) {
                    itemQuery = commandReply(command);
                    System.out.println("try " + trys + " " + itemQuery);
                    done = (getElement("QBXML", itemQuery).length() > 0);
                    trys--;
                }
                String itemName = getElement("Name", itemQuery);
                if(itemName == null || itemName.length() == 0) {
                     sb.append((count > 0 ? "    </ItemSalesTaxAddRq>\r\n    <ItemSalesTaxAddRq requestID=\"" + getRequestID() + "\">\r\n" : "") + "        <ItemSalesTaxAdd>\r\n");
                     sb.append("           <Name>" + taxCode + "</Name>\r\n");
                     sb.append("           <ItemDesc>POS Sales Tax</ItemDesc>\r\n");
                     sb.append("           <TaxRate>0.0</TaxRate>\r\n");
                     sb.append("        </ItemSalesTaxAdd>\r\n");
                    count++;
                }
            }
            sb.append("    </ItemSalesTaxAddRq>\r\n");
            if(count > 0) {
                salesQb.write(sb.toString());
            }
        } catch(Exception e) {
            handleException(e);
        }
    }


    public void addSalesAccount(FileWriter salesQb, String account) {
        try {
            int foundGL = pretestGL.indexOf("[" + account + "]");
            if(foundGL < 0) {
                String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(account) + "</NAME>";
                command += addCountry();
                int trys = 5;
                String glQuery = "";
                boolean done = false;
                while(trys > 0 && !done) {
                    glQuery = commandReply(command);
                    done = (getElement("QBXML", glQuery).length() > 0);
                    trys--;
                }
                String glName = getElement("Name", glQuery);
                if(glName == null || glName.length() == 0) {
                    salesQb.write("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                    salesQb.write("        <AccountAdd>\r\n");
                    salesQb.write("           <Name>" + insertSpecial(account) + "</Name>\r\n");
                    salesQb.write("           <AccountType>Income</AccountType>\r\n");
                    salesQb.write("           <Desc>" + insertSpecial(account) + "</Desc>\r\n");
                    salesQb.write("        </AccountAdd>\r\n");
                    salesQb.write("    </AccountAddRq>\r\n");
                }
                pretestGL += "[" + account + "]";
            }
        } catch(Exception e) {
            handleException(e);
        }
    }


    public void addCOGSAccount(FileWriter salesQb, String account) {
        try {
            String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(account) + "</NAME>";
            command += addCountry();
            int trys = 5;
            String glQuery = "";
            boolean done = false;
            while(trys > 0 && !done) {
                glQuery = commandReply(command);
                System.out.println("try " + trys + " " + glQuery);
                done = (getElement("QBXML", glQuery).length() > 0);
                trys--;
            }
            String glName = getElement("Name", glQuery);
            if((glName == null || glName.length() == 0) && account.length() > 0) {
                salesQb.write("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                salesQb.write("        <AccountAdd>\r\n");
                salesQb.write("           <Name>" + insertSpecial(account) + "</Name>\r\n");
                salesQb.write("           <AccountType>CostOfGoodsSold</AccountType>\r\n");
                salesQb.write("           <Desc>" + insertSpecial(account) + "</Desc>\r\n");
                salesQb.write("        </AccountAdd>\r\n");
                salesQb.write("    </AccountAddRq>\r\n");
            }
        } catch(Exception e) {
            handleException(e);
        }
    }


    public void addAssetAccount(FileWriter salesQb, String account) {
        try {
            String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(account) + "</NAME>";
            command += addCountry();
            int trys = 5;
            String glQuery = "";
            boolean done = false;
            while(trys > 0 && !done) {
                glQuery = commandReply(command);
                System.out.println("try " + trys + " " + glQuery);
                done = (getElement("QBXML", glQuery).length() > 0);
                trys--;
            }
            String glName = getElement("Name", glQuery);
            if((glName == null || glName.length() == 0) && account.length() > 0) {
                salesQb.write("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                salesQb.write("        <AccountAdd>\r\n");
                salesQb.write("           <Name>" + insertSpecial(account) + "</Name>\r\n");
                salesQb.write("           <AccountType>OtherCurrentAsset</AccountType>\r\n");
                salesQb.write("           <Desc>" + insertSpecial(account) + "</Desc>\r\n");
                salesQb.write("        </AccountAdd>\r\n");
                salesQb.write("    </AccountAddRq>\r\n");
            }
        } catch(Exception e) {
            handleException(e);
        }
    }


    public void addTenderSummary(FileWriter salesQb) {
        try {
            String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(cashAccount) + "</NAME>";
            command += addCountry();
            boolean done = false;
            int trys = 5;
            String reply = "";
            while(trys > 0 && !done) {
                reply = commandReply(command);
                System.out.println("try " + trys + " " + reply);
                done = (getElement("QBXML", reply).length() > 0);
                trys--;
            }
            String glName = getElement("Name", reply);
            String type = getElement("AccountType", reply);
            if(glName != null && !glName.isEmpty() && !type.equals("OtherCurrentAsset")) {
                cashAccount = defaultTenderSummary;
                // look up the default clearing account instead
                command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + insertSpecial(cashAccount) + "</NAME>";
                command += addCountry();
                done = false;
                trys = 5;
                while(trys > 0 && !done) {
                    reply = commandReply(command);
                    System.out.println("try " + trys + " " + reply);
                    done = (getElement("QBXML", reply).length() > 0);
                    trys--;
                }
                glName = getElement("Name", reply);
            }
            if(glName == null || glName.length() == 0) {
                salesQb.write("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                salesQb.write("        <AccountAdd>\r\n");
                salesQb.write("           <Name>" + insertSpecial(cashAccount) + "</Name>\r\n");
                salesQb.write("           <AccountType>OtherCurrentAsset</AccountType>\r\n");
                salesQb.write("           <Desc>POS Tender Clearing Account</Desc>\r\n");
                salesQb.write("        </AccountAdd>\r\n");
                salesQb.write("    </AccountAddRq>\r\n");
            }
        } catch(Exception e) {
            handleException(e);
        }
    }


    public void addTipsLiabilityAccount(FileWriter salesQb) {
        try {
            String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>AccuPOS Tips Payable</NAME>";
            command += addCountry();
            int trys = 5;
            String glQuery = "";
            boolean done = false;
            while(trys > 0 && !done) {
                glQuery = commandReply(command);
                System.out.println("try " + trys + " " + glQuery);
                done = (getElement("QBXML", glQuery).length() > 0);
                trys--;
            }
            String glName = getElement("Name", glQuery);
            if(glName == null || glName.length() == 0) {
                salesQb.write("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                salesQb.write("        <AccountAdd>\r\n");
                salesQb.write("           <Name>AccuPOS Tips Payable</Name>\r\n");
                salesQb.write("           <AccountType>OtherCurrentLiability</AccountType>\r\n");
                salesQb.write("           <Desc>Tillmark Gratuity</Desc>\r\n");
                salesQb.write("        </AccountAdd>\r\n");
                salesQb.write("    </AccountAddRq>\r\n");
            }
        } catch(Exception e) {
            handleException(e);
        }
    }


    public void addCashCustomer(FileWriter salesQb) {
        try {
            String command = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>CashSales</NAME>";
            command += addCountry();
            String customerQuery = "";
            int trys = 5;
            boolean done = false;
            while(trys > 0 && !done) {
                customerQuery = commandReply(command);
                System.out.println("try " + trys + " " + customerQuery);
                done = (getElement("QBXML", customerQuery).length() > 0);
                trys--;
            }
            String customerName = getElement("Name", customerQuery);
            if(customerName == null || customerName.length() == 0) {
                createNewCashCustomerLines(salesQb);
            }
        } catch(Exception e) {
            handleException(e);
        }
    }


    public Hashtable loadSalesTaxCodesTable() {
        Hashtable result = new Hashtable();
        if(!qbxmlVersion6) {  // Do only if Doing v6
            return result;
        }
        try {
            String command = "<ACTION>EXPORT_TAXCODES</ACTION>";
            command += addCountry();
            String taxCodesQuery;
            int trys = 5;
            taxCodesQuery = "";
            boolean done = false;
            while(trys > 0 && !done) {
                taxCodesQuery = commandReply(command);
                if (taxCodesQuery != null) {
                    done = (getElement("QBXML", taxCodesQuery).length() > 0);
                }
                trys--;
            }
            ArrayList salesTaxCodeList = getElementList("SalesTaxCodeRet", taxCodesQuery);
            int len = salesTaxCodeList.size();
            for(int i = 0; i < len; i++) {
                String salesTaxCodeXml = (String) salesTaxCodeList.get(i);
                if(salesTaxCodeXml.length() > 0) {
                    String code = getElement("Name", salesTaxCodeXml);
                    String itemXml = getElement("ItemSalesTaxRef", salesTaxCodeXml);
                    String itemName = getElement("FullName", itemXml);
                    String thisItemXml = getTaxItemXml(itemName);
                    String taxItemXml = getElement("ItemSalesTaxGroupRet", thisItemXml);
                    ArrayList taxItemsList = new ArrayList();
                    if(taxItemXml != null && taxItemXml.length() > 0) {
                        ArrayList taxItemsListXml = getElementList("ItemSalesTaxRef", taxItemXml);
                        int groupLen = taxItemsListXml.size();
                        for(int g = 0; g < groupLen; g++) {
                            String thisTaxItem = (String) taxItemsListXml.get(g);
                            String thisTaxName = getElement("FullName", thisTaxItem);
                            if(thisTaxName != null && thisTaxName.length() > 0) {
                                taxItemsList.add(thisTaxName);
                            }
                        }
                    } else {
                        taxItemsList.add(itemName);
                    }
                    result.put(code, taxItemsList);
                }
            }
        } catch(Exception e) {
            handleException(e);
        }
        return result;
    }


    public void loadItems() {
        FileInputStream xmlIn = null;
        InputStreamReader xmlInUTF8 = null;
        StringBuffer itemsText = new StringBuffer();
        setStatus("Loading existing items list . . .");
        XmlInventory inventory = null;
        String xmlInventoryFile = userDir + "/ApItems.xml";
        try {
            List itemList = inventory.getItems();
            int len = itemList.size();
            for (int i = 0; i < len; i++) {
                XmlInventoryItem item = (XmlInventoryItem) itemList.get(i);
                String code = translateSpecial(item.getItemName());
                itemsText.append("[" + code + "] ");
            }
            pretestItems = itemsText.toString();
        } catch (Exception e) {
        } finally {
            try {
                if (xmlIn != null) {
                    xmlIn.close();
                }
                if(xmlInUTF8 != null) {
                    xmlInUTF8.close();
                }
            } catch (IOException lIOException) {
            }
        }
    }


    /*
     * Builds QuickBooks sales import files.
     */



	public void importSales (String datapath, String site, String xml)
	{
		FileInputStream 	xmlIn = null;
		InputStreamReader 	xmlInUTF8 = null;
		boolean noErrors = true;
		boolean isCanadian = getCountryCode().compareToIgnoreCase("CA") == 0;
		boolean isUK = getCountryCode().compareToIgnoreCase("UK") == 0;
		

		File salesFileXML = new File(userDir + datapath);

		newCustomers = new ArrayList();
		vatTotals = new Hashtable();
		GregorianCalendar transactionDate = null;
		boolean doSites = false;
		Site thisSite = (Site)sitesHashtable.get(site);
		String itemSite = "";

		if (thisSite != null && thisSite.itemSite.length() > 0)
		{
			itemSite = thisSite.itemSite;
			doSites = true;
			addToText("Setting Inventory Site " + itemSite + "\r\n");
		}

		try
		{
				XmlSales sales = new XmlSales(xml);
				
				boolean logged = false;

                summarizeAllCashSales = Utility.getBooleanElement("SummarizeAllCashSales", xml);
                boolean summarizeAllCashSalesExcludeCustomers = Utility.getBooleanElement("SummarizeAllCashSalesExcludeCustomers", xml);
                neverSummarize = Utility.getBooleanElement("NeverSummarizeCashSales", xml);
				
				XmlInvoices invoices = sales.getInvoices();
				sales.getTaxCode();

				cashAccount = invoices.getCashAccount();
				cashAccount = cashAccount.trim();

				if (cashAccount.isEmpty())
				{
					addToText("Tender summary account is empty, setting to default - " + defaultTenderSummary);
					cashAccount = defaultTenderSummary;
				}

				setStatus("Checking default Accounts. . .");
				if (!pretestDefaults (cashAccount, defaultArAccount))
				{
					addToText(testResults);
					error = true;
					return;
				}
				String glDepartmentName = invoices.getGlDepartment();
				String glDepartment = "";
				if (glDepartmentName.length() > 0)
				{
					glDepartments = getGlDepartments();
					glDepartment = (String)glDepartments.get(glDepartmentName);
					if (glDepartment == null)
					{
						addGlDepartment(glDepartmentName);
						glDepartment = (String)glDepartments.get(glDepartmentName);
					}
				}
				List invoicesList = invoices.getInvoices();
				int len = invoicesList.size();
				till = null;
				sequence = 0;
				String salesPath = userDir + "/QbSales.xml";
				File tempFile = new File(salesPath);
				if (tempFile.exists())
				{
					tempFile.delete();
				}
				FileWriter salesQb =  new FileWriter (salesPath);
				
				if (doSites)
				{
					writeHeader10 (salesQb);
				}
				else
				{
					writeHeader6 (salesQb);
				}
				
				if (isUS())
				{
					addTaxItem(salesQb, taxItemCode); // add default taxItems
				}
				ArrayList taxCodes = new ArrayList (Utility.getElementList("taxCode", xml));
				if (!countryCode.contains("CA"))
					addTaxItemsFromList(salesQb, taxCodes);
				
				addCashCustomer (salesQb);
				addTenderSummary (salesQb);

				SalesSummary summary = new SalesSummary();

				addAssetAccount (salesQb, newItemAssetAccount);
				addCOGSAccount (salesQb, newItemCOGSAccount);
				addAssetAccount (salesQb, "Cash Payout");
				addTipsLiabilityAccount (salesQb);
				addCashBackItem(salesQb);
				addGratuityItem (salesQb);

				
				addNewItemsCustomersAndUpdateAccountingRef(invoicesList, xml);

				for (int invoiceCount = 0; invoiceCount < len; invoiceCount++)
				{
					XmlInvoice head = (XmlInvoice)invoicesList.get(invoiceCount);

					if (transactionDate == null)
					{
						transactionDate = head.getDateInvoiced();
					}

					if (pretest)
					{
						if (!preTest (head ))
						{
							noErrors = false;
						}
					}

					XmlTendering tendering = head.getTendering();
					XmlCustomer customer = head.getCustomer();
					ArrayList<XmlTax> taxesList = head.getTaxes(); 
					int taxlen = taxesList.size();
					for (int i = 0; i < taxlen; i++)
					{
						XmlTax thisTax = taxesList.get(i);
						String authCode = thisTax.getTaxingAuthorityCode();
		           		if(!taxAuthoritiesAdded.contains("["+authCode+"]"))
		           		{
		           			addTaxItem(salesQb, authCode);
		           		}
					}
					
					addNewTenderGLAccounts (tendering, salesQb);

					till = translateSpecial (head.getZTill());
					sequence = head.getZSequence();

					if (!logged)
					{
						handleResult("preparing to import till " + till
								+ " sequence " + sequence);
						setStatus("preparing to import till " + till
								+ " sequence " + sequence);
						logged = true;
					}

					boolean isCash = tendering.isCashSale();
					
					if (isCash)
					{
						if (neverSummarize || (summarizeAllCashSalesExcludeCustomers && customer != null) || customer != null && !summarizeAllCashSales)
						{
							createCustomerCashSaleLines (head, cashAccount, salesQb, salesQb, summary, glDepartment, site);
						}
						else
						{
							summary.add(head, null, transactionDate);
						}
					}
					else
					{
						createCustomerInvoiceLines (head, cashAccount, salesQb, salesQb, summary, glDepartment, site);
					}

					salesQb.flush();
				}

				if (!noErrors)
				{
					addToText(testResults);
					error = true;
					return;
				}

				summary.removeZeroItems(); // remove empty lines
				summary.fixZeroQuantityItems();
				summary.removeZeroTaxes();
                summary.addZeroTax();
                
				double salesTotal;

				salesTotal = 0;
				int itemsLen = summary.getItemCount();
				int taxesLen = summary.getTaxesCount();
				double itemsTotal = summary.getItemsTotal();
				int distributions = itemsLen + taxesLen;
				SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd");
				DecimalFormat decimal = new DecimalFormat("######0.00");
				DecimalFormat quantityDecimal = new DecimalFormat("######0.00000");
				boolean hasLines = false;
				StringBuffer salesXml = new StringBuffer();
				String tag = "SalesReceipt";
				double creditMemoJournalTotal = 0;
				boolean isCreditMemo = false;

				if (itemsTotal < -0.0001)
				{
					tag = "CreditMemo";
					isCreditMemo = true;
				}

				if (itemsLen > 0)
				{
					//=======================================
					// Main Debit Entry, create sales header
					//=======================================
					salesXml.append("    <" + tag + "AddRq requestID=\"" + getRequestID() + "\">\r\n");
					salesXml.append("       <" + tag + "Add>\r\n");
					salesXml.append("           <CustomerRef>\r\n");
					salesXml.append("              <FullName>" + "CashSales" + "</FullName>\r\n");
					salesXml.append("           </CustomerRef>\r\n");

					if (glDepartment.length() > 0)
					{
						salesXml.append("           <ClassRef>\r\n");
						salesXml.append("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
						salesXml.append("           </ClassRef>\r\n");
					}

					if (isCreditMemo)
				    {
						salesXml.append("           <ARAccountRef>\r\n");
						salesXml.append("               <FullName>" + insertSpecial(defaultArAccount) + "</FullName>\r\n");
						salesXml.append("           </ARAccountRef>\r\n");
				    }

					ItemNode tempNode = (ItemNode)summary.items.get(itemsLen - 1);
					
					salesXml.append("           <TxnDate>" + format.format(tempNode.date.getTime()) + "</TxnDate>\r\n");
					salesXml.append("           <RefNumber>" + getRefNum(till, ""+sequence) + "</RefNumber>\r\n");
					
					if (!defaultSalesRep.isEmpty())
					{
						salesXml.append("            <SalesRepRef>\r\n");
						salesXml.append("                <FullName>" + defaultSalesRep + "</FullName>\r\n");
						salesXml.append("            </SalesRepRef>\r\n");
					}

					if (isUS())
					{
						salesXml.append("            <ItemSalesTaxRef>\r\n");
						salesXml.append("                <FullName>" + taxItemCode + "</FullName>\r\n");
						salesXml.append("            </ItemSalesTaxRef>\r\n");
						if (isCreditMemo)
						{
							salesXml.append("            <Memo>" + till + sequence + "</Memo>\r\n");
						}
						else
						{
							if (!isCreditMemo)
							{
								salesXml.append("            <Memo>" + till + sequence + "</Memo>\r\n");
							}
						}
						
						salesXml.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");
						salesXml.append("             <CustomerSalesTaxCodeRef>\r\n");
						salesXml.append("                 <FullName>Tax</FullName>\r\n");
						salesXml.append("             </CustomerSalesTaxCodeRef>\r\n");
					}
					else
					{
						salesXml.append("            <Memo>" + till + sequence +"</Memo>\r\n");
						
					}

					if (!isCreditMemo && !usePaymentItems)
					{
						salesXml.append("           <DepositToAccountRef>\r\n");
						salesXml.append("                <FullName>" + insertSpecial(cashAccount) + "</FullName>\r\n");
						salesXml.append("           </DepositToAccountRef>\r\n");
					}					
				}

				int tenderLen = summary.getTenderCount();
				double cashGratuityAmount = 0; // dummy
				double customerCashGratuityAmount = 0;

				for (int i = 0; i < tenderLen; i++)
				{
					TenderNode tenderNode = (TenderNode)summary.tender.get(i);
					
					if (tenderNode.description.contains("Customer Cash Gratuity Tender"))
					{
						customerCashGratuityAmount = tenderNode.total;
						
						if (customerCashGratuityAmount < -0.001)
						{
							customerCashGratuityAmount = customerCashGratuityAmount * -1;
						}
					}
				}

				double tipsTenderTotal = getTipsTenderTotal(summary);
				boolean hasTipsTenderGratuity = false;

				if (!allowCashBack && tipsTenderTotal < -0.0001)
				{
					hasTipsTenderGratuity = true;
				}

				if (itemsLen > 0)
				{
					ItemNode lastItem = null;

					ArrayList itemsList = summary.items;
					if (!isCanadian && !isUK && subtotalItems)
					{
						Collections.sort(itemsList, new LineItemSortOrder());
					}

					Boolean subTotalBreak = null;
					
					for (int i = 0; i < itemsLen; i++)
					{
						ItemNode itemNode = (ItemNode)itemsList.get(i);
						
						if (!isCanadian && !isUK && subtotalItems)
						{
							if (subTotalBreak != null)
							{
								if (itemNode.taxable != subTotalBreak)
								{
									subTotalBreak = new Boolean(itemNode.taxable);
									salesQb.write("          <" + tag + "LineAdd>\r\n");
									salesQb.write("             <ItemRef>\r\n");
									salesQb.write("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
									salesQb.write("             </ItemRef>\r\n");
									salesQb.write("             <Desc>AccuPOS Subtotal</Desc>\r\n");
									salesQb.write("          </" + tag + "LineAdd>\r\n");
								}
							}
							else
							{
								subTotalBreak = new Boolean(itemNode.taxable);
							}
						}

						int tax = 25;

						if (itemNode.taxable)
						{
							tax = 1;
						}

						String groupTag = "";
						boolean groupItem = false;

						if (itemNode.isGroup)
						{
							groupTag = "Group";
							groupItem = true;
						}

						boolean addLine = true;

						if (!groupItem && addLine)
						{
							lastItem = itemNode;

							if (!hasLines)
							{
								salesQb.write(salesXml.toString());
								hasLines = true;
							}

							salesQb.write("          <" + tag + "Line" + groupTag + "Add>\r\n");
							salesQb.write("             <Item" + groupTag + "Ref>\r\n");
							if (itemNode.accountingRef != null && !itemNode.accountingRef.isEmpty())
							{
								salesQb.write("                 <ListID>" + itemNode.accountingRef + "</ListID>\r\n");
							}
							else
							{
								salesQb.write("                 <FullName>" + insertSpecial(itemNode.code) + "</FullName>\r\n");
							}
							
							salesQb.write("             </Item" + groupTag + "Ref>\r\n");
							String description = itemNode.description;
							String serialNumber = itemNode.serialNumber;
							
							if (serialNumber != null && serialNumber.trim().length() > 0)
							{
								description = description + "  " + serialNumber;
							}
							
							if (!groupItem)
							{
								salesQb.write("             <Desc>" + insertSpecial(description) + "</Desc>\r\n");
							}
							
							String itemType = fixString(itemNode.itemType);
							
							if (itemNode.quantity != 0 && itemType.compareToIgnoreCase("Discount") != 0)
							{
								if (isCreditMemo)
								{
									salesQb.write("             <Quantity>" + quantityDecimal.format(itemNode.quantity * -1) + "</Quantity>\r\n");
								}
								else
								{
									salesQb.write("             <Quantity>" + quantityDecimal.format(itemNode.quantity) + "</Quantity>\r\n");
								}
							}

							if (glDepartment.length() > 0)
							{
								salesQb.write("           <ClassRef>\r\n");
								salesQb.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
								salesQb.write("           </ClassRef>\r\n");
							}

							salesTotal = salesTotal + itemNode.total;

							if (isCreditMemo)
							{
								salesQb.write("             <Amount>" + decimal.format(itemNode.total * -1) + "</Amount>\r\n");
								creditMemoJournalTotal = creditMemoJournalTotal + (-1 * itemNode.total);
							}
							else
							{
								salesQb.write("             <Amount>" + decimal.format(itemNode.total) + "</Amount>\r\n");
							}
							
							if (doSites && itemNode.isStock)
							{
								salesQb.write("           <InventorySiteRef>\r\n");
								salesQb.write("               <FullName>" + insertSpecial(itemSite) + "</FullName>\r\n");
								salesQb.write("           </InventorySiteRef>\r\n");
							}
							
							if (isUS())
							{
								String itemTaxCode;
								if (itemNode.taxable)
								{
									itemTaxCode = "Tax";
								}
								else
								{
									itemTaxCode = "Non";
								}
								salesQb.write("             <SalesTaxCodeRef>\r\n");
								salesQb.write("                 <FullName>" + insertSpecial(itemTaxCode) + "</FullName>\r\n");
								salesQb.write("             </SalesTaxCodeRef>\r\n");
							}
							else if (countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0)
							{
							    if (salesTaxCodesTable == null)
							    {
							        salesTaxCodesTable = loadSalesTaxCodesTable();
							    }
							    VatNode node = (VatNode)vatTotals.get(itemNode.vatCode);
							    if (node == null)
							    {
							        ArrayList vatItems = (ArrayList)salesTaxCodesTable.get(itemNode.vatCode);
							        if (vatItems != null && vatItems.size() > 0)
							        {
							            vatItems.size();
							            String gstItem = (String)vatItems.get(0);
							            String pstItem = "";
							            if (vatItems.size() > 1)
							            {
							                pstItem = (String)vatItems.get(1);
							            }
							            else if (itemNode.vat1 < 0.001 && itemNode.vat1 > -0.001 &&
							                (itemNode.vat2 > 0.001 || itemNode.vat2 < -0.001))
							            {
							                pstItem = (String)vatItems.get(0);
							                gstItem = "";
							            }
							            
							            node = new VatNode(itemNode.vatCode, gstItem, pstItem, itemNode.vat1, itemNode.vat2);
							        }
							    }
							    else
							    {
							        node.amount1 = node.amount1 + itemNode.vat1;
							        node.amount2 = node.amount2 + itemNode.vat2;
							    }
							    if (node != null)
							        vatTotals.put(itemNode.vatCode, node);
								salesQb.write("            <SalesTaxCodeRef>\r\n");
								salesQb.write("                <FullName>" + itemNode.vatCode + "</FullName>\r\n");
								salesQb.write("            </SalesTaxCodeRef>\r\n");
							}
							else
							{
								if(!itemNode.taxable)
								{
									salesQb.write("             <TaxCodeRef>\r\n");
									salesQb.write("                 <FullName>E</FullName>\r\n");
									salesQb.write("             </TaxCodeRef>\r\n");
								}
							}
							
							
							
							if(isUS() || countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0)
							{
							    salesQb.write("             <Other2>" + insertSpecial(site) + "</Other2>\r\n");
							}
							
							salesQb.write("          </" + tag + "Line" + groupTag + "Add>\r\n");
						}
					}

					if (!isCanadian && !isUK && subtotalItems)
					{
						if (subTotalBreak != null)
						{
							salesQb.write("          <" + tag + "LineAdd>\r\n");
							salesQb.write("             <ItemRef>\r\n");
							salesQb.write("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
							salesQb.write("             </ItemRef>\r\n");
							salesQb.write("             <Desc>AccuPOS Subtotal</Desc>\r\n");
							salesQb.write("          </" + tag + "LineAdd>\r\n");
						}
					}

					if (isUS())
					{
						for (int i = 0; i < taxesLen; i++)
						{
							TaxNode taxNode = (TaxNode)summary.taxes.get(i);

							if (!hasLines)
							{
								salesQb.write(salesXml.toString());
								hasLines = true;
							}

							salesQb.write("          <" + tag + "LineAdd>\r\n");
							salesQb.write("             <ItemRef>\r\n");
							salesQb.write("                <FullName>" + insertSpecial(taxNode.code) + "</FullName>\r\n");
							salesQb.write("             </ItemRef>\r\n");

							if (isCreditMemo)
							{
								salesQb.write("             <Amount>" + decimal.format(taxNode.total * -1) + "</Amount>\r\n");
								creditMemoJournalTotal = creditMemoJournalTotal + (taxNode.total * -1);
							}
							else
							{
								salesQb.write("             <Amount>" + decimal.format(taxNode.total) + "</Amount>\r\n");
							}
							
							salesTotal += taxNode.total;

							salesQb.write("          </" + tag + "LineAdd>\r\n");
						}
					}
					
					if (countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0)
	                {
					    ArrayList taxes = new ArrayList(vatTotals.values());
                        taxesLen = taxes.size();
                        for (int i = 0; i < taxesLen; i++)
                        {
                            VatNode taxNode = (VatNode)taxes.get(i);
                            if (isCreditMemo)
                            {
                                creditMemoJournalTotal = creditMemoJournalTotal + (-1 * (taxNode.amount1 + taxNode.amount2));
                            }
                        }
	                }
					
					if (usePaymentItems)
					{
						tenderLen = summary.getTenderCount();
						for (int i = 0; i < tenderLen; i++)
						{
							TenderNode tenderNode = (TenderNode)summary.tender.get(i);
							
							if (((cashGratuityAmount > 0)	&& (tenderNode.description.compareTo("Cash Gratuity Tender") == 0))) // skipping cash gratuity
							{
							}
							else if (hasTipsTenderGratuity && tenderNode.description.compareTo("Tips Tender") == 0)
							{
								salesQb.write("          <" + tag + "LineAdd>\r\n");
								salesQb.write("             <ItemRef>\r\n");
								salesQb.write("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
								salesQb.write("             </ItemRef>\r\n");
								salesQb.write("             <Desc>Gratuity</Desc>\r\n");
								salesQb.write("             <Quantity>" + decimal.format(1) + "</Quantity>\r\n");

								if (glDepartment.length() > 0)
								{
									salesQb.write("           <ClassRef>\r\n");
									salesQb.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
									salesQb.write("           </ClassRef>\r\n");
								}
								salesQb.write("             <Amount>" + decimal.format(tipsTenderTotal * -1) + "</Amount>\r\n");
								salesQb.write("             <SalesTaxCodeRef>\r\n");
								salesQb.write("                 <FullName>Non</FullName>\r\n");
								salesQb.write("             </SalesTaxCodeRef>\r\n");
								salesQb.write("          </" + tag + "LineAdd>\r\n");
							}
							else
							{
								String paymentItem = null;
								
								paymentItem = tenderNode.code;
								
								if (tenderNode.total < 0)
								{
									tenderNode.total = tenderNode.total * -1;
								}
								
								salesQb.write("          <" + tag + "LineAdd>\r\n");
								salesQb.write("             <ItemRef>\r\n");
								salesQb.write("                <FullName>" + insertSpecial(paymentItem) + "</FullName>\r\n");
								salesQb.write("             </ItemRef>\r\n");
								salesQb.write("             <Amount>" + decimal.format(tenderNode.total) + "</Amount>\r\n");
								salesQb.write("          </" + tag + "LineAdd>\r\n");
								hasLines = true;
							}							
						}						
					}					
				}

				if (hasLines && summary.items.size() > 0)
				{
					if (cashGratuityAmount > 0)
					{
						salesQb.write("          <" + tag + "LineAdd>\r\n");
						salesQb.write("             <ItemRef>\r\n");
						salesQb.write("                <FullName>AccuPOS Gratuity</FullName>\r\n");
						salesQb.write("             </ItemRef>\r\n");
						salesQb.write("             <Amount>" + decimal.format(cashGratuityAmount) + "</Amount>\r\n");
						salesQb.write("          </" + tag + "LineAdd>\r\n");
					}

					if (isCanadian || isUK)
					{
						double vat1Total = summary.getVat1Total();
						double vat2Total = summary.getVat2Total();

						if (isCreditMemo)
						{
							vat1Total = vat1Total * -1;
							vat2Total = vat2Total * -1;
							creditMemoJournalTotal = creditMemoJournalTotal + vat1Total + vat2Total;
						}

						salesQb.write("          <Tax1Total>" + decimal.format(vat1Total) + "</Tax1Total>\r\n");

						if (!isUK)
						{
							salesQb.write("          <Tax2Total>" + decimal.format(vat2Total) +"</Tax2Total>\r\n");
						}
						else
						{
							salesQb.write("          <AmountIncludesVAT>false</AmountIncludesVAT>");
						}
					}

					salesQb.write("       </" + tag + "Add>\r\n");
					salesQb.write("    </" + tag + "AddRq>\r\n");
				}

			  
				String entityName = "";				
					
				for (int i = 0; i < tenderLen; i++)
				{
					TenderNode tenderNode = (TenderNode)summary.tender.get(i);
					String debitAccount = tenderNode.glAccount;
					String creditAccount = cashAccount;
					
					if (tenderNode.total < 0)
					{
						debitAccount = cashAccount;
						creditAccount = tenderNode.glAccount;
						tenderNode.total = tenderNode.total * -1;
					}
					
					if (!usePaymentItems && (debitAccount.compareToIgnoreCase(creditAccount) != 0))
					{
						salesQb.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
						salesQb.write("       <JournalEntryAdd>\r\n");
						salesQb.write("           <TxnDate>" + format.format(transactionDate.getTime()) + "</TxnDate>\r\n");
						salesQb.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");	
						salesQb.write("           <JournalDebitLine>\r\n");
						salesQb.write("               <AccountRef>\r\n");
						salesQb.write("                  <FullName>" + insertSpecial(debitAccount) + "</FullName>\r\n");
						salesQb.write("               </AccountRef>\r\n");
						salesQb.write("               <Amount>" + decimal.format(tenderNode.total) + "</Amount>\r\n");
						salesQb.write("               <Memo>" + insertSpecial(tenderNode.code) + " " +  insertSpecial(tenderNode.description) + "</Memo>\r\n");
						salesQb.write("               <EntityRef>\r\n");
						salesQb.write("                   <FullName>" + insertSpecial(tenderNode.code) + "</FullName>\r\n");
						salesQb.write("               </EntityRef>\r\n");	

						if (glDepartment.length() > 0)
						{
							salesQb.write("           <ClassRef>\r\n");
							salesQb.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
							salesQb.write("           </ClassRef>\r\n");
						}
						salesQb.write("           </JournalDebitLine>\r\n");	
						salesQb.write("           <JournalCreditLine>\r\n");
						salesQb.write("               <AccountRef>\r\n");
						salesQb.write("                  <FullName>" + insertSpecial(creditAccount) + "</FullName>\r\n");
						salesQb.write("               </AccountRef>\r\n");
						salesQb.write("               <Amount>" + decimal.format(tenderNode.total) + "</Amount>\r\n");
						salesQb.write("               <Memo>" + insertSpecial(tenderNode.code) + " " + insertSpecial(tenderNode.description) + "</Memo>\r\n");

						if (entityName.length() > 0)
						{
							salesQb.write("               <EntityRef>\r\n");
							salesQb.write("                   <FullName>" + insertSpecial(entityName) + "</FullName>\r\n");
							salesQb.write("               </EntityRef>\r\n");							
						}

						if (glDepartment.length() > 0)
						{
							salesQb.write("           <ClassRef>\r\n");
							salesQb.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
							salesQb.write("           </ClassRef>\r\n");
						}
						salesQb.write("           </JournalCreditLine>\r\n");
						salesQb.write("       </JournalEntryAdd>\r\n");
						salesQb.write("    </JournalEntryAddRq>\r\n");
					}
				}

				if (creditMemoJournalTotal > 0.001)
				{
					entityName = "CashSales";

					salesQb.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
					salesQb.write("       <JournalEntryAdd>\r\n");
					salesQb.write("           <TxnDate>" + format.format(transactionDate.getTime()) + "</TxnDate>\r\n");
					salesQb.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");
					salesQb.write("           <JournalDebitLine>\r\n");
					salesQb.write("               <AccountRef>\r\n");
					salesQb.write("                  <FullName>" + insertSpecial(defaultArAccount) + "</FullName>\r\n");
					salesQb.write("               </AccountRef>\r\n");
					salesQb.write("               <Amount>" + decimal.format(creditMemoJournalTotal) + "</Amount>\r\n");
				
					if (entityName.length() > 0)
					{
						salesQb.write("               <EntityRef>\r\n");
						salesQb.write("                   <FullName>" + insertSpecial(entityName) + "</FullName>\r\n");
						salesQb.write("               </EntityRef>\r\n");							
					}

					if (glDepartment.length() > 0)
					{
						salesQb.write("           <ClassRef>\r\n");
						salesQb.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
						salesQb.write("           </ClassRef>\r\n");
					}
					salesQb.write("           </JournalDebitLine>\r\n");
					salesQb.write("           <JournalCreditLine>\r\n");
					salesQb.write("               <AccountRef>\r\n");
					salesQb.write("                  <FullName>" + insertSpecial(cashAccount) + "</FullName>\r\n");
					salesQb.write("               </AccountRef>\r\n");
					salesQb.write("               <Amount>" + decimal.format(creditMemoJournalTotal) + "</Amount>\r\n");

					if (entityName.length() > 0)
					{
						salesQb.write("               <EntityRef>\r\n");
						salesQb.write("                   <FullName>" + insertSpecial(entityName) + "</FullName>\r\n");
						salesQb.write("               </EntityRef>\r\n");							
					}
					
					if (glDepartment.length() > 0)
					{
						salesQb.write("           <ClassRef>\r\n");
						salesQb.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
						salesQb.write("           </ClassRef>\r\n");
					}	

					salesQb.write("           </JournalCreditLine>\r\n");
					salesQb.write("       </JournalEntryAdd>\r\n");
					salesQb.write("    </JournalEntryAddRq>\r\n");
				}

				double cashGratuityTotal = cashGratuityAmount + customerCashGratuityAmount;
				
				if (cashGratuityTotal > 0)
				{
					salesQb.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
					salesQb.write("       <JournalEntryAdd>\r\n");
					salesQb.write("           <TxnDate>" + format.format(transactionDate.getTime()) + "</TxnDate>\r\n");
					salesQb.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");
					salesQb.write("           <JournalDebitLine>\r\n");
					salesQb.write("               <AccountRef>\r\n");
					salesQb.write("                  <FullName>AccuPOS Tips Payable</FullName>\r\n");
					salesQb.write("               </AccountRef>\r\n");
					salesQb.write("               <Amount>" + decimal.format(cashGratuityTotal) + "</Amount>\r\n");
					salesQb.write("               <Memo>" + translateSpecial("AccuPOS Gratuity") + "</Memo>\r\n");

					if (glDepartment.length() > 0)
					{
						salesQb.write("           <ClassRef>\r\n");
						salesQb.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
						salesQb.write("           </ClassRef>\r\n");
					}

					salesQb.write("           </JournalDebitLine>\r\n");	
					salesQb.write("           <JournalCreditLine>\r\n");
					salesQb.write("               <AccountRef>\r\n");
					salesQb.write("                  <FullName>" + insertSpecial(cashAccount) + "</FullName>\r\n");
					salesQb.write("               </AccountRef>\r\n");
					salesQb.write("               <Amount>" + decimal.format(cashGratuityTotal) + "</Amount>\r\n");
					salesQb.write("               <Memo>" + translateSpecial("AccuPOS Gratuity") + "</Memo>\r\n");
					salesQb.write("               <EntityRef>\r\n");
					salesQb.write("                   <FullName>" + insertSpecial("CS") + "</FullName>\r\n");
					salesQb.write("               </EntityRef>\r\n");

					if (glDepartment.length() > 0)
					{
						salesQb.write("           <ClassRef>\r\n");
						salesQb.write("               <ListID>" + translateSpecial (glDepartment) + "</ListID>\r\n");
						salesQb.write("           </ClassRef>\r\n");
					}

					salesQb.write("           </JournalCreditLine>\r\n");						
					salesQb.write("       </JournalEntryAdd>\r\n");
					salesQb.write("    </JournalEntryAddRq>\r\n");
				}

				writeFooter(salesQb);
				
				salesQb.close();
				
				if (!missingItemRetry)
				{
				    salesFileXML.delete();
				}

		} 
		catch (Exception e)
		{
			addToText("Somthing went wrong! Action aborted.");
			handleException(e);
		}
		finally
		{
			try
			{
				if (xmlIn != null)
				{
					xmlIn.close();
				}
				if (xmlInUTF8 != null)
				{
					xmlInUTF8.close();	
				}
			}
			catch (IOException e)
			{
			}
		}
	}


    // Orders non-taxable line items before taxable ones
    class LineItemSortOrder implements Comparator {

      public int compare(Object o1,
                          Object o2) 
      {
        boolean taxable1 = true;
        boolean taxable2 = true;
        
        boolean isItemNode = false;
        if ( (o1.getClass() == ItemNode.class) && (o2.getClass() == ItemNode.class) )
        {
          isItemNode = true;
        }
        
        
        if (isItemNode)
        {
          taxable1 = ((ItemNode)o1).taxable;
          taxable2 = ((ItemNode)o2).taxable;        
        } else {
          taxable1 = ((XmlLineItem)o1).isTaxable();
          taxable2 = ((XmlLineItem)o2).isTaxable();
        }
        
        if (taxable1)
        {
          if (!taxable2)
          {
            return 1;
          }
        }
        if (!taxable1)
        {
          if (taxable2)
          {
            return -1;
          }
        }
      
        return 0;
      }
    }



  public void importItems(String datapath, String site)
  {
    FileInputStream xmlIn = null;
    InputStreamReader xmlInUTF8 = null;
    boolean noErrors = true;
    boolean isCanadian = (this.getCountryCode().compareToIgnoreCase("CA") == 0);
    boolean isUK = (this.getCountryCode().compareToIgnoreCase("UK") == 0);
    File salesFileXML = new File(this.userDir + datapath );
      
       try
       {
         XmlSales sales = null;
         List invoicesList;
         XmlInvoices invoices;
         boolean logged = false;

         xmlIn = new FileInputStream (salesFileXML); 

         xmlInUTF8 = new InputStreamReader(xmlIn, "UTF-8");
         sales = new XmlSales(new java.util.Scanner(xmlInUTF8).useDelimiter("\\A").next());

         invoices = sales.getInvoices();
         invoicesList = invoices.getInvoices();


         XmlInvoice head;

          
          int len = invoicesList.size();
          this.till = null;
          this.sequence = 0;
          String salesPath = this.userDir + "/QbSales.xml";
          File f = new File(salesPath);
          if(f.exists()) f.delete();

          FileWriter salesQb = new FileWriter(salesPath);
            this.writeHeader(salesQb);

          
          this.addAssetAccount(salesQb, this.newItemAssetAccount);
          this.addCOGSAccount(salesQb, this.newItemCOGSAccount);

          SalesSummary summary = new SalesSummary();
          int invoiceCount = 0;
          for (invoiceCount = 0; invoiceCount < len; invoiceCount++)
          {
            head = (XmlInvoice) invoicesList.get(invoiceCount);
            this.addNewItems(head, salesQb);
            salesQb.flush();
          }
          if(!noErrors)
          {
            this.addToText(this.testResults);
            this.error = true;
            return;   
          }
          this.writeFooter(salesQb);
          salesQb.close();
          salesFileXML.delete(); // import successful
          
        }
        catch (Exception exception)
        {
          this.handleException(exception);
        }
        finally
        {
          try
          {
            if (xmlIn != null)
              xmlIn.close();
            if (xmlInUTF8 != null)
              xmlInUTF8.close();
          }
          catch (IOException e)
          {
          }
        }

  }

  
  public void importInventoryReceipts(String datapath, String site, String xml)
  {
    XmlInventoryReceipts inventoryReceipts = null;
    XmlReceiptList receipt;
    SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd");
    SimpleDateFormat referenceFormat = new SimpleDateFormat ("yyyyMMdd");
    DecimalFormat decimal = new DecimalFormat ("######0.00");
    DecimalFormat decimalCost = new DecimalFormat ("######0.0000");
    DecimalFormat batchFormat = new DecimalFormat ("000");
    boolean logged = false;
    boolean doSites = false;
    String itemSite;
    Site thisSite =  (Site)this.sitesHashtable.get(site);
    itemSite = "";
    if(thisSite != null && thisSite.itemSite.length() > 0)
    {
      itemSite = thisSite.itemSite;
      doSites = true;
      this.addToText("Setting Inventory Site " + itemSite + "\r\n"); 
    }
      
   
      
      try
      {
        
         inventoryReceipts = new XmlInventoryReceipts(xml);
         String glDepartmentName = inventoryReceipts.getGlClass();
         String glDepartment = "";
         if(glDepartmentName.length() > 0)
         {
           if(this.glDepartments == null)
           {
             this.glDepartments = this.getGlDepartments();
           }
           glDepartment = (String) glDepartments.get(glDepartmentName);
           if(glDepartment == null) glDepartment = "";
         }  
         
         
         List receiptsList = inventoryReceipts.getReceipts();
          
          int len = receiptsList.size();
          GregorianCalendar date = inventoryReceipts.getDate();

          String vendorBatchPath = this.userDir + "/QbInventoryReceipts.xml";
          File f = new File(vendorBatchPath);
          if(f.exists()) f.delete();

          FileWriter receiptsQb = new FileWriter(vendorBatchPath);
          this.handleResult("preparing to post inventory item receipts");
          if(doSites)
          {
            this.writeHeaderForVersion(receiptsQb, "10.0");
          }
          else
          {
          this.writeHeaderForVersion(receiptsQb, "6.0");
          }
          int pass = 0;
          for(int i = 0; i < len; i += 100)
          {

            pass++;

            int next = i+100;
            if(next > len) next = len;
            for(int ii = i; ii < next; ii++)
           {
            receipt = (XmlReceiptList)receiptsList.get(ii);


          
             receiptsQb.write("    <ItemReceiptAddRq>\r\n");
             receiptsQb.write("       <ItemReceiptAdd>\r\n");
             receiptsQb.write("          <VendorRef>\r\n");
             receiptsQb.write("               <FullName>"+this.insertSpecial(receipt.getVendorId())+"</FullName>\r\n");
             receiptsQb.write("          </VendorRef>\r\n");
             receiptsQb.write("          <TxnDate>" + format.format(date.getTime()) + "</TxnDate>\r\n");

             String poNumber = receipt.getPurchaseOrder();
             receiptsQb.write("          <RefNumber>" + this.insertSpecial(poNumber)
                              + "</RefNumber>\r\n");



            List itemsList = receipt.getItems();
            int itemsLen = itemsList.size();

            String unlinkedLines = "";
            String[] poLines = new String[500];
            StringBuffer thisPoLine;

            for(int j = 0; j < itemsLen; j ++)
            {
              thisPoLine = new StringBuffer();
              XmlReceiptItem item = (XmlReceiptItem)itemsList.get(j);



              String itemId = item.getItemId();

              
              double quantity = item.getQuantity();
             thisPoLine.append("           <ItemLineAdd>\r\n");

              // get PO purchase line related to combination of quantity, itemId and purchaseOrder nubber
              String[] poLineReference = this.getPoLineReference(poNumber, itemId, quantity);
              int poLineNumber = 0;
              if(poLineReference[2] != null && poLineReference[2].length() > 0)
              {
                try
                {
                  poLineNumber = Integer.parseInt(poLineReference[2]);
                  if(poLineNumber >= 500) poLineReference[1] = "";
                }
                catch(NumberFormatException nfe)
                {
                  poLineNumber = 0;
                }
              }

              if(poLineReference[1].length() == 0) // if no purchase line id found, use item ItemId
              {
                thisPoLine.append("             <ItemRef>\r\n");
                thisPoLine.append("               <FullName>" +this.insertSpecial(itemId)+"</FullName>\r\n");
                thisPoLine.append("             </ItemRef>\r\n");
              }
              if(doSites)
              {
                thisPoLine.append("           <InventorySiteRef>\r\n");
                thisPoLine.append("               <FullName>" +this.insertSpecial(itemSite)+"</FullName>\r\n");
                thisPoLine.append("           </InventorySiteRef>\r\n");
              }
                
             thisPoLine.append("             <Quantity>" + decimal.format(quantity) + "</Quantity>\r\n");
              double cost = item.getCost();

              thisPoLine.append("             <Cost>" + decimalCost.format(cost) + "</Cost>\r\n");
              if(glDepartment.length() > 0)
              {
                thisPoLine.append("             <ClassRef>\r\n");
                thisPoLine.append("                 <ListID>"+this.insertSpecial(glDepartment) + "</ListID>\r\n");
                thisPoLine.append("             </ClassRef>\r\n");
              }
              // if purchase line id found, link to purhase line
              if(poLineReference[1] != null && poLineReference[1].length() > 0)
              {
                 thisPoLine.append("              <LinkToTxn>\r\n");
                 thisPoLine.append("                 <TxnID>"+this.insertSpecial(poLineReference[0])+"</TxnID>\r\n");
                 thisPoLine.append("                 <TxnLineID>"+this.insertSpecial(poLineReference[1])+"</TxnLineID>\r\n");
                 thisPoLine.append("              </LinkToTxn>\r\n");
              }
              thisPoLine.append("           </ItemLineAdd>\r\n");

              if(poLineReference[1] == null || poLineReference[1].length() == 0)
                 unlinkedLines = unlinkedLines + thisPoLine.toString();
              else
                 poLines[poLineNumber] = (poLines[poLineNumber] == null ? "" : poLines[poLineNumber]) + thisPoLine.toString();
            }
            for(int k = 0; k < 500; k++)
            {
              if(poLines[k] != null && poLines[k].length() > 0)
              {
                 receiptsQb.write(poLines[k]);
              }
            }
            receiptsQb.write(unlinkedLines);
            receiptsQb.write("       </ItemReceiptAdd>\r\n");
            receiptsQb.write("    </ItemReceiptAddRq>\r\n");
           }
          }
          this.writeFooter(receiptsQb);
          receiptsQb.close();
        }
        catch (Exception exception)
        {
          this.handleException(exception);
        }

  }

  
  
public void importInventoryAdjustments(String datapath, String site, String xml)
  {
    File adjustmentsFileXML = new File(this.userDir + datapath );
    XmlInventoryAdjustments inventoryAdjustments = null;
    XmlInventoryAdjustment adjustment;
    List adjustmentsList ;
    SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd");
    SimpleDateFormat referenceFormat = new SimpleDateFormat ("yyyyMMdd");
    DecimalFormat decimal = new DecimalFormat ("######0.00");
    DecimalFormat batchFormat = new DecimalFormat ("000");
    boolean logged = false;
    boolean doSites = false;
    String itemSite;
    Site thisSite =  (Site)this.sitesHashtable.get(site);
    itemSite = "";
    if(thisSite != null && thisSite.itemSite.length() > 0)
    {
      itemSite = thisSite.itemSite;
      doSites = true;
      this.addToText("Setting Inventory Site " + itemSite + "\r\n"); 
    }
      
      try
      {
        
         inventoryAdjustments = new XmlInventoryAdjustments(xml);
         String glDepartmentName = inventoryAdjustments.getGlClass();
         String glDepartment = "";
         if(glDepartmentName.length() > 0)
         {
           if(this.glDepartments == null)
           {
             this.glDepartments = this.getGlDepartments();
           }
           glDepartment = (String) glDepartments.get(glDepartmentName);
           if(glDepartment == null) glDepartment = "";
         }  
         String reason = inventoryAdjustments.getReason();
         adjustmentsList = inventoryAdjustments.getAdjustments();
         
          int len = adjustmentsList.size();
          GregorianCalendar date = inventoryAdjustments.getDate();
          
          String adjustmentsBatchPath = this.userDir + "/QbInventoryAdjustments.xml";
          File f = new File(adjustmentsBatchPath);
          if(f.exists()) f.delete();

          FileWriter adjustmentsQb = new FileWriter(adjustmentsBatchPath);
          this.handleResult("preparing to make adjustments");
          if(doSites)
          {
            this.writeHeader10(adjustmentsQb);
          }
          else
          {
             this.writeHeader(adjustmentsQb);
          }
          int pass = 0;
          for(int i = 0; i < len; )
          {

            pass++;
             adjustmentsQb.write("    <InventoryAdjustmentAddRq requestID=\"" + this.getRequestID() + "\">\r\n");
             adjustmentsQb.write("       <InventoryAdjustmentAdd>\r\n");
             adjustmentsQb.write("          <AccountRef>\r\n");
             adjustmentsQb.write("               <FullName>"+this.insertSpecial(this.inventoryAdjustmentsGlAccount)+"</FullName>\r\n");
             adjustmentsQb.write("          </AccountRef>\r\n");
             adjustmentsQb.write("          <TxnDate>" + format.format(date.getTime()) + "</TxnDate>\r\n");
             adjustmentsQb.write("          <RefNumber>" + referenceFormat.format(date.getTime()) +
                              batchFormat.format(pass) + "</RefNumber>\r\n");

              if(doSites)
              {
                adjustmentsQb.write("           <InventorySiteRef>\r\n");
                adjustmentsQb.write("               <FullName>" +this.insertSpecial(itemSite)+"</FullName>\r\n");
                adjustmentsQb.write("           </InventorySiteRef>\r\n");
              }
              if(glDepartment.length() > 0)
              {
                adjustmentsQb.write("          <ClassRef>\r\n");
                adjustmentsQb.write("               <ListID>"+this.insertSpecial(glDepartment) + "</ListID>\r\n");
                adjustmentsQb.write("          </ClassRef>\r\n");
              }
              
              adjustmentsQb.write("          <Memo>"+this.insertSpecial(reason) + "</Memo>\r\n");


            int next = i+100;
            if(next > len) next = len;
            for(int ii = i; ii < next; ii++)
           {
            adjustment = (XmlInventoryAdjustment)adjustmentsList.get(ii);

                 adjustmentsQb.write("          <InventoryAdjustmentLineAdd>\r\n");
                 adjustmentsQb.write("             <ItemRef>\r\n");
                 adjustmentsQb.write("               <FullName>" +this.insertSpecial(adjustment.getItemId())+"</FullName>\r\n");
                 adjustmentsQb.write("             </ItemRef>\r\n");
                 adjustmentsQb.write("             <QuantityAdjustment>\r\n");
                 adjustmentsQb.write("               <QuantityDifference>" + decimal.format(adjustment.getQuantity())+
                                     "</QuantityDifference>\r\n");
                 adjustmentsQb.write("             </QuantityAdjustment>\r\n");
                 adjustmentsQb.write("          </InventoryAdjustmentLineAdd>\r\n");



            }
      i = next;
             adjustmentsQb.write("       </InventoryAdjustmentAdd>\r\n");
             adjustmentsQb.write("    </InventoryAdjustmentAddRq>\r\n");
          }
          this.writeFooter(adjustmentsQb);
          adjustmentsQb.close();
          adjustmentsFileXML.delete(); // import successful
        }
        catch (Exception exception)
        {
          this.handleException(exception);
        }

  }

    
  public Hashtable getCustomerTypes()
  {
    String command = "<EXPORT_CUSTOMER_TYPES>";
    String reply = this.commandReply(command);
    return new Hashtable();
  }

  
  public void createNewCashCustomerLines(FileWriter customersQb)
  {
    boolean isCanadian = (this.getCountryCode().compareToIgnoreCase("CA") == 0);
    boolean isUK = (this.getCountryCode().compareToIgnoreCase("UK") == 0);

    try
    {
        String customerRequest = null;
        String customerListId = null;
        String customerEditSequence = null;

        customerRequest = "CustomerAdd";

        String command = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>CashSales</NAME>";
        command += this.addCountry();
        String customerQuery = this.commandReply(command);
        customerListId = this.getElement("ListID", customerQuery); 
        customerEditSequence = this.getElement("EditSequence", customerQuery); 
        
        
            
        if(customerListId == null
           ||customerEditSequence == null
           || customerListId.length() == 0
           || customerEditSequence.length() == 0)
        {

          customersQb.write("    <"+customerRequest+"Rq>\r\n");
          customersQb.write("       <"+customerRequest+">\r\n");
          customersQb.write("          <Name>CashSales</Name>\r\n");
          if(this.isUS())
          {
            customersQb.write("             <ItemSalesTaxRef>\r\n");
            customersQb.write("               <FullName>POS Sales</FullName>\r\n");
            customersQb.write("             </ItemSalesTaxRef>\r\n");
          }
          customersQb.write("       </"+customerRequest+">\r\n");
          customersQb.write("    </"+customerRequest+"Rq>\r\n");
        }
     
    }
    catch (Exception exc)
    {
      this.handleException(exc);
    }
  }


    public void createNewCustomerLines(XmlCustomer customer, FileWriter customersQb) {
        boolean isCanadian = getCountryCode().compareToIgnoreCase("CA") == 0;
        boolean isUK = getCountryCode().compareToIgnoreCase("UK") == 0;
        try {
			DecimalFormat decimal = new DecimalFormat("######0.00");
			String posTaxCode = customer.getCustomerTaxCode();
			String taxCode = "\"" + fixString(posTaxCode) + "\"";
			if (posTaxCode.compareToIgnoreCase("Exempt") == 0) {
				taxCode = "";
			}
			String customerFullCode = fixString(customer.getCustomerId());
			List<String> codeList = new ArrayList<String>(Arrays.asList(customerFullCode.split(":")));
			boolean hasJob = false;
			String customerCode = "";
			String customerJob = "";
			// quickbooks does not accept names with more than one colon
			if (codeList.size() > 2) {
				addToText("Customer - " + customerFullCode + " contains more than two segments separated by a colon ':' which is not permitted by Quickbooks.\r\n");
				return;
			}
			if (codeList.size() == 2) {
				customerCode = codeList.get(0);
				customerJob = codeList.get(1);
				hasJob = true;
			} else {
				customerCode = codeList.get(0);
			}
            // skip customers that were already handled
            int found = newCustomers.indexOf(new NewCustomer(customerFullCode));
            if (found > -1) return;
			
            NewCustomer newCust = new NewCustomer(customerFullCode);
            newCustomers.add(newCust);

			if(customerFullCode.compareToIgnoreCase("CashSales") == 0) return;
			
			for (int x = 0; x < codeList.size(); x++) {
				String customerSearchCode = "";
				if (hasJob == true && x == 1) {
					customerSearchCode = customerFullCode;
				} else {
					customerSearchCode += customerCode;
				}

				String customerRequest = null;
				String customerListId = null;
				String customerEditSequence = null;
				
				customer.isChangedByPOS();
				String accountingRef = customer.getAccountingRef();
				accountingRef = accountingRef.trim();
				boolean isNew = accountingRef.isEmpty();
				
				if(customerCode.length() > 0) {
					// for a new customer add the customer to the Queue
					// if the posQbSettings do not have the noUpdateQbCustomers switch turned on
					if(isNew) {
						customerRequest = "CustomerAdd";
					} else {
						if(noUpdateQbCustomers == false) {
							String command = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>" + insertSpecial(translateSpecial(customerSearchCode)) + "</NAME>";
							command += addCountry();
							
							String customerQuery = commandReply(command);
							customerListId = getElement("ListID", customerQuery);
							customerEditSequence = getElement("EditSequence", customerQuery);

							if (customerListId != null && customerEditSequence != null && customerListId.length() != 0 && customerEditSequence.length() != 0) {
								// Quickbooks customer exists
								isNew = false;
								customerRequest = (hasJob && x == 0) ? null : "CustomerMod";
							} else {
								// Quickbooks customer was not found
								customerRequest = "CustomerAdd";
								isNew = true;
							}
						}
					}
					if (customerRequest != null) {
						customersQb.write("    <" + customerRequest + "Rq>" + "\r\n");
						customersQb.write("       <" + customerRequest + ">" + "\r\n");
						if (isNew == false) {
							customersQb.write("          <ListID>" + customerListId + "</ListID>" + "\r\n");
							customersQb.write("          <EditSequence>" + customerEditSequence + "</EditSequence>" + "\r\n");
						}
						// Add Parent & Job customers
						if (isNew) {
							if (hasJob) {
								if (x == 1) {
									customersQb.write("          <Name>" + insertSpecial(translateSpecial(customerJob)) + "</Name>" + "\r\n");
									customersQb.write("          <ParentRef>" + "\r\n");
									customersQb.write("             <FullName>" + insertSpecial(translateSpecial(customerCode)) + "</FullName>" + "\r\n");
									customersQb.write("          </ParentRef>" + "\r\n");
								} else {
									customersQb.write("          <Name>" + insertSpecial(translateSpecial(customerCode)) + "</Name>" + "\r\n");
								}
							} else {
								customersQb.write("          <Name>" + insertSpecial(translateSpecial(customerCode)) + "</Name>" + "\r\n");
							}
						}
						String companyName = translateSpecial(customer.getCustomerCompanyName());
						if (companyName.length() > 40) {
							companyName = companyName.substring(0, 40);
						}
						customersQb.write("          <CompanyName>" + insertSpecial(translateSpecial(companyName)) + "</CompanyName>" + "\r\n");
						customersQb.write("          <FirstName>" + insertSpecial(translateSpecial(customer.getCustomerFirstName())) + "</FirstName>" + "\r\n");
						customersQb.write("          <MiddleName>" + insertSpecial(translateSpecial(customer.getCustomerMiddleName())) + "</MiddleName>" + "\r\n");
						customersQb.write("          <LastName>" + insertSpecial(translateSpecial(customer.getCustomerLastName())) + "</LastName>" + "\r\n");
						customersQb.write("          <BillAddress>" + "\r\n");
						String[] address = new String[4];
						int count = 0;
						address[0] = "";
						address[1] = "";
						address[2] = "";
						address[3] = "";
		
						if (companyName.length() > 1) {
							address[count] = insertSpecial(companyName);
							count++;
						}
		
						String customerName;
		
						customerName = insertSpecial(customer.getCustomerFirstName() + " ");
		
						String middle = customer.getCustomerMiddleName();
						if (middle != null && middle.compareToIgnoreCase(" ") > 0) customerName += insertSpecial(middle) + " ";
						customerName += insertSpecial(customer.getCustomerLastName());
						customerName = customerName.trim();
						if (customerName.length() > 0) {
							address[count] = customerName;
							count++;
						}
		
						address[count] = insertSpecial(customer.getCustomerAddress1());
						count++;
						address[count] = insertSpecial(customer.getCustomerAddress2());
						count++;
		
						if (address[0] != null && address[0].length() > 0) {
							customersQb.write("              <Addr1>" + address[0] + "</Addr1>" + "\r\n");
						}
						if (address[1] != null && address[1].length() > 0) {
							customersQb.write("              <Addr2>" + address[1] + "</Addr2>" + "\r\n");
						}
						if (address[2] != null && address[2].length() > 0) {
							customersQb.write("              <Addr3>" + address[2] + "</Addr3>" + "\r\n");
						}
						if (address[3] != null && address[3].length() > 0) {
							customersQb.write("              <Addr4>" + address[3] + "</Addr4>" + "\r\n");
						}
		
						customersQb.write("              <City>" + insertSpecial(translateSpecial(customer.getCustomerCity())) + "</City>" + "\r\n");
						if(isCanadian) {
							customersQb.write("              <Province>" + translateSpecial(customer.getCustomerState()) + "</Province>" + "\r\n");
						}
						if(isUK) {
							customersQb.write("              <County>" + translateSpecial(customer.getCustomerState()) + "</County>" + "\r\n");
						}
						if(isUS() || isUK7() || isCA7()) {
							customersQb.write("              <State>" + translateSpecial(customer.getCustomerState()) + "</State>" + "\r\n");
						}
						customersQb.write("              <PostalCode>" + translateSpecial(customer.getCustomerZip()) + "</PostalCode>" + "\r\n");
						customersQb.write("          </BillAddress>" + "\r\n");
						customersQb.write("          <Phone>" + translateSpecial(customer.getCustomerPhone()) + "</Phone>" + "\r\n");
						customersQb.write("          <Fax>" + translateSpecial(customer.getCustomerFax()) + "</Fax>" + "\r\n");
						customersQb.write("          <Email>" + insertSpecial(translateSpecial(customer.getCustomerEmail())) + "</Email>" + "\r\n");
						customersQb.write("          <Contact>" + insertSpecial(translateSpecial(customer.getCustomerContact())) + "</Contact>" + "\r\n");
						String terms = customer.getCustomerTerms();
						if (terms.length() > 0) customersQb.write("          <TermsRef><FullName>" + insertSpecial(translateSpecial(terms)) + "</FullName></TermsRef>" + "\r\n");
		
						String taxable = "Tax";
						if (customer.getCustomerTaxCode().compareToIgnoreCase("Exempt") == 0) {
							taxable = "Non";
						}
						if(isNew) {
							if(isUS()) {
								customersQb.write("          <SalesTaxCodeRef>" + "\r\n");
								customersQb.write("              <FullName>" + taxable + "</FullName>" + "\r\n");
								customersQb.write("          </SalesTaxCodeRef>" + "\r\n");
								customersQb.write("          <ItemSalesTaxRef>" + "\r\n");
								customersQb.write("              <FullName>" + customer.getCustomerTaxCode() + "</FullName>" + "\r\n");
								customersQb.write("          </ItemSalesTaxRef>" + "\r\n");
							}
						}
						customersQb.write("          <CreditLimit>" + decimal.format(customer.getCustomerCreditLimit()) + "</CreditLimit>" + "\r\n");
						customersQb.write("       </" + customerRequest + ">" + "\r\n");
						customersQb.write("    </" + customerRequest + "Rq>" + "\r\n");
					}
				}
			}
        } catch (Exception e) { handleException(e); }
    }

  

  public void createCustomerInvoiceLines(XmlInvoice head, String cashAccount, FileWriter invoiceSalesQB, FileWriter customersQB,
		  SalesSummary summary, String glDepartment, String site)
  {
    boolean isCanadian = getCountryCode().compareToIgnoreCase("CA") == 0;
    boolean isUK = getCountryCode().compareToIgnoreCase("UK") == 0;
    boolean doSites = false;
    Site thisSite = (Site)(sitesHashtable.get(site));
    String itemSite = "";

    if ( (thisSite != null) && (thisSite.itemSite.length() > 0) )
    {
      itemSite = thisSite.itemSite;
      doSites = true;
    }

    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      DecimalFormat df = new DecimalFormat("######0.00");
      DecimalFormat quantityDecimal = new DecimalFormat("######0.00000");
      String tax_code = null;

      till = head.getZTill();
      long sequence = head.getZSequence();
      XmlCustomer customer = head.getCustomer();
      long invoiceNumber = head.getInvoiceNumber();
      String customerCode = customer.getCustomerId();
      String customerAccountingRef = customer.getAccountingRef();
      boolean useCustomerAccountingRef = ((customerCode.equals("CashSales") == false) && (customerAccountingRef != null) && !customerAccountingRef.isEmpty());

      GregorianCalendar date = head.getDateInvoiced();
      Timestamp dateDue = head.getDateDue();
      Timestamp discountDue = head.getDiscountDue();
      String dateDueString = "";
      if (dateDue != null)
      {
        dateDueString = sdf.format(dateDue.getTime());
      }
      String discountDueString = "";
      if (discountDue != null)
      {
        discountDueString = sdf.format(discountDue.getTime());
      }
      XmlTendering tendering = head.getTendering();

      boolean isCash = tendering.isCashSale();
      if (!isCash)
      {
        String requestTag = "Invoice";

        if (head.isCreditMemo())
        {
          requestTag = "CreditMemo";
        }

        List taxesList = head.getTaxes();
        int taxLen = taxesList.size();
        List lineItemList = head.getLineItems();

        if (!isCanadian && !isUK && subtotalItems)
        {
          Collections.sort(lineItemList, new LineItemSortOrder());
        }
        int itemsLen = lineItemList.size();
        int distributions = taxLen + itemsLen;

        String arAccount = "";
        String cashTenderAccount = "";
        String cashTenderCode = "";
        double paymentAmount = 0;
        String paymentMethodIdRef = null;
        String paymentMethodNameRef = null;
        List tenderList = tendering.getTenders();
        int tenderLen = tenderList.size();

        double cashTenderTotal = getCashTenderTotal(head);
        double tipsTenderTotal = getTipsTenderTotal(head);
        double arTenderTotal = getARTenderTotal(head);
        double invoiceTotal = getInvoiceLineItemTotal(lineItemList);

        double arCashGratuityTotal = 0.0d;
        boolean hasARZeroBalance = hasARZeroBalance(head);
        boolean hasGratuity = false;
        if ( (cashTenderTotal < -0.0001d) && ( (arTenderTotal > invoiceTotal) || (hasARZeroBalance) ) )
        {
          hasGratuity = true;
        }

        boolean hasTipsTenderGratuity = false;
        if ( (tipsTenderTotal < -0.0001d) && ( (arTenderTotal > invoiceTotal) || (hasARZeroBalance) ) )
        {
          hasTipsTenderGratuity = true;
        }


        boolean hasSale = false;
        boolean hasCredit = false;

        if (invoiceTotal <= 0.0d)
        {
          for (int i = 0; i < tenderLen; i++)
          {
            XmlTender tender = (XmlTender)tenderList.get(i);

            if (tender.getAmount() < -0.0001d)
            {
              hasCredit = true;
            } else if (tender.getAmount() > 0.0001d)
            {
              hasSale = true;
            }
          }
        }

        boolean hasLines = false;
        for (int i = 0; i < tenderLen; i++)
        {
          XmlTender tender = (XmlTender)tenderList.get(i);

          if ( (arAccount.length() == 0) && (tender.isAccountsReceivable() == true) )
          {
            arAccount = tender.getGlAccountNumber();
          }
          if ( !tender.isAccountsReceivable() )
          {
            if (usePaymentItems && (paymentItemsList != null) )
            {
              QbPaymentItem thisPaymentItem = (QbPaymentItem)(paymentItemsList.get(tender.getTenderCode()));

              if (thisPaymentItem == null)
              {
                handleResult("Payment Item matching Tendercode = " + tender.getTenderCode() + " not found at QuickBooks Site = " + site);
                error = true;
                break;
              }
              paymentMethodIdRef = thisPaymentItem.paymentMethodId;
              paymentMethodNameRef = thisPaymentItem.paymentMethodName;
            }
            if ( (tender.getAmount() < 0.0) || (tender.getAmount() > 0.0) )
            {
              paymentAmount += tender.getAmount();
            }
            if (head.isCreditMemo())
            {
              String creditAccount = insertSpecial(tender.getGlAccountNumber());
              String debitAccount = defaultArAccount;
              double tenderTotal = tender.getAmount();

              if (hasSale && hasCredit)
              {
                debitAccount = insertSpecial(tender.getGlAccountNumber());
                creditAccount = insertSpecial(cashAccount);
              } else if (tenderTotal > 0.0d)
              {
                debitAccount = insertSpecial(cashAccount);
                creditAccount = insertSpecial(tender.getGlAccountNumber());
              }

              if (tenderTotal < 0.0d)
              {
                tenderTotal = tenderTotal * -1.0d;
              }

              invoiceSalesQB.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
              invoiceSalesQB.write("       <JournalEntryAdd>\r\n");
              invoiceSalesQB.write("           <TxnDate>" + sdf.format(date.getTime()) + "</TxnDate>\r\n");
              invoiceSalesQB.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");
              invoiceSalesQB.write("           <JournalDebitLine>\r\n");
              invoiceSalesQB.write("               <AccountRef>\r\n");
              invoiceSalesQB.write("                  <FullName>" + debitAccount + "</FullName>\r\n");
              invoiceSalesQB.write("               </AccountRef>\r\n");
              invoiceSalesQB.write("               <Amount>" + df.format(tenderTotal) + "</Amount>\r\n");
              invoiceSalesQB.write("               <Memo>" + insertSpecial(tender.getTenderCode()) + " " + insertSpecial(tender.getTenderDescription()) + "</Memo>\r\n");
              invoiceSalesQB.write("               <EntityRef>\r\n");
              if (useCustomerAccountingRef)
              {
                invoiceSalesQB.append("                <ListID>" + customerAccountingRef + "</ListID>\r\n");
              } else {
                invoiceSalesQB.write("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
              }
              invoiceSalesQB.write("               </EntityRef>\r\n");
              if (glDepartment.length() > 0)
              {
                invoiceSalesQB.write("           <ClassRef>\r\n");
                invoiceSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
                invoiceSalesQB.write("           </ClassRef>\r\n");
              }
              invoiceSalesQB.write("           </JournalDebitLine>\r\n");
              invoiceSalesQB.write("           <JournalCreditLine>\r\n");
              invoiceSalesQB.write("               <AccountRef>\r\n");
              invoiceSalesQB.write("                  <FullName>" + creditAccount + "</FullName>\r\n");
              invoiceSalesQB.write("               </AccountRef>\r\n");
              invoiceSalesQB.write("               <Amount>" + df.format(tenderTotal) + "</Amount>\r\n");
              invoiceSalesQB.write("               <Memo>" + insertSpecial(tender.getTenderCode()) + " " + insertSpecial(tender.getTenderDescription()) + "</Memo>\r\n");
              invoiceSalesQB.write("               <EntityRef>\r\n");
              if (useCustomerAccountingRef)
              {
                invoiceSalesQB.append("                <ListID>" + customerAccountingRef + "</ListID>\r\n");
              } else {
                invoiceSalesQB.write("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
              }
              invoiceSalesQB.write("               </EntityRef>\r\n");
              if (glDepartment.length() > 0)
              {
                invoiceSalesQB.write("           <ClassRef>\r\n");
                invoiceSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
                invoiceSalesQB.write("           </ClassRef>\r\n");
              }
              invoiceSalesQB.write("           </JournalCreditLine>\r\n");
              invoiceSalesQB.write("       </JournalEntryAdd>\r\n");
              invoiceSalesQB.write("    </JournalEntryAddRq>\r\n");
            } else {
              if ( (!hasGratuity && !hasTipsTenderGratuity) || ( (hasGratuity) && !(tender.isAccountsReceivable()) ) || ( (hasTipsTenderGratuity) && !(tender.isAccountsReceivable()) ) )
              {
                TenderNode tenderNode = new TenderNode(date, tender.getTenderCode(), tender.getAmount(), tender.getGlAccountNumber(), tender.getTenderDescription());

                // A tips tender on a zero-balance AR invoice is not added to the summary
                if ( ( (tenderNode.description.compareToIgnoreCase("Tips Tender") == 0) && hasARTender(head) && hasARZeroBalance ) )
                {
                } else if ( (tenderNode.description.compareToIgnoreCase("Cash Gratuity Tender") == 0) && hasARTender(head) && hasARZeroBalance )
                {
                  cashTenderAccount = tenderNode.glAccount;
                  cashTenderCode = tenderNode.code;
                } else if ( hasARTender(head) && (tenderNode.description.compareTo("Cash Gratuity Tender") == 0) )
                {
                  cashTenderAccount = tenderNode.glAccount;
                  arCashGratuityTotal = tenderNode.total;
                  if (arCashGratuityTotal < -0.001d)
                  {
                    arCashGratuityTotal = arCashGratuityTotal * -1.0d;
                  }
                } else if (!usePaymentItems || ((hasGratuity || hasTipsTenderGratuity) && !hasARZeroBalance)) { // else its ReceivePayment posts it
                   summary.addTenderNode(tenderNode);
                }
              }
            }
          }
        }

        StringBuffer invoiceSales = new StringBuffer();
        if (itemsLen > 0)
        {
          invoiceSales.append("    <" + requestTag + "AddRq requestID=\"Invoice number " + invoiceNumber + "\">\r\n");
          invoiceSales.append("        <" + requestTag + "Add>\r\n");
          invoiceSales.append("            <CustomerRef>\r\n");
          if (useCustomerAccountingRef)
          {
            invoiceSales.append("                <ListID>" + customerAccountingRef + "</ListID>\r\n");
          } else {
            invoiceSales.append("                <FullName>" + insertSpecial(translateSpecial(customerCode)) + "</FullName>\r\n");
          }
          invoiceSales.append("            </CustomerRef>\r\n");
          if (glDepartment.length() > 0)
          {
            invoiceSales.append("           <ClassRef>\r\n");
            invoiceSales.append("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
            invoiceSales.append("           </ClassRef>\r\n");
          }
          if (arAccount.length() > 0)
          {
            invoiceSales.append("            <ARAccountRef>\r\n");
            invoiceSales.append("               <FullName>" + insertSpecial(arAccount) + "</FullName>\r\n");
            invoiceSales.append("            </ARAccountRef>\r\n");
          }
          invoiceSales.append("            <TxnDate>" + sdf.format(date.getTime()) + "</TxnDate>\r\n");

          if (useInvoiceNumber)
          {
            invoiceSales.append("            <RefNumber>" + invoiceNumber + "</RefNumber>\r\n");
          }

          String customerTerms = customer.getCustomerTerms();
          if ( (customerTerms != null) && (!customerTerms.isEmpty())  )
          {
            invoiceSales.append("              <TermsRef>\r\n");
            invoiceSales.append("                 <FullName>" + insertSpecial(customerTerms) + "</FullName>\r\n");
            invoiceSales.append("              </TermsRef>\r\n");
          }
          if (!defaultSalesRep.isEmpty())
          {
            invoiceSales.append("            <SalesRepRef>\r\n");
            invoiceSales.append("                <FullName>" + defaultSalesRep + "</FullName>\r\n");
            invoiceSales.append("            </SalesRepRef>\r\n");
          }

          String taxable = "Tax";
          String customerTaxCode = fixString(customer.getCustomerTaxCode());

          if (customerTaxCode.compareToIgnoreCase("Exempt") == 0)
          {
            taxable = "Non";
            invoiceSales.append("            <Memo>" + till + sequence + "</Memo>\r\n");
          } else {
            if (isCanadian)
            {
              invoiceSales.append("            <Memo>" + till + sequence + "</Memo>\r\n");
              invoiceSales.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");
            }
            if ( isUS() )
            {
               invoiceSales.append("            <ItemSalesTaxRef>\r\n");
               invoiceSales.append("                <FullName>" + taxItemCode + "</FullName>\r\n");
               invoiceSales.append("            </ItemSalesTaxRef>\r\n");
               invoiceSales.append("            <Memo>" + till + sequence + "</Memo>\r\n");
               invoiceSales.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");
               invoiceSales.append("             <CustomerSalesTaxCodeRef>\r\n");
               invoiceSales.append("                 <FullName>" + taxable + "</FullName>\r\n");
               invoiceSales.append("             </CustomerSalesTaxCodeRef>\r\n");
            }
          }

          double vat1Total = 0.0d;
          double vat2Total = 0.0d;
          ItemNode lastItem = null;
          Boolean subTotalBreak = null;

          for (int i = 0; i < itemsLen; i += 1)
          {
            XmlLineItem lineItem = (XmlLineItem)lineItemList.get(i);

            ItemNode itemNode = new ItemNode(date, lineItem.getItem(), lineItem.getDescription(), lineItem.getQuantity(),
                                             lineItem.getLineTotal(), lineItem.getSalesAccount(), lineItem.isTaxable(), lineItem.getSerialNumber(),
                                             lineItem.getVat1(), lineItem.getVat2(), lineItem.getItemType(), lineItem.getItemAccountingRef());

            if (!isCanadian && !isUK && subtotalItems)
            {
              if (subTotalBreak != null)
              {
                if (itemNode.taxable != subTotalBreak.booleanValue())
                {
                  subTotalBreak = new Boolean(itemNode.taxable);
                  invoiceSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
                  invoiceSalesQB.write("             <ItemRef>\r\n");
                  invoiceSalesQB.write("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                  invoiceSalesQB.write("             </ItemRef>\r\n");
                  invoiceSalesQB.write("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                  invoiceSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
                }
              } else {
                subTotalBreak = new Boolean(itemNode.taxable);
              }
            }

            itemNode.isStock = lineItem.isStock();
            int tax = 25;

            if (itemNode.taxable)
            {
              tax = 1;
            }
            tax_code = lineItem.getTaxCode();
            String groupTag = "";
            boolean groupItem = lineItem.isGroup();
            if (groupItem)
            {
              groupTag = "Group";
            } else if (itemNode.itemType.compareToIgnoreCase("DISCOUNT") != 0)
            {
              lastItem = itemNode;
            }

            boolean addLine = true;
            if ( !groupItem && addLine)
            {
              if (!hasLines) {
                invoiceSalesQB.write(invoiceSales.toString());
                hasLines = true;
              }

              invoiceSalesQB.write("          <" + requestTag + "Line" + groupTag + "Add>\r\n");
              invoiceSalesQB.write("             <ItemRef>\r\n");
              if ( (itemNode.accountingRef != null) && (!itemNode.accountingRef.isEmpty()) )
              {
                invoiceSalesQB.write("                 <ListID>" + itemNode.accountingRef +"</ListID>\r\n");
              } else {
                invoiceSalesQB.write("                 <FullName>" + insertSpecial(itemNode.code) + "</FullName>\r\n");
              }
              invoiceSalesQB.write("             </ItemRef>\r\n");

              String description = itemNode.description;
              String serialNumber = itemNode.serialNumber;

              if (serialNumber != null)
              {
                if (serialNumber.trim().length() > 0)
                {
                  description += "  " + serialNumber;
                }
              }

              invoiceSalesQB.write("             <Desc>" + insertSpecial(translateSpecial(description)) + "</Desc>\r\n");
              if ( (itemNode.quantity != 0.0d) && !groupItem && (itemNode.itemType.compareToIgnoreCase("Discount") != 0))
              {
                if (head.isCreditMemo())
                {
                  invoiceSalesQB.write("             <Quantity>" + quantityDecimal.format(itemNode.quantity * -1.0d) + "</Quantity>\r\n");
                } else {
                  invoiceSalesQB.write("             <Quantity>" + quantityDecimal.format(itemNode.quantity) + "</Quantity>\r\n");
                }
              }
              if (glDepartment.length() > 0)
              {
                invoiceSalesQB.write("           <ClassRef>\r\n");
                invoiceSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
                invoiceSalesQB.write("           </ClassRef>\r\n");
              }
              if (head.isCreditMemo())
              {
                invoiceSalesQB.write("             <Amount>" + df.format(itemNode.total * -1.0d) + "</Amount>\r\n");
              } else {
                invoiceSalesQB.write("             <Amount>" + df.format(itemNode.total) + "</Amount>\r\n");
              }
              if (doSites && itemNode.isStock)
              {
                invoiceSalesQB.write("           <InventorySiteRef>\r\n");
                invoiceSalesQB.write("               <FullName>" + insertSpecial(itemSite) + "</FullName>\r\n");
                invoiceSalesQB.write("           </InventorySiteRef>\r\n");
              }
              if ( isUS() )
              {
                String itemTaxCode;

                if (itemNode.taxable)
                {
                  itemTaxCode = "Tax";
                } else {
                 itemTaxCode = "Non";
                }
                invoiceSalesQB.write("             <SalesTaxCodeRef>\r\n");
                invoiceSalesQB.write("                 <FullName>" + insertSpecial(itemTaxCode) + "</FullName>\r\n");
                invoiceSalesQB.write("             </SalesTaxCodeRef>\r\n");
              }

              if ((isCanadian || isUK) && !itemNode.taxable)
              {
                invoiceSalesQB.write("             <TaxCodeRef>\r\n");
                invoiceSalesQB.write("                 <FullName>E</FullName>\r\n");
                invoiceSalesQB.write("             </TaxCodeRef>\r\n");
              }

              if ( (countryCode.compareToIgnoreCase("UK7") == 0) || (countryCode.compareToIgnoreCase("CA7") == 0) )
              {
                invoiceSalesQB.write("            <SalesTaxCodeRef>\r\n");
                invoiceSalesQB.write("                <FullName>" + tax_code + "</FullName>\r\n");
                invoiceSalesQB.write("            </SalesTaxCodeRef>\r\n");
              }

              invoiceSalesQB.write("           <Other2>" + insertSpecial(site) + "</Other2>\r\n");
              invoiceSalesQB.write("          </" + requestTag + "Line" + groupTag + "Add>\r\n");

              vat1Total +=  itemNode.vat1;
              vat2Total +=  itemNode.vat2;
            }
          }

          if (!isCanadian && !isUK && subtotalItems)
          {
            if (subTotalBreak != null)
            {
                invoiceSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
                invoiceSalesQB.write("             <ItemRef>\r\n");
                invoiceSalesQB.write("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                invoiceSalesQB.write("             </ItemRef>\r\n");
                invoiceSalesQB.write("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                invoiceSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
            }
          }

          if (hasGratuity || hasTipsTenderGratuity)
          {
            invoiceSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
            invoiceSalesQB.write("             <ItemRef>\r\n");
            invoiceSalesQB.write("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
            invoiceSalesQB.write("             </ItemRef>\r\n");
            invoiceSalesQB.write("             <Desc>Customer Account Gratuity</Desc>\r\n");
            invoiceSalesQB.write("             <Quantity>" + df.format(1) + "</Quantity>\r\n");
            if (glDepartment.length() > 0)
            {
              invoiceSalesQB.write("           <ClassRef>\r\n");
              invoiceSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
              invoiceSalesQB.write("           </ClassRef>\r\n");
            }
            if (hasGratuity)
            {
              invoiceSalesQB.write("             <Amount>" + df.format(cashTenderTotal * -1.0d) + "</Amount>\r\n");
            } else if (hasTipsTenderGratuity)
            {
              invoiceSalesQB.write("             <Amount>" + df.format(tipsTenderTotal * -1.0d) + "</Amount>\r\n");
            }
            invoiceSalesQB.write("             <SalesTaxCodeRef>\r\n");
            invoiceSalesQB.write("                 <FullName>Non</FullName>\r\n");
            invoiceSalesQB.write("             </SalesTaxCodeRef>\r\n");
            invoiceSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
          }
          if (head.isCreditMemo())
          {
            vat1Total = vat1Total * -1.0d;
            vat2Total = vat2Total * -1.0d;
          }

          if ((hasLines) && (isCanadian || isUK))
          {
            invoiceSalesQB.write("          <Tax1Total>" + df.format(vat1Total) + "</Tax1Total>\r\n");

            if (isUK)
            {
              invoiceSalesQB.write("          <AmountIncludesVAT>false</AmountIncludesVAT>");
            } else
            {
              invoiceSalesQB.write("          <Tax2Total>" + df.format(vat2Total) + "</Tax2Total>\r\n");
            }
          }

          if (isUS())
          {
            for (int i = 0; i < taxLen; i++) {
              XmlTax tax = (XmlTax)taxesList.get(i);
              TaxNode taxNode = new TaxNode(date, tax.getTaxingAuthorityCode(), tax.getTax(), tax.getGlAccountNumber());

              if (!hasLines) {
                invoiceSalesQB.write(invoiceSales.toString());
                hasLines = true;
              }
              invoiceSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
              invoiceSalesQB.write("             <ItemRef>\r\n");
              invoiceSalesQB.write("                 <FullName>" + insertSpecial(taxNode.code) + "</FullName>\r\n");
              invoiceSalesQB.write("             </ItemRef>\r\n");
              invoiceSalesQB.write("             <Amount>" + df.format(head.isCreditMemo() ? taxNode.total * -1.0d : taxNode.total) + "</Amount>\r\n");
              invoiceSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
            }
          }

          if (hasLines)
          {
            invoiceSalesQB.write("        </" + requestTag + "Add>\r\n");
            invoiceSalesQB.write("    </" + requestTag + "AddRq>\r\n");
          }
        }

        if ( ( (paymentAmount > 0.0001d) || (paymentAmount < -0.0001d) ) && ( (!hasGratuity && !hasTipsTenderGratuity) || ( (hasGratuity || hasTipsTenderGratuity) && hasARZeroBalance) ) )
        {
          String command = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>" + insertSpecial(customerCode) + "</NAME>";
          command += addCountry();
          String customerQuery = commandReply(command);
          String customerListId = getElement("ListID", customerQuery);

          invoiceSalesQB.write("      <ReceivePaymentAddRq>\r\n");
          invoiceSalesQB.write("        <ReceivePaymentAdd>\r\n");
          invoiceSalesQB.write("            <CustomerRef>\r\n");
          if ( (customerListId != null) && (customerListId.length() > 0) )
          {
            invoiceSalesQB.write("               <ListID>" + customerListId + "</ListID>\r\n");
          } else {
            invoiceSalesQB.write("               <FullName>" + insertSpecial(translateSpecial(customerCode)) + "</FullName>\r\n");
          }
          invoiceSalesQB.write("            </CustomerRef>\r\n");
          if ( (arAccount != null) && (!arAccount.isEmpty()) )
          {
            invoiceSalesQB.write("           <ARAccountRef>\r\n");
            invoiceSalesQB.write("               <FullName>" + insertSpecial(arAccount) + "</FullName>\r\n");
            invoiceSalesQB.write("           </ARAccountRef>\r\n");
          }
          invoiceSalesQB.write("            <TxnDate>" + sdf.format(date.getTime()) + "</TxnDate>\r\n");
          if (useInvoiceNumber)
          {
            invoiceSalesQB.write("            <RefNumber>" + head.getInvoiceNumber() + "</RefNumber>\r\n");
          }
          invoiceSalesQB.write("            <TotalAmount>" + df.format(paymentAmount) + "</TotalAmount>\r\n");
          if (usePaymentItems)
          {
            invoiceSalesQB.write("           <PaymentMethodRef>\r\n");
            invoiceSalesQB.write("               <ListID>" + paymentMethodIdRef + "</ListID>\r\n");
            invoiceSalesQB.write("               <FullName>" + insertSpecial(paymentMethodNameRef) + "</FullName>\r\n");
            invoiceSalesQB.write("           </PaymentMethodRef>\r\n");
          }
          invoiceSalesQB.write("            <Memo>" + till + sequence + "</Memo>\r\n");
          if ( !head.isCreditMemo() && !usePaymentItems )
          {
            invoiceSalesQB.write("            <DepositToAccountRef>\r\n");
            invoiceSalesQB.write("                    <FullName>" + insertSpecial(cashAccount) + "</FullName>\r\n");
            invoiceSalesQB.write("            </DepositToAccountRef>\r\n");
          }
          invoiceSalesQB.write("            <IsAutoApply>true</IsAutoApply>\r\n");
          invoiceSalesQB.write("        </ReceivePaymentAdd>\r\n");
          invoiceSalesQB.write("      </ReceivePaymentAddRq>\r\n");

          if ( (hasGratuity || hasTipsTenderGratuity) && hasARZeroBalance && !cashTenderCode.isEmpty() && !cashTenderAccount.isEmpty())
          {
            invoiceSalesQB.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
            invoiceSalesQB.write("       <JournalEntryAdd>\r\n");
            invoiceSalesQB.write("           <TxnDate>" + sdf.format(date.getTime()) + "</TxnDate>\r\n");
            invoiceSalesQB.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");
            invoiceSalesQB.write("           <JournalDebitLine>\r\n");
            invoiceSalesQB.write("               <AccountRef>\r\n");
            invoiceSalesQB.write("                  <FullName>AccuPOS Tips Payable</FullName>\r\n");
            invoiceSalesQB.write("               </AccountRef>\r\n");
            invoiceSalesQB.write("               <Amount>" + df.format(cashTenderTotal * -1.0d) + "</Amount>\r\n");
            invoiceSalesQB.write("               <Memo>AccuPOS Gratuity for   Customer Invoice:" + head.getInvoiceNumber() + "</Memo>\r\n");
            if (glDepartment.length() > 0)
            {
              invoiceSalesQB.write("           <ClassRef>\r\n");
              invoiceSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
              invoiceSalesQB.write("           </ClassRef>\r\n");
            }
            invoiceSalesQB.write("           </JournalDebitLine>\r\n");
            invoiceSalesQB.write("           <JournalCreditLine>\r\n");
            invoiceSalesQB.write("               <AccountRef>\r\n");
            invoiceSalesQB.write("                  <FullName>" + insertSpecial(cashTenderAccount) + "</FullName>\r\n");
            invoiceSalesQB.write("               </AccountRef>\r\n");
            invoiceSalesQB.write("               <Amount>" + df.format(cashTenderTotal * -1.0d) + "</Amount>\r\n");
            invoiceSalesQB.write("               <Memo>AccuPOS Gratuity for   Customer Invoice:" + head.getInvoiceNumber() + "</Memo>\r\n");
            invoiceSalesQB.write("               <EntityRef>\r\n");
            invoiceSalesQB.write("                   <FullName>" + insertSpecial(cashTenderCode) + "</FullName>\r\n");
            invoiceSalesQB.write("               </EntityRef>\r\n");
            if (glDepartment.length() > 0)
            {
              invoiceSalesQB.write("           <ClassRef>\r\n");
              invoiceSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
              invoiceSalesQB.write("           </ClassRef>\r\n");
            }
            invoiceSalesQB.write("           </JournalCreditLine>\r\n");
            invoiceSalesQB.write("       </JournalEntryAdd>\r\n");
            invoiceSalesQB.write("    </JournalEntryAddRq>\r\n");
          }
        }

        if (arCashGratuityTotal > 0.0d)
        {
            invoiceSalesQB.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
            invoiceSalesQB.write("       <JournalEntryAdd>\r\n");
            invoiceSalesQB.write("           <TxnDate>" + sdf.format(date.getTime()) + "</TxnDate>\r\n");
            invoiceSalesQB.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");
            invoiceSalesQB.write("           <JournalDebitLine>\r\n");
            invoiceSalesQB.write("               <AccountRef>\r\n");
            invoiceSalesQB.write("                  <FullName>AccuPOS Tips Payable</FullName>\r\n");
            invoiceSalesQB.write("               </AccountRef>\r\n");
            invoiceSalesQB.write("               <Amount>" + df.format(arCashGratuityTotal) + "</Amount>\r\n");
            invoiceSalesQB.write("               <Memo>" + translateSpecial("AccuPOS Gratuity") + "</Memo>\r\n");
            if (glDepartment.length() > 0)
            {
              invoiceSalesQB.write("           <ClassRef>\r\n");
              invoiceSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
              invoiceSalesQB.write("           </ClassRef>\r\n");
            }
            invoiceSalesQB.write("           </JournalDebitLine>\r\n");
            invoiceSalesQB.write("           <JournalCreditLine>\r\n");
            invoiceSalesQB.write("               <AccountRef>\r\n");
            invoiceSalesQB.write("                  <FullName>" + insertSpecial(cashTenderAccount) + "</FullName>\r\n");
            invoiceSalesQB.write("               </AccountRef>\r\n");
            invoiceSalesQB.write("               <Amount>" + df.format(arCashGratuityTotal) + "</Amount>\r\n");
            invoiceSalesQB.write("               <Memo>" + translateSpecial("AccuPOS Gratuity") +"</Memo>\r\n");
            invoiceSalesQB.write("               <EntityRef>\r\n");
            invoiceSalesQB.write("                   <FullName>" + insertSpecial("CS") + "</FullName>\r\n");
            invoiceSalesQB.write("               </EntityRef>\r\n");
            if (glDepartment.length() > 0)
            {
              invoiceSalesQB.write("           <ClassRef>\r\n");
              invoiceSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
              invoiceSalesQB.write("           </ClassRef>\r\n");
            }
            invoiceSalesQB.write("           </JournalCreditLine>\r\n");
            invoiceSalesQB.write("       </JournalEntryAdd>\r\n");
            invoiceSalesQB.write("    </JournalEntryAddRq>\r\n");
        }
      }
    } catch (Exception theException) {
      handleException(theException);
    }
  }


    /**
     * Helper methods that total and classify the tenders, line items and taxes of an invoice,
     * and that decide whether an invoice should be treated as a credit memo.
     */


   /**
    * Checks whether an invoice has non-cash tenders. Non-AR, non-CASH tenders.
    */
   public boolean checkForNonCashTenders(XmlInvoice head)
   {
      boolean hasNonCashTenders = false;
      
      XmlTendering tendering = head.getTendering();
      List tenderList = tendering.getTenders();
      int tenderLen = tenderList.size();

      // loop through the tenders
      for (int i=0; i<tenderLen; i++)
      {
         XmlTender tender = (XmlTender) tenderList.get(i);
         if (tender.isAccountsReceivable() == false && 
             tender.getTenderCode().compareToIgnoreCase("CS") != 0)
         {
            hasNonCashTenders = true;
         }
      }
      
      return hasNonCashTenders;
   }

   
   /**
    * Get the total of all cash tenders for an invoice.
    */
   public double getCashTenderTotal(XmlInvoice head)
   {
      double cashTenderTotal = 0.0;
      
      XmlTendering tendering = head.getTendering();
      List tenderList = tendering.getTenders();
      int tenderLen = tenderList.size();

      // loop through the tenders and calculate cash tender total
      for (int i=0; i<tenderLen; i++)
      {
         XmlTender tender = (XmlTender) tenderList.get(i);
         if (tender.getTenderCode().compareToIgnoreCase("CS") == 0)
         {
            cashTenderTotal += tender.getAmount();
         }
      }
      
      return cashTenderTotal;
   }

   
   
   /**
    * Get the total of all tips tenders
    */
   public double getTipsTenderTotal(XmlInvoice head)
   {
      double tipsTenderTotal = 0.0;
      
      XmlTendering tendering = head.getTendering();
      List tenderList = tendering.getTenders();
      int tenderLen = tenderList.size();

      // loop through the tenders and calculate tips tender total
      for (int i=0; i<tenderLen; i++)
      {
         XmlTender tender = (XmlTender) tenderList.get(i);
         if (tender.getTenderDescription().compareToIgnoreCase("Tips Tender") == 0)
         {
            tipsTenderTotal += tender.getAmount();
         }
      }
      
      return tipsTenderTotal;
   }

   
   /**
    * Get the total of all tips tenders
    */
   public double getTipsTenderTotal(SalesSummary summary)
   {
      double tipsTenderTotal = 0.0;
      
      ArrayList tenderList = summary.tender;
      int tenderLen = tenderList.size();

      // loop through the tenders and calculate tips tender total
      for (int i=0; i<tenderLen; i++)
      {
         TenderNode tender = (TenderNode) tenderList.get(i);
         if (tender.description.compareToIgnoreCase("Tips Tender") == 0)
         {
            tipsTenderTotal += tender.total;
         }
      }
      
      return tipsTenderTotal;
   }

   
   /**
    * Get the total of all AR tenders for an invoice.
    */
   public double getARTenderTotal(XmlInvoice head)
   {
      double arTenderTotal = 0.0;
      
      XmlTendering tendering = head.getTendering();
      List tenderList = tendering.getTenders();
      int tenderLen = tenderList.size();

      // loop through the tenders and calculate AR tender total
      for (int i=0; i<tenderLen; i++)
      {
         XmlTender tender = (XmlTender) tenderList.get(i);
         if (tender.isAccountsReceivable())
         {
            arTenderTotal += tender.getAmount();
         }
      }
      
      return arTenderTotal;
   }

   
   /**
    * Get the total of all the line item totals for an invoice.
    */
   public double getInvoiceLineItemTotal(List lineItems)
   {
      double lineItemsTotal = 0.0;
      int itemsLen = 0;
      
      if (lineItems != null)
      {
         itemsLen = lineItems.size();
         for (int i=0; i<itemsLen; i++)
         {
            XmlLineItem lineItem = (XmlLineItem) lineItems.get(i);
            lineItemsTotal += lineItem.getLineTotal();
         }
      }
      return lineItemsTotal;
   }

   
   /**
    * Get the total of all the taxes on an order.
    */
   public double getInvoiceTaxesTotal(List taxesList)
   {
      double taxTotal = 0.0;
      int taxLen = 0;
      
      taxLen = taxesList.size();
      for (int i=0; i<taxLen; i++)
      {
         XmlTax tax = (XmlTax) taxesList.get(i);
         taxTotal += tax.getTax();
      }
      return taxTotal;
   }

   
   /**
    * Check whether an order has an AR tender.
    */
   public boolean hasARTender(XmlInvoice head)
   {
      boolean hasARTender = false;
      
      XmlTendering tendering = head.getTendering();
      List tenderList = tendering.getTenders();
      int tenderLen = tenderList.size();

      // loop through the tenders looking for an AR tender
      for (int i=0; i<tenderLen; i++)
      {
         XmlTender tender = (XmlTender) tenderList.get(i);
         if (tender.isAccountsReceivable())
         {
            hasARTender = true;
            break;
         }
      }
      
      return hasARTender;
   }

   
   /**
    * Checks whether an invoice has AR tenders with a zero total balance.
    */
   public boolean hasARZeroBalance(XmlInvoice head)
   {
      double arTenderTotal = getARTenderTotal(head);
      boolean hasARZeroBalance = false;
      boolean hasARTender = false;
      
      XmlTendering tendering = head.getTendering();
      List tenderList = tendering.getTenders();
      int tenderLen = tenderList.size();

      // loop through the tenders looking for an AR tender
      for (int i=0; i<tenderLen; i++)
      {
         XmlTender tender = (XmlTender) tenderList.get(i);
         if (tender.isAccountsReceivable())
         {
            hasARTender = true;
            break;
         }
      }
      
      if (hasARTender && arTenderTotal > -0.0001 && arTenderTotal < 0.0001)
      {
         hasARZeroBalance = true;
      }
      
      return hasARZeroBalance;
   }

   
   /**
    * Determine if an order should be treated as a credit memo.
    * It is one when the order totals zero with negative taxes, or when the order
    * totals less than zero with negative or zero taxes.
    */
   public boolean treatAsCreditMemo(XmlInvoice head)
   {
      List lineItemList = head.getLineItems();
      double lineItemsTotal = getInvoiceLineItemTotal(lineItemList);
      
      List taxesList = head.getTaxes();
      double taxesTotal = getInvoiceTaxesTotal(taxesList);
      double orderTotal = lineItemsTotal + taxesTotal;
      
      if (orderTotal > -0.0001 && orderTotal < 0.0001 && taxesTotal < -0.0001)
      {
         return true;
      }
      
      if (orderTotal < -0.0001 && taxesTotal < -0.0001)
      {
         return true;
      }
      
      if (orderTotal > 0.0001 && taxesTotal > 0.0001 && lineItemsTotal < -0.0001)
      {
         return false;
      }
      
      if (orderTotal > -0.0001 && orderTotal < 0.0001 &&
          (taxesTotal > 0.0001 || (taxesTotal > -0.0001 && taxesTotal < 0.0001)))
      {
         return false;
      }
      
      if (orderTotal < -0.0001 && taxesTotal > -0.0001 && taxesTotal < 0.0001)
      {
         return true;
      }
      
      return false;
   }

   
   /**
    * Get right part of string starting from the last colon
    */
   public String parseFromLastColon(String text)
   {
      int pos = text.lastIndexOf(':');
      
      if (pos < 0)
      {
         return text;
      }
      else
      {
         pos++;
         if (pos < text.length())
         {
            return text.substring(pos);
         }
         else
         {
            return text;
         }
      }
   }


    public void createCustomerCashSaleLines(XmlInvoice head, String cashAccount, FileWriter cashSalesQB, FileWriter customersQB,
    		SalesSummary summary, String glDepartment, String site) {
    	boolean isCanadian = (getCountryCode().compareToIgnoreCase("CA") == 0);
    	boolean isUK = (getCountryCode().compareToIgnoreCase("UK") == 0);
    	boolean doSites = false;
    	Site thisSite = (Site) sitesHashtable.get(site);
    	String itemSite = "";
    	if (thisSite != null && thisSite.itemSite.length() > 0) {
    		itemSite = thisSite.itemSite;
    		doSites = true;
    	}
    	try {
    		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    		
    		DecimalFormat decimal = new DecimalFormat("######0.00"); // use this format for amounts/totals
    		DecimalFormat quantityDecimal = new DecimalFormat("######0.00000");
    		
    		String taxCode = null;
    		till = head.getZTill();
    		long sequence = head.getZSequence();
    		XmlCustomer customer = head.getCustomer();
    		long invoiceNumber =  head.getInvoiceNumber();
    		String customerCode = "CashSales";
    		String customerAccountingRef = "";
    		if (customer != null) { 
    			customerCode = customer.getCustomerId();
    			customerAccountingRef = customer.getAccountingRef();
    		}
    		if (customerCode == null || customerCode.isEmpty()) customerCode = "CashSales";
    		boolean useCustomerAccountingRef = (!customerCode.equals("CashSales") && (customerAccountingRef != null && !customerAccountingRef.isEmpty()));
    		GregorianCalendar date = head.getDateInvoiced();
    		XmlTendering tendering = head.getTendering();
    		boolean isCash = tendering.isCashSale();
    		boolean hasLines = false;

    		StringBuffer cashSales = new StringBuffer();
    		if (isCash) {

    			List taxesList = head.getTaxes();
    			double taxTotal = getInvoiceTaxesTotal(taxesList);
    			boolean treatAsCreditMemo = treatAsCreditMemo(head);

    			int taxLen = taxesList.size();
    			List lineItemList = head.getLineItems();
    			if (!isCanadian && !isUK && subtotalItems) {
    				Collections.sort(lineItemList, new LineItemSortOrder());
    			}
    			int itemsLen = lineItemList.size();
    			int distributions = taxLen + itemsLen;

    			String requestTag = "SalesReceipt";
    			if (treatAsCreditMemo) requestTag = "CreditMemo";

    			cashSales.append("    <" + requestTag + "AddRq requestID=\"Invoice number " + invoiceNumber + "\">\r\n");	
    			cashSales.append("        <" + requestTag + "Add>\r\n");
    			cashSales.append("            <CustomerRef>\r\n");
    			if (useCustomerAccountingRef) {
    				cashSales.append("                <ListID>" + customerAccountingRef + "</ListID>\r\n");
    			} else {
    				cashSales.append("                <FullName>"+ insertSpecial(translateSpecial(customerCode)) + "</FullName>\r\n");
    			}
    			cashSales.append("            </CustomerRef>\r\n");
    			if (glDepartment.length() > 0) {
    				cashSales.append("           <ClassRef>\r\n");
    				cashSales.append("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
    				cashSales.append("           </ClassRef>\r\n");
    			}
    			if (treatAsCreditMemo) {
    				cashSales.append("           <ARAccountRef>\r\n");
    				cashSales.append("               <FullName>" + translateSpecial(defaultArAccount) + "</FullName>\r\n");
    				cashSales.append("           </ARAccountRef>\r\n");
    			}
    			cashSales.append("            <TxnDate>" + format.format(date.getTime()) + "</TxnDate>\r\n");
    			if (useInvoiceNumber) {
    				cashSales.append("            <RefNumber>" + invoiceNumber + "</RefNumber>\r\n");
    			}
    			if (!defaultSalesRep.isEmpty()) {
    				cashSales.append("            <SalesRepRef>\r\n");
    				cashSales.append("                <FullName>" + defaultSalesRep + "</FullName>\r\n");
    				cashSales.append("            </SalesRepRef>\r\n");
    			}

    			String taxable = "Tax";
    			String customerTaxCode = "";
    			if (customer != null) customerTaxCode = fixString(customer.getCustomerTaxCode());
    			if (customerTaxCode.compareToIgnoreCase("Exempt") == 0) {
    				taxable = "Non";
    			} else {
    				if (isUS()) {
    					cashSales.append("            <ItemSalesTaxRef>\r\n");
    					cashSales.append("                <FullName>" + taxItemCode + "</FullName>\r\n");
    					cashSales.append("            </ItemSalesTaxRef>\r\n");
    				}
    			}
    			cashSales.append("            <Memo>" + till + sequence + "</Memo>\r\n");
    			cashSales.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");

    			if (isUS()) {
    				cashSales.append("             <CustomerSalesTaxCodeRef>\r\n");
    				cashSales.append("                 <FullName>" + taxable + "</FullName>\r\n");
    				cashSales.append("             </CustomerSalesTaxCodeRef>\r\n");
    			}

    			if (!treatAsCreditMemo && !head.isCreditMemo() && (taxTotal >= 0) && !usePaymentItems) {
    				cashSales.append("           <DepositToAccountRef>\r\n");
    				cashSales.append("                <FullName>" + insertSpecial(cashAccount) + "</FullName>\r\n");
    				cashSales.append("           </DepositToAccountRef>\r\n");
    			}

    			double cashTenderTotal = getCashTenderTotal(head);
    			double tipsTenderTotal = getTipsTenderTotal(head);
    			boolean hasTipsTenderGratuity = false;
    			boolean hasGratuity = false;
    			if (!allowCashBack) {
    				if (tipsTenderTotal < -.0001) hasTipsTenderGratuity = true;
    				if (cashTenderTotal < -.0001 && !head.isCreditMemo()) hasGratuity = true;
    			}

    			double vat1Total = 0;
    			double vat2Total = 0;
    			ItemNode lastItem = null;
    			Boolean subTotalBreak = null;
    			for (int i=0; i < itemsLen; i++) {
    				XmlLineItem lineItem = (XmlLineItem) lineItemList.get(i);
    				ItemNode itemNode = new ItemNode(date, lineItem.getItem(), lineItem.getDescription(),
    						lineItem.getQuantity(), lineItem.getLineTotal(), lineItem.getSalesAccount(), lineItem.isTaxable(),
    						lineItem.getSerialNumber(), lineItem.getVat1(),lineItem.getVat2(),lineItem.getItemType(), lineItem.getItemAccountingRef());
    				if (!isCanadian && !isUK && subtotalItems) {
    					if (subTotalBreak != null) {
    						if (itemNode.taxable != subTotalBreak) {
        						subTotalBreak = new Boolean(itemNode.taxable);
        						cashSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
        						cashSalesQB.write("             <ItemRef>\r\n");
        						cashSalesQB.write("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
        						cashSalesQB.write("             </ItemRef>\r\n");
        						cashSalesQB.write("             <Desc>AccuPOS Subtotal</Desc>\r\n");
        						cashSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
    						}
    					} else {
    						subTotalBreak = new Boolean(itemNode.taxable);
    					}
    				}
    				itemNode.isStock = lineItem.isStock();
    				int tax = 25;
    				if (itemNode.taxable) tax = 1;
    				taxCode = lineItem.getTaxCode();
    				String groupTag = "";
    				boolean groupItem = lineItem.isGroup();
    				if (groupItem) {
    					groupTag = "Group";
    				} else {
    					if (itemNode.itemType.compareToIgnoreCase("DISCOUNT") != 0) lastItem = itemNode;
    				}
    				
    				boolean addLine = true;
    				if (usePaymentItems && hasTipsTenderGratuity) { // Gratuity sales item
    					if (lineItem.getLineTotal() < -.0001) addLine = false;
    				}
    				if (!groupItem && addLine) {			
    					if (!hasLines) {
    						cashSalesQB.write(cashSales.toString());
    						hasLines = true;
    					}
    					cashSalesQB.write("          <" + requestTag + "Line" + groupTag + "Add>\r\n");					
    					cashSalesQB.write("             <ItemRef>\r\n");
    					if (itemNode.accountingRef != null && !itemNode.accountingRef.isEmpty()) {
    						cashSalesQB.write("                 <ListID>" + itemNode.accountingRef + "</ListID>\r\n");
    					} else {
    						cashSalesQB.write("                 <FullName>"+insertSpecial(itemNode.code)+"</FullName>\r\n");    				
    					}
    					cashSalesQB.write("             </ItemRef>\r\n");
    					String description = itemNode.description;
    					String serialNumber = itemNode.serialNumber;
    					if (serialNumber != null && serialNumber.trim().length() > 0) description += "  " + serialNumber;
    					cashSalesQB.write("             <Desc>" + insertSpecial(translateSpecial(description)) + "</Desc>\r\n");
		
    					if (itemNode.quantity != 0 && !groupItem && itemNode.itemType.compareToIgnoreCase("Discount") != 0) {
							if (treatAsCreditMemo) {
								cashSalesQB.write("             <Quantity>" + quantityDecimal.format(itemNode.quantity * -1) + "</Quantity>\r\n");
							} else {
								cashSalesQB.write("             <Quantity>" + quantityDecimal.format(itemNode.quantity) + "</Quantity>\r\n");
							}
    					}
    					if (glDepartment.length() > 0) {
    						cashSalesQB.write("           <ClassRef>\r\n");
    						cashSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
    						cashSalesQB.write("           </ClassRef>\r\n");
    					}
    					if (treatAsCreditMemo) {
    						cashSalesQB.write("             <Amount>" + decimal.format(itemNode.total * -1) + "</Amount>\r\n");
    					} else {
    						cashSalesQB.write("             <Amount>" + decimal.format(itemNode.total) + "</Amount>\r\n");
    					}
    					if (doSites) {
    						if (itemNode.isStock) {
    							cashSalesQB.write("           <InventorySiteRef>\r\n");
    							cashSalesQB.write("               <FullName>" + insertSpecial(itemSite) + "</FullName>\r\n");
    							cashSalesQB.write("           </InventorySiteRef>\r\n");						
    						}
    					}
    					if (isUS()) {
    						String itemTaxCode;
    						if (itemNode.taxable) {
    							itemTaxCode = "Tax";
    						} else {
    							itemTaxCode = "Non";
    						}
    						cashSalesQB.write("             <SalesTaxCodeRef>\r\n");
    						cashSalesQB.write("                 <FullName>" + translateSpecial(itemTaxCode) + "</FullName>\r\n");
    						cashSalesQB.write("             </SalesTaxCodeRef>\r\n");					
    					}
    					if ((isUK || isCanadian) && !itemNode.taxable) {
    						cashSalesQB.write("             <TaxCodeRef>\r\n");
    						cashSalesQB.write("                 <FullName>E</FullName>\r\n");
    						cashSalesQB.write("             </TaxCodeRef>\r\n");					
    					} 

    					if (countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0) {
    						cashSalesQB.write("            <SalesTaxCodeRef>\r\n");
    						cashSalesQB.write("                <FullName>" + taxCode + "</FullName>\r\n");
    						cashSalesQB.write("            </SalesTaxCodeRef>\r\n");
    					} 
    					cashSalesQB.write("           <Other2>" + insertSpecial(site) + "</Other2>\r\n");
    					cashSalesQB.write("          </" + requestTag + "Line" + groupTag + "Add>\r\n");
    					vat1Total = vat1Total + itemNode.vat1;
    					vat2Total = vat2Total + itemNode.vat2;
    				}
    			} // end items loop

    			if (!isCanadian && !isUK && subtotalItems && subTotalBreak != null) {
					cashSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
					cashSalesQB.write("             <ItemRef>\r\n");
					cashSalesQB.write("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
					cashSalesQB.write("             </ItemRef>\r\n");
					cashSalesQB.write("             <Desc>AccuPOS Subtotal</Desc>\r\n");
					cashSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
    			}
    			
    			if (treatAsCreditMemo) {
    				vat1Total = vat1Total * -1;
    				vat2Total = vat2Total * -1;
    			}

    			if (!isCanadian && !isUK) {
    				for (int i=0; i < taxLen; i++) {
    					XmlTax tax = (XmlTax) taxesList.get(i);
    					TaxNode taxNode = new TaxNode(date, tax.getTaxingAuthorityCode(), tax.getTax(), tax.getGlAccountNumber());
    					if (!hasLines) {
    						cashSalesQB.write(cashSales.toString());
    						hasLines = true;
    					}
    					cashSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
    					cashSalesQB.write("             <ItemRef>\r\n");
    					cashSalesQB.write("                 <FullName>"+insertSpecial(translateSpecial(taxNode.code))+"</FullName>\r\n");   				
    					cashSalesQB.write("             </ItemRef>\r\n");
    					if (treatAsCreditMemo && (taxNode.total < -.0001)) {
    						cashSalesQB.write("             <Amount>" + decimal.format(taxNode.total * -1) + "</Amount>\r\n"); 
    					} else {
    						cashSalesQB.write("             <Amount>" + decimal.format(taxNode.total) + "</Amount>\r\n");    					
    					}
    					cashSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
    				}
    			} else {
    				if (hasLines) {
    					cashSalesQB.write("          <Tax1Total>" + decimal.format(vat1Total) + "</Tax1Total>\r\n");
    					if (!isUK) {
    						cashSalesQB.write("          <Tax2Total>" + decimal.format(vat2Total) + "</Tax2Total>\r\n");
    					} else {
    						cashSalesQB.write("          <AmountIncludesVAT>false</AmountIncludesVAT>");
    					}
    				}			
    			}

    			double changeTotal = 0;
    			double cashGratuityTotal = 0;
    			List tenderList = tendering.getTenders();
    			int tenderLen = tenderList.size();
    			XmlTender paymentItemsTender = null;
    			if (usePaymentItems) {
    				
    				// check for mixed Cash and non-Cash tenders
    				boolean hasNonCashTenders = checkForNonCashTenders(head); 				
    				double summarizedCustomerCashTotal = 0;
    				for (int i=0; i < tenderLen; i++) {
    					paymentItemsTender = (XmlTender) tenderList.get(i);
    					TenderNode tenderNode = new TenderNode(date, paymentItemsTender.getTenderCode(), paymentItemsTender.getAmount(), 
    							paymentItemsTender.getGlAccountNumber(), paymentItemsTender.getTenderDescription());
    					if (tenderNode.code.contains("CS")) { 
    						if (tenderNode.description.compareTo("Cash Gratuity Tender") != 0) {
    							summarizedCustomerCashTotal = summarizedCustomerCashTotal + tenderNode.total;
    						}
    					}

    					if (tenderNode.code.contains("CS") && tenderNode.total < -.001) {
    						if (tenderNode.description.compareTo("Cash Gratuity Tender") != 0) {
    							continue;
    						}
    					}

    					if (tenderNode.total < 0 && (hasTipsTenderGratuity || !allowCashBack)) { // could mix cash and non-cash tenders
    						cashSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
    						cashSalesQB.write("             <ItemRef>\r\n");
    						cashSalesQB.write("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
    						cashSalesQB.write("             </ItemRef>\r\n");
    						cashSalesQB.write("             <Desc>Gratuity</Desc>\r\n");
    						cashSalesQB.write("             <Quantity>" + decimal.format(1) + "</Quantity>\r\n");
    						if (glDepartment.length() > 0) {
    							cashSalesQB.write("           <ClassRef>\r\n");
    							cashSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
    							cashSalesQB.write("           </ClassRef>\r\n");
    						}
    						if (hasTipsTenderGratuity) {
    							cashSalesQB.write("             <Amount>" + decimal.format(tipsTenderTotal * -1) + "</Amount>\r\n");							
    						} else {
    							cashSalesQB.write("             <Amount>" + decimal.format(tenderNode.total * -1) + "</Amount>\r\n");
    							cashGratuityTotal = cashGratuityTotal + tenderNode.total;
    						}
    						cashSalesQB.write("             <SalesTaxCodeRef>\r\n");
    						cashSalesQB.write("                 <FullName>Non</FullName>\r\n");
    						cashSalesQB.write("             </SalesTaxCodeRef>\r\n");
    						cashSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
    					} else if (allowCashBack && tenderNode.code.contains("CS") && tenderNode.total < 0 && customer != null) {
    						if (hasNonCashTenders) {
    							cashSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
    							cashSalesQB.write("             <ItemRef>\r\n");
    							cashSalesQB.write("                <FullName>CASHBACK</FullName>\r\n");
    							cashSalesQB.write("             </ItemRef>\r\n");
    							cashSalesQB.write("             <Desc>" + insertSpecial(translateSpecial("Cash Back")) + "</Desc>\r\n");
    							cashSalesQB.write("             <Quantity>" + quantityDecimal.format(1) + "</Quantity>\r\n");
    							if (glDepartment.length() > 0) {
    								cashSalesQB.write("           <ClassRef>\r\n");
    								cashSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
    								cashSalesQB.write("           </ClassRef>\r\n");
    							}
    							cashSalesQB.write("             <Amount>" + decimal.format(tenderNode.total * -1) + "</Amount>\r\n");
    							cashSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
    							changeTotal += tenderNode.total;
    						}
    					} else {
    						if (hasNonCashTenders) {
    							cashSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
    							cashSalesQB.write("             <ItemRef>\r\n");
    							cashSalesQB.write("                <FullName>" + insertSpecial(tenderNode.code) + "</FullName>\r\n");
    							cashSalesQB.write("             </ItemRef>\r\n");
    							cashSalesQB.write("             <Amount>" + decimal.format(tenderNode.total) + "</Amount>\r\n");
    							cashSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
    						}    				
    					}
    				}

    				if (!hasNonCashTenders && !head.isCreditMemo()) { // Cash only
    					cashSalesQB.write("          <" + requestTag + "LineAdd>\r\n");	
    					cashSalesQB.write("             <ItemRef>\r\n");
    					cashSalesQB.write("                <FullName>" + insertSpecial("CS") + "</FullName>\r\n");		
    					cashSalesQB.write("             </ItemRef>\r\n");
    					cashSalesQB.write("             <Amount>" + decimal.format(summarizedCustomerCashTotal) + "</Amount>\r\n");
    					cashSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
    				}
    			} else { // use gl master accounts
    				for (int i=0; i < tenderLen; i++) {
    					paymentItemsTender = (XmlTender) tenderList.get(i);
    					TenderNode tenderNode = new TenderNode(date, paymentItemsTender.getTenderCode(), paymentItemsTender.getAmount(), 
    							paymentItemsTender.getGlAccountNumber(), paymentItemsTender.getTenderDescription());
    					if (hasGratuity && tenderNode.total < 0 && tenderNode.code.contains("CS") && tenderNode.description.compareTo("Cash Gratuity Tender") == 0) {
    						cashSalesQB.write("          <" + requestTag + "LineAdd>\r\n");
    						cashSalesQB.write("             <ItemRef>\r\n");
    						cashSalesQB.write("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
    						cashSalesQB.write("             </ItemRef>\r\n");
    						cashSalesQB.write("             <Desc>Gratuity</Desc>\r\n");
    						cashSalesQB.write("             <Quantity>" + decimal.format(1) + "</Quantity>\r\n");
    						if (glDepartment.length() > 0) {
    							cashSalesQB.write("           <ClassRef>\r\n");
    							cashSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
    							cashSalesQB.write("           </ClassRef>\r\n");
    						}
    						if (hasTipsTenderGratuity) {
    							cashSalesQB.write("             <Amount>" + decimal.format(tipsTenderTotal * -1) + "</Amount>\r\n");							
    						} else {
    							cashSalesQB.write("             <Amount>" + decimal.format(tenderNode.total * -1) + "</Amount>\r\n");							
    						}
    						cashSalesQB.write("             <SalesTaxCodeRef>\r\n");
    						cashSalesQB.write("                 <FullName>Non</FullName>\r\n");
    						cashSalesQB.write("             </SalesTaxCodeRef>\r\n");
    						cashSalesQB.write("          </" + requestTag + "LineAdd>\r\n");
    					}
    				}	
    			}			
    			if (hasLines) {
    				cashSalesQB.write("        </" + requestTag + "Add>\r\n");	
    				cashSalesQB.write("    </" + requestTag + "AddRq>\r\n");
    			}

    			if (usePaymentItems && treatAsCreditMemo && customer != null) {
    				String creditAccount = insertSpecial(paymentItemsTender.getGlAccountNumber());
    				String debitAccount = defaultArAccount;
    				double tenderTotal = paymentItemsTender.getAmount();
    				if (tenderTotal < 0) {
    					tenderTotal *= -1;
    				}
    				cashSalesQB.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");	

    				cashSalesQB.write("       <JournalEntryAdd>\r\n");
    				cashSalesQB.write("           <TxnDate>" + format.format(date.getTime()) + "</TxnDate>\r\n");
    				cashSalesQB.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");
    				cashSalesQB.write("           <JournalDebitLine>\r\n");
    				cashSalesQB.write("               <AccountRef>\r\n");
    				cashSalesQB.write("                  <FullName>" + debitAccount + "</FullName>\r\n");
    				cashSalesQB.write("               </AccountRef>\r\n");
    				cashSalesQB.write("               <Amount>" + decimal.format(tenderTotal) + "</Amount>\r\n");
    				cashSalesQB.write("               <Memo>" + insertSpecial(paymentItemsTender.getTenderCode()) + " " + insertSpecial(paymentItemsTender.getTenderDescription()) + "</Memo>\r\n");
    				cashSalesQB.write("               <EntityRef>\r\n");
    				if (useCustomerAccountingRef) {
    					cashSalesQB.append("                <ListID>" + customerAccountingRef + "</ListID>\r\n");
    				} else {
    					cashSalesQB.write("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
    				}
    				cashSalesQB.write("               </EntityRef>\r\n");
    				if (glDepartment.length() > 0) {
    					cashSalesQB.write("           <ClassRef>\r\n");
    					cashSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
    					cashSalesQB.write("           </ClassRef>\r\n");
    				}
    				cashSalesQB.write("           </JournalDebitLine>\r\n");
    				cashSalesQB.write("           <JournalCreditLine>\r\n");
    				cashSalesQB.write("               <AccountRef>\r\n");
    				cashSalesQB.write("                  <FullName>" + creditAccount + "</FullName>\r\n");
    				cashSalesQB.write("               </AccountRef>\r\n");
    				cashSalesQB.write("               <Amount>" + decimal.format(tenderTotal) + "</Amount>\r\n");
    				cashSalesQB.write("               <Memo>" + insertSpecial(paymentItemsTender.getTenderCode()) + " " + insertSpecial(paymentItemsTender.getTenderDescription()) + "</Memo>\r\n");				
    				cashSalesQB.write("               <EntityRef>\r\n");
    				if (useCustomerAccountingRef) {
    					cashSalesQB.append("                <ListID>" + customerAccountingRef + "</ListID>\r\n");
    				} else {
    					cashSalesQB.write("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
    				}
    				cashSalesQB.write("               </EntityRef>\r\n");
    				if (glDepartment.length() > 0) {
    					cashSalesQB.write("           <ClassRef>\r\n");
    					cashSalesQB.write("               <ListID>" + insertSpecial(glDepartment) + "</ListID>\r\n");
    					cashSalesQB.write("           </ClassRef>\r\n");
    				}
    				cashSalesQB.write("           </JournalCreditLine>\r\n");					
    				cashSalesQB.write("       </JournalEntryAdd>\r\n");		
    				cashSalesQB.write("    </JournalEntryAddRq>\r\n");
    			}

    			if (allowCashBack && changeTotal < -0.001) {
    				changeTotal *= -1;
    				cashSalesQB.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");	
    				cashSalesQB.write("       <JournalEntryAdd>\r\n");
    				cashSalesQB.write("           <TxnDate>" + format.format(date.getTime()) + "</TxnDate>\r\n");
    				cashSalesQB.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");
    				
    				cashSalesQB.write("           <JournalDebitLine>\r\n");
    				cashSalesQB.write("               <AccountRef>\r\n");
    				cashSalesQB.write("                  <FullName>Cash Payout</FullName>\r\n");
    				cashSalesQB.write("               </AccountRef>\r\n");
    				cashSalesQB.write("               <Amount>" + decimal.format(changeTotal) + "</Amount>\r\n");
    				cashSalesQB.write("               <Memo>" + translateSpecial("Cash Back") + "</Memo>\r\n");
    				if (glDepartment.length() > 0) {
    					cashSalesQB.write("           <ClassRef>\r\n");
    					cashSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
    					cashSalesQB.write("           </ClassRef>\r\n");
    				}
    				cashSalesQB.write("           </JournalDebitLine>\r\n");

    				cashSalesQB.write("           <JournalCreditLine>\r\n");
    				cashSalesQB.write("               <AccountRef>\r\n");
    				cashSalesQB.write("                  <FullName>" + insertSpecial(cashAccount) + "</FullName>\r\n");
    				cashSalesQB.write("               </AccountRef>\r\n");
    				cashSalesQB.write("               <Amount>" + decimal.format(changeTotal) + "</Amount>\r\n");				
    				cashSalesQB.write("               <Memo>" + translateSpecial("Cash Back") + "</Memo>\r\n");				
    				if (glDepartment.length() > 0) {
    					cashSalesQB.write("           <ClassRef>\r\n");
    					cashSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
    					cashSalesQB.write("           </ClassRef>\r\n");
    				}
    				cashSalesQB.write("           </JournalCreditLine>\r\n");					
    				cashSalesQB.write("       </JournalEntryAdd>\r\n");					
    				cashSalesQB.write("    </JournalEntryAddRq>\r\n");					
    			} else if (!allowCashBack && cashGratuityTotal < -0.001) {
    				cashGratuityTotal *= -1;
    				cashSalesQB.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");	
    				cashSalesQB.write("       <JournalEntryAdd>\r\n");
    				cashSalesQB.write("           <TxnDate>" + format.format(date.getTime()) + "</TxnDate>\r\n");
    				cashSalesQB.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");

    				cashSalesQB.write("           <JournalDebitLine>\r\n");
    				cashSalesQB.write("               <AccountRef>\r\n");
    				cashSalesQB.write("                  <FullName>AccuPOS Tips Payable</FullName>\r\n");
    				cashSalesQB.write("               </AccountRef>\r\n");
    				cashSalesQB.write("               <Amount>" + decimal.format(cashGratuityTotal) + "</Amount>\r\n");
    				cashSalesQB.write("               <Memo>" + translateSpecial("AccuPOS Gratuity") + "</Memo>\r\n");
    				if (glDepartment.length() > 0) {
    					cashSalesQB.write("           <ClassRef>\r\n");
    					cashSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
    					cashSalesQB.write("           </ClassRef>\r\n");
    				}
    				cashSalesQB.write("           </JournalDebitLine>\r\n");

    				cashSalesQB.write("           <JournalCreditLine>\r\n");
    				cashSalesQB.write("               <AccountRef>\r\n");
    				cashSalesQB.write("                  <FullName>" + insertSpecial(cashAccount) + "</FullName>\r\n");
    				cashSalesQB.write("               </AccountRef>\r\n");
    				cashSalesQB.write("               <Amount>" + decimal.format(cashGratuityTotal) + "</Amount>\r\n");				
    				cashSalesQB.write("               <Memo>" + translateSpecial("AccuPOS Gratuity") + "</Memo>\r\n");	

    				cashSalesQB.write("               <EntityRef>\r\n");
    				cashSalesQB.write("                   <FullName>" + insertSpecial("CS") + "</FullName>\r\n");
    				cashSalesQB.write("               </EntityRef>\r\n");

    				if (glDepartment.length() > 0) {
    					cashSalesQB.write("           <ClassRef>\r\n");
    					cashSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
    					cashSalesQB.write("           </ClassRef>\r\n");
    				}
    				cashSalesQB.write("           </JournalCreditLine>\r\n");					
    				cashSalesQB.write("       </JournalEntryAdd>\r\n");					
    				cashSalesQB.write("    </JournalEntryAddRq>\r\n");					
    			}

    			if (!usePaymentItems) {
    				tenderLen = tenderList.size();
    				for (int i=0; i < tenderLen; i++) {
    					XmlTender tender = (XmlTender) tenderList.get(i);
    					if (treatAsCreditMemo) {
    						String creditAccount = insertSpecial(tender.getGlAccountNumber());
    						String debitAccount = defaultArAccount;
    						double tenderTotal = tender.getAmount();
    						if (tenderTotal > 0) {
    							debitAccount = insertSpecial(cashAccount);
    							creditAccount = insertSpecial(tender.getGlAccountNumber());
    						} else {
    							tenderTotal *= -1;
    						}
    						cashSalesQB.write("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");	

    						cashSalesQB.write("       <JournalEntryAdd>\r\n");
    						cashSalesQB.write("           <TxnDate>" + format.format(date.getTime()) + "</TxnDate>\r\n");
    						cashSalesQB.write("           <RefNumber>" + getRefNum(till, "" + sequence) + "</RefNumber>\r\n");
    						cashSalesQB.write("           <JournalDebitLine>\r\n");
    						cashSalesQB.write("               <AccountRef>\r\n");
    						cashSalesQB.write("                  <FullName>" + debitAccount + "</FullName>\r\n");
    						cashSalesQB.write("               </AccountRef>\r\n");
    						cashSalesQB.write("               <Amount>" + decimal.format(tenderTotal) + "</Amount>\r\n");
    						cashSalesQB.write("               <Memo>" + insertSpecial(tender.getTenderCode()) + " " + insertSpecial(tender.getTenderDescription()) + "</Memo>\r\n");
    						cashSalesQB.write("               <EntityRef>\r\n");
    						if (useCustomerAccountingRef) {
    							cashSalesQB.append("                <ListID>" + customerAccountingRef + "</ListID>\r\n");
    						} else {
    							cashSalesQB.write("                   <FullName>" + insertSpecial(translateSpecial(customerCode)) + "</FullName>\r\n");
    						}
    						cashSalesQB.write("               </EntityRef>\r\n");
    						if (glDepartment.length() > 0) {
    							cashSalesQB.write("           <ClassRef>\r\n");
    							cashSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
    							cashSalesQB.write("           </ClassRef>\r\n");
    						}
    						cashSalesQB.write("           </JournalDebitLine>\r\n");
    						cashSalesQB.write("           <JournalCreditLine>\r\n");
    						cashSalesQB.write("               <AccountRef>\r\n");
    						cashSalesQB.write("                  <FullName>" + creditAccount + "</FullName>\r\n");
    						cashSalesQB.write("               </AccountRef>\r\n");
    						cashSalesQB.write("               <Amount>" + decimal.format(tenderTotal) + "</Amount>\r\n");
    						cashSalesQB.write("               <Memo>" + insertSpecial(tender.getTenderCode()) + " " + insertSpecial(tender.getTenderDescription()) + "</Memo>\r\n");				
    						cashSalesQB.write("               <EntityRef>\r\n");
    						if (useCustomerAccountingRef) {
    							cashSalesQB.append("                <ListID>" + customerAccountingRef + "</ListID>\r\n");
    						} else {
    							cashSalesQB.write("                   <FullName>" + insertSpecial(translateSpecial(customerCode)) + "</FullName>\r\n");
    						}
    						cashSalesQB.write("               </EntityRef>\r\n");
    						if (glDepartment.length() > 0) {
    							cashSalesQB.write("           <ClassRef>\r\n");
    							cashSalesQB.write("               <ListID>" + translateSpecial(glDepartment) + "</ListID>\r\n");
    							cashSalesQB.write("           </ClassRef>\r\n");
    						}
    						cashSalesQB.write("           </JournalCreditLine>\r\n");					
    						cashSalesQB.write("       </JournalEntryAdd>\r\n");		
    						cashSalesQB.write("    </JournalEntryAddRq>\r\n");					
    					} else {
    						if (tender.getTenderDescription().compareTo("Cash Gratuity Tender") == 0 && head.getCustomer() != null) {
    							TenderNode tenderNode = new TenderNode(date, tender.getTenderCode(), tender.getAmount(), 
    									tender.getGlAccountNumber(), "Customer Cash Gratuity Tender");
    							summary.addTenderNode(tenderNode);
    						} else {	
    							TenderNode tenderNode = new TenderNode(date, tender.getTenderCode(), tender.getAmount(), 
    									tender.getGlAccountNumber(), tender.getTenderDescription());
    							summary.addTenderNode(tenderNode);
    						}
    					}
    				}														
    			}
    		}
    	} catch (Exception e) {
    		handleException(e);
    	}
    }


    void addNewTenderGLAccounts(XmlTendering tendering, FileWriter salesWriter)
    {
        // Create a missing gl account
        ArrayList<XmlTender> tenderList = tendering.getTenders();
        int len = tenderList.size();
        for (int i = 0; i < len; i++)
        {
            XmlTender thisTender = tenderList.get(i);
            String glAccount = thisTender.getGlAccountNumber();

            if (!tenderGLAccountsAdded.contains("[" + glAccount + "]" ))
            {
                // Test exist GL Account
                String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + glAccount + "</NAME>";
                command += addCountry();

                String queryResponse = "";
                int trys = 5;
                String glQuery = "";

                // Retry until the reply contains a QBXML element
                for (boolean done = false; (trys > 0) && !done; trys--)
                {
                    queryResponse = commandReply(command);
                    System.out.println ("try " + trys + " " + glQuery);
                    done =  (getElement("QBXML", queryResponse).length() > 0);
                }
                try
                {
                    String glName =  getElement("Name", queryResponse);
                    if (glName == null || glName.length() == 0)
                    {
                        setStatus("working on " + glAccount + " GL account");

                        salesWriter.write("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                        salesWriter.write("        <AccountAdd>\r\n");
                        salesWriter.write("           <Name>" + insertSpecial(glAccount) + "</Name>\r\n");
                        salesWriter.write("           <AccountType >OtherCurrentAsset</AccountType>\r\n");
                        salesWriter.write("        </AccountAdd>\r\n");
                        salesWriter.write("    </AccountAddRq>\r\n");

                    }
                }
                catch (IOException ex)
                {
                    addToText("Error while adding GL account " + glAccount);
                }

                tenderGLAccountsAdded +=("[" + glAccount + "]");
            }
        }
    }


     String getRefNum(String till, String sequence)
    {
        // Keep only the last REF_NUM_LEN characters of till + sequence

        int REF_NUM_LEN = 11;

        String refNum = till + sequence;
        int len = refNum.length();
        if (len > REF_NUM_LEN)
            refNum = refNum.substring(len - REF_NUM_LEN, len);

        refNum = insertSpecial(refNum);

        return refNum;
    }
}
