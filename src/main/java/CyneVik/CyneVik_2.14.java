package CyneVik;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.SalesSummary;
import ApAdapterLive.TenderNode;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlTax;
import IntegratorDataObjects.XmlTender;
import IntegratorDataObjects.XmlTendering;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods that total and classify the tenders, line items and taxes of an invoice,
 * and that decide whether an invoice should be treated as a credit memo.
 */
public class CyneVik_2
     extends ApAdapterLive_2
{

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
      
      if (hasARTender && arTenderTotal == 0.0)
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
   
   
}
