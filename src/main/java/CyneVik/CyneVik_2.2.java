package CyneVik;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;

import ApQbConfiguration.QbConfiguration;

import IntegratorDataObjects.XmlARCustomers;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlResponse;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class CyneVik_2 extends ApAdapterLive_2 {
	QuickBooksComBridge comBridge;
	
	boolean isService = false;
	
	String userDir = System.getProperty("user.dir");
	String companyPath = null;
	
	String newItemAssetAccount = null;
	String newItemCOGSAccount = null;
	String productName = "";
	
	PriceLevel priceLevel2;
	PriceLevel priceLevel3;
	PriceLevel priceLevel4;
	PriceLevel priceLevel5;
	
	String countryCode = "";
	
	public boolean error;
	
	String defaultSalesRep = "";
	
	boolean alwaysAddCustomers = false;
	
	// key = item name; value = item AccountingRef
	Hashtable itemsAccountingRefTable = new Hashtable();
	
	// key = customer id; value = customer AccountingRef
	Hashtable customersAccountingRefTable = new Hashtable();
	
	private void addNewItemsCustomersAndUpdateAccountingRef(List invoicesList, String requestXml) {
		setStatus("checking for new items and customers . . .");
		String newItemsCustomersPath = userDir + "\\QbNewItemsCustomers.xml";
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
	
	class ItemPriceLevel {
		String item;
		double amount;
		boolean isPercent;
		public ItemPriceLevel(String item , double amount, boolean isPercent) {
			this.item = item;
			this.amount = amount;
			this.isPercent = isPercent;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj.getClass() != getClass()) {
				return false;
			}
			ItemPriceLevel target = (ItemPriceLevel) obj;
			return target.item.compareToIgnoreCase(item) == 0;
		}
	}
	
	class VatNode {
		String gstItem;
		String pstItem;
		String code;
		double amount1;
		double amount2;
		public VatNode(String code, String gstItem, String pstItem, double amount1, double amount2) {
			this.code = code;
			this.gstItem = gstItem;
			this.pstItem = pstItem;
			this.amount1 = amount1;
			this.amount2 = amount2;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj.getClass() != getClass()) {
				return false;
			}
			VatNode target = (VatNode) obj;
			return target.code.compareToIgnoreCase(code) == 0;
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
	
	class PriceLevel {
		boolean isItemBased;
		ArrayList items;
		double amount;
		public PriceLevel(boolean isItemBased , ArrayList itemPriceLevels, double amount) {
			this.isItemBased = isItemBased;			
			this.amount = amount;
			if (isItemBased) {
				items = itemPriceLevels;
			} else {
				items = new ArrayList();
			}
		}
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
					if ((level == 2) && (priceLevel2 == null)) priceLevel2 = new PriceLevel(false, items, percentAmount);
					if ((level == 3) && (priceLevel3 == null)) priceLevel3 = new PriceLevel(false, items, percentAmount);
					if ((level == 4) && (priceLevel4 == null)) priceLevel4 = new PriceLevel(false, items, percentAmount);
					if ((level == 5) && (priceLevel5 == null)) priceLevel5 = new PriceLevel(false, items, percentAmount);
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
			String path = userDir + "\\ApQbAdapter.cfg";		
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
			timestampModifedFrom = new Timestamp(System.currentTimeMillis());
			try {				
				String conifgXml = "<timestampModifedFrom>" + timestampModifedFrom + "</timestampModifedFrom>\r\n" + 
						"<autoUpdateActive>" + autoUpdateActive + "</autoUpdateActive>";
				Utility.writeXml("AutoUpdate.cfg", conifgXml);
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
}
