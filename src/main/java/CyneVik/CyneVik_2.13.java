package CyneVik;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.ItemNode;
import ApAdapterLive.SalesSummary;
import ApAdapterLive.TaxNode;
import ApAdapterLive.TenderNode;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlTax;
import IntegratorDataObjects.XmlTender;
import IntegratorDataObjects.XmlTendering;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class CyneVik_2 extends ApAdapterLive_2 {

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

    String defaultArAccount = "Accounts Receivable";
    String countryCode = "";
    String taxItemCode = "POS Sales";
    public Hashtable sitesHashtable = null;
    public boolean error;
    String till = "";
    long sequence = 0L;
    boolean useInvoiceNumber = false;
    boolean usePaymentItems = false;
    boolean subtotalItems = false;
    Hashtable paymentItemsList = null;
    String defaultSalesRep = "";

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
                creditAccount = cashAccount;
              } else if (tenderTotal > 0.0d)
              {
                debitAccount = cashAccount;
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
                } else {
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
                  invoiceSalesQB.write("             <Quantity>" + df.format(itemNode.quantity * -1.0d) + "</Quantity>\r\n");
                } else {
                  invoiceSalesQB.write("             <Quantity>" + df.format(itemNode.quantity) + "</Quantity>\r\n");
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

              invoiceSalesQB.write("           <Other2>" + site + "</Other2>\r\n");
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
              invoiceSalesQB.write("             <Amount>" + df.format(taxNode.total) + "</Amount>\r\n");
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
            invoiceSalesQB.write("                    <FullName>" + cashAccount + "</FullName>\r\n");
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
            invoiceSalesQB.write("                  <FullName>" + cashTenderAccount + "</FullName>\r\n");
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
            invoiceSalesQB.write("                  <FullName>" + cashTenderAccount + "</FullName>\r\n");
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
}
