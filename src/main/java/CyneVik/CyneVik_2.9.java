package CyneVik;

import ApAdapterLive.ApAdapterLive_2;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlInventoryItem;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlTax;
import IntegratorDataObjects.XmlTender;
import IntegratorDataObjects.XmlTendering;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CyneVik_2 extends ApAdapterLive_2 {
    String userDir = System.getProperty("user.dir");

    boolean qbxmlVersion6 = false;
    String cashAccount = "";
    String defaultTenderSummary = "Tender Summary";

    private String pretestCustomers = "";
    private String pretestItems = "";
    private String pretestGL = "";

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

    String taxAuthoritesAdded = "";
    public void addTaxItem(FileWriter salesQb, String taxItemCode) {
        try {
            if(taxAuthoritesAdded.contains(taxItemCode)) {
                return;
            }
            String command = "<ACTION>EXPORT_ITEM</ACTION><NAME>" + insertSpecial(taxItemCode) + "</NAME>";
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
                salesQb.write("           <Name>" + taxItemCode + "</Name>\r\n");
                salesQb.write("           <ItemDesc>POS Sales Tax</ItemDesc>\r\n");
                salesQb.write("           <TaxRate>0.0</TaxRate>\r\n");
                salesQb.write("        </ItemSalesTaxAdd>\r\n");
                salesQb.write("    </ItemSalesTaxAddRq>\r\n");
            }
            taxAuthoritesAdded += "[" + taxItemCode + "]";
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
                     sb.append("        <ItemSalesTaxAdd>\r\n");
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
                    salesQb.write("           <Name>" + account + "</Name>\r\n");
                    salesQb.write("           <AccountType>Income</AccountType>\r\n");
                    salesQb.write("           <Desc>" + account + "</Desc>\r\n");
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
            if(glName == null || glName.length() == 0) {
                salesQb.write("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                salesQb.write("        <AccountAdd>\r\n");
                salesQb.write("           <Name>" + account + "</Name>\r\n");
                salesQb.write("           <AccountType>CostOfGoodsSold</AccountType>\r\n");
                salesQb.write("           <Desc>" + account + "</Desc>\r\n");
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
            if(glName == null || glName.length() == 0) {
                salesQb.write("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                salesQb.write("        <AccountAdd>\r\n");
                salesQb.write("           <Name>" + account + "</Name>\r\n");
                salesQb.write("           <AccountType>OtherCurrentAsset</AccountType>\r\n");
                salesQb.write("           <Desc>" + account + "</Desc>\r\n");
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
                salesQb.write("           <Name>" + cashAccount + "</Name>\r\n");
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
                String item = (String) salesTaxCodeList.get(i);
                if(item.length() > 0) {
                    String code = getElement("Name", item);
                    String itemXml = getElement("ItemSalesTaxRef", item);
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

}
