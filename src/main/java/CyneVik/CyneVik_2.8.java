package CyneVik;

import ApAdapterLive.ApAdapterLive_2;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlLineItem;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class CyneVik_2 extends ApAdapterLive_2 {

    String newItemAssetAccount = null;
    String newItemCOGSAccount = null;

    Hashtable glDepartments = null;

    private String pretestGL = "";
    Hashtable itemsAccountingRefTable = new Hashtable();

    public void writeHeader6(FileWriter cashSalesQb) throws IOException {
        String country = getCountryCode();
        if (country == null || country.compareTo("US") == 0) {
            country = "";
        }
        cashSalesQb.write("<?xml version=\"1.0\"?>\r\n");
        if (country.compareToIgnoreCase("UK7") == 0 || country.compareToIgnoreCase("CA7") == 0) {
            cashSalesQb.write("<?qbxml version=\"6.0\"?>\r\n");
        } else {
            cashSalesQb.write("<?qbxml version=\"" + country + "6.0\"?>\r\n");
        }
        cashSalesQb.write("<QBXML>\r\n");
        cashSalesQb.write(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");

    }

    public void writeHeader10(FileWriter cashSalesQb) throws IOException {
        String country = getCountryCode();
        if (country == null || country.compareTo("US") == 0) {
            country = "";
        }
        cashSalesQb.write("<?xml version=\"1.0\"?>\r\n");
        if (country.compareToIgnoreCase("UK7") == 0 || country.compareToIgnoreCase("CA7") == 0) {
            cashSalesQb.write("<?qbxml version=\"10.0\"?>\r\n");
        } else {
            cashSalesQb.write("<?qbxml version=\"" + country + "10.0\"?>\r\n");
        }
        cashSalesQb.write("<QBXML>\r\n");
        cashSalesQb.write(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");

    }

    public void writeHeader40(FileWriter cashSalesQb, String sdkVersion) throws IOException {
        String country = getCountryCode();
        if (country == null || country.compareTo("US") == 0) {
            country = "";
        }
        cashSalesQb.write("<?xml version=\"1.0\"?>\r\n");
        if (country.compareToIgnoreCase("UK7") == 0 || country.compareToIgnoreCase("CA7") == 0) {
            cashSalesQb.write("<?qbxml version=\"" + sdkVersion + "\"?>\r\n");
        } else {
            cashSalesQb.write("<?qbxml version=\"" + country + "4.0\"?>\r\n");
        }

        cashSalesQb.write("<QBXML>\r\n");
        cashSalesQb.write(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");

    }

    public void writeFooter(FileWriter cashSalesQb) throws IOException {
        cashSalesQb.write(" </QBXMLMsgsRq>\r\n");
        cashSalesQb.write("</QBXML>\r\n");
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
                String itemName = getElement("FullName", itemRef);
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
                    thisMasterSub = (String[]) ((String[]) workingList.get(x));
                    if (hasMaster) {
                        masterItem = thisMasterSub[0];
                        itemId = thisMasterSub[1];
                        itemSearchCode = masterItem + ":" + itemId;
                    } else {
                        itemId = thisMasterSub[1];
                        itemSearchCode = itemId;
                    }
                    boolean isStock = lineItem.isStock();

                    String existingAccountingRef = (String) itemsAccountingRefTable.get(thisItemId);
                    if (itemId != null && itemId.length() > 0 && existingAccountingRef == null) {
                        itemsAccountingRefTable.put(lineItem.getItem(), "");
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
                            itemsAccountingRefTable.put(lineItem.getItem(), accountingRef);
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
                            String sku = (String) lineItem.getSku().trim();
                            String itemType = (String) (translateSpecial(lineItem.getItemType().trim()));
                            if (choiceGroup != null && choiceGroup.length() > 0) {
                                salesQb.write("    <DataExtAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                salesQb.write("        <DataExtAdd>\r\n");
                                salesQb.write("           <OwnerID>0</OwnerID>\r\n");
                                salesQb.write("           <DataExtName>CHOICES</DataExtName>\r\n");
                                salesQb.write("           <ListDataExtType>Item</ListDataExtType>\r\n");
                                salesQb.write("           <ListObjRef>\r\n");
                                if (!hasMaster) {
                                    salesQb.write("             <FullName>" + insertSpecial(itemId) + "</FullName>\r\n");
                                } else if (x == 1) {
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

}
