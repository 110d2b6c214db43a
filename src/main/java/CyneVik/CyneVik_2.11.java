package CyneVik;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.SalesSummary;
import IntegratorDataObjects.XmlInventoryAdjustment;
import IntegratorDataObjects.XmlInventoryAdjustments;
import IntegratorDataObjects.XmlInventoryReceipts;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlInvoices;
import IntegratorDataObjects.XmlReceiptItem;
import IntegratorDataObjects.XmlReceiptList;
import IntegratorDataObjects.XmlSales;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class CyneVik_2 extends ApAdapterLive_2
{

  String userDir = System.getProperty("user.dir"); // need current path
  String inventoryAdjustmentsGlAccount = null;
  String newItemAssetAccount = null;
  String newItemCOGSAccount = null;
  Hashtable glDepartments = null;
  public Hashtable sitesHashtable = null;
  public boolean error;
  String till = "";
  long sequence = 0;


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

         invoices = sales.getInvoices();
         invoicesList = invoices.getInvoices();


         XmlInvoice head;

          
          int len = invoicesList.size();
          this.till = null;
          this.sequence = 0;
          String salesPath = this.userDir + "\\QbSales.xml";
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

          String vendorBatchPath = this.userDir + "\\QbInventoryReceipts.xml";
          File f = new File(vendorBatchPath);
          if(f.exists()) f.delete();

          FileWriter receiptsQb = new FileWriter(vendorBatchPath);
          this.handleResult("preparing to post inventory item receipts");
          if(doSites)
          {
            this.writeHeader40(receiptsQb, "10.0");
          }
          else
          {
          this.writeHeader40(receiptsQb, "6.0");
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

            String noLines = "";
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
                 noLines = noLines + thisPoLine.toString();
              else
                 poLines[poLineNumber] = thisPoLine.toString();
            }
            for(int k = 0; k < 500; k++)
            {
              if(poLines[k] != null && poLines[k].length() > 0)
              {
                 receiptsQb.write(poLines[k]);
              }
            }
            receiptsQb.write(noLines);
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
          
          String adjustmentsBatchPath = this.userDir + "\\QbInventoryAdjustments.xml";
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
    Hashtable customerTypes = new Hashtable();

    return customerTypes;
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

}
