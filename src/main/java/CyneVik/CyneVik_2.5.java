package CyneVik;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;

import ApQbConfiguration.QbConfiguration;
import IntegratorDataObjects.XmlInventoryItem;
import IntegratorDataObjects.XmlResponse;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CyneVik_2 extends ApAdapterLive_2 {

    String userDir = System.getProperty("user.dir");
    String companyPath = null;
    String inventoryAdjustmentsGlAccount = null;
    String newItemAssetAccount = null;
    String newItemCOGSAccount = null;
    boolean qbxmlVersion1 = false;
    boolean qbxmlVersion2 = false;
    boolean qbxmlVersion4 = false;
    boolean qbxmlVersion6 = false;
    int majorVersion = 0;
    int minorVersion = 0;
    String productName = "";
    String countryCode = "";
    public ArrayList sitesList = null;
    public Hashtable sitesHashtable = null;
    boolean noUpdateQbCustomers = false;
    Hashtable taxRates = new Hashtable();
    boolean usesFullName = true;
    boolean useInvoiceNumber = false;
    boolean usePaymentItems = false;
    String itemSKU = "";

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
                String[] split3 = split[1].split("\"");
                String qbMessage = translateSpecial(split3[0]);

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
            filename = userDir+"\\"+response.filename;
            response.result = Utility.getXml(filename);
            if (response.result == null) {
                response.result = Utility.getXml(userDir+"\\tempfiles\\"+response.filename);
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

    public void savePretest(boolean on) {
        pretest = !on;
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

    public boolean getUpdateCustomers() {
        return noUpdateQbCustomers;
    }

    public void saveUpdateQbCustomers(boolean update) {
        noUpdateQbCustomers = update;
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
            String path = userDir + "\\ApQbAdapter.cfg";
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
        item.setItemName(getElement("FullName", xml));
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
}
