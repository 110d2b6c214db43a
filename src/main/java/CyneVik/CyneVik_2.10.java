package CyneVik;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.ItemNode;
import ApAdapterLive.SalesSummary;
import ApAdapterLive.TaxNode;
import ApAdapterLive.TenderNode;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlInvoice;
import IntegratorDataObjects.XmlInvoices;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlSales;
import IntegratorDataObjects.XmlTax;
import IntegratorDataObjects.XmlTendering;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/*
 * Builds QuickBooks sales import files.
 */
public class CyneVik_2 extends ApAdapterLive_2
{
	String userDir = System.getProperty("user.dir");
	String newItemAssetAccount = null;
	String newItemCOGSAccount = null;
	String cashAccount = "";
	String defaultTenderSummary = "Tender Summary";
	String defaultArAccount = "Accounts Receivable";
	String countryCode = "";
	String taxItemCode = "POS Sales";
	Hashtable glDepartments = null;
	public Hashtable sitesHashtable = null;
	boolean summarizeAllCashSales = false;
	public boolean error;
	ArrayList newCustomers = null;
	String till = "";
	long sequence = 0;
    Hashtable salesTaxCodesTable = null;
	Hashtable vatTotals = new Hashtable();
	boolean usePaymentItems = false;
	String defaultSalesRep = "";
	boolean neverSummarize = false;
	boolean missingItemRetry = true;
	boolean allowCashBack = false;
	boolean subtotalItems = false;
	String taxAuthoritesAdded = "";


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
					}
				}
				List invoicesList = invoices.getInvoices();
				int len = invoicesList.size();
				till = null;
				sequence = 0;
				String salesPath = userDir + "\\QbSales.xml";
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
		           		if(!taxAuthoritesAdded.contains("["+authCode+"]"))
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
							    salesQb.write("             <Other2>" + site + "</Other2>\r\n");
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
						salesQb.write("          <Tax1Total>" + decimal.format(summary.getVat1Total()) + "</Tax1Total>\r\n");

						if (!isUK)
						{
							salesQb.write("          <Tax2Total>" + decimal.format(summary.getVat2Total()) +"</Tax2Total>\r\n");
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


	class LineItemSortOrder implements Comparator
	{
		public int compare (Object o1, Object o2)
		{
			boolean isItemNode = false;

			boolean arg0Taxable = true;
			boolean arg1Taxable = true;

			if (o1.getClass() == ItemNode.class && o2.getClass() == ItemNode.class)
			{
				isItemNode = true;
			}

			if (isItemNode)
			{
				arg0Taxable = ((ItemNode)o1).taxable;
				arg1Taxable = ((ItemNode)o2).taxable;
			}
			else
			{
				arg0Taxable = ((XmlLineItem)o1).isTaxable();
				arg1Taxable = ((XmlLineItem)o2).isTaxable();
			}

			if (arg0Taxable && !arg1Taxable)
			{
				return 1;
			}
			else if (!arg0Taxable && arg1Taxable)
			{
				return -1;
			}
			return 0;
		}
	}
}
