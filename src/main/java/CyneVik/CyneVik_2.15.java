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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class CyneVik_2 extends ApAdapterLive_2 {

    String defaultArAccount = "Accounts Receivable";
    String countryCode = "";
    String taxItemCode = "POS Sales";
    public Hashtable sitesHashtable = null;
    String till = "";
    long sequence = 0L;
    boolean useInvoiceNumber = false;
    boolean usePaymentItems = false;
    String defaultSalesRep = "";
    boolean allowCashBack = false;
    boolean subtotalItems = false;

    // Orders non-taxable lines before taxable ones
    class LineItemSortOrder implements Comparator {
    	@Override
    	public int compare(Object arg0, Object arg1) {
    		boolean arg0Taxable = true;
    		boolean arg1Taxable = true;
    		boolean isItemNode = false;
    		if (arg0.getClass() == ItemNode.class && arg1.getClass() == ItemNode.class) {
    			isItemNode = true;
    		}
    		if (isItemNode) {
    			arg0Taxable = ((ItemNode) arg0).taxable;
    			arg1Taxable = ((ItemNode) arg1).taxable;
    		} else {
    			arg0Taxable = ((XmlLineItem) arg0).isTaxable();
    			arg1Taxable = ((XmlLineItem) arg1).isTaxable();
    		}
    		if (arg0Taxable && !arg1Taxable) return 1;
    		if (!arg0Taxable && arg1Taxable) return -1;
    		return 0;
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

    			if (!head.isCreditMemo() && (taxTotal >= 0) && !usePaymentItems) {
    				cashSales.append("           <DepositToAccountRef>\r\n");
    				cashSales.append("                <FullName>" + translateSpecial(cashAccount) + "</FullName>\r\n");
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
    							cashSalesQB.write("               <FullName>" + translateSpecial(itemSite) + "</FullName>\r\n");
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
    					cashSalesQB.write("           <Other2>" + site + "</Other2>\r\n");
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
    				cashSalesQB.write("                  <FullName>" + cashAccount + "</FullName>\r\n");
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
    				cashSalesQB.write("                  <FullName>" + cashAccount + "</FullName>\r\n");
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
    							debitAccount = cashAccount;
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
    						cashSalesQB.write("               <Memo>" + translateSpecial(tender.getTenderCode()) + " " + translateSpecial(tender.getTenderDescription()) + "</Memo>\r\n");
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
    						cashSalesQB.write("               <Memo>" + translateSpecial(tender.getTenderCode()) + " " + translateSpecial(tender.getTenderDescription()) + "</Memo>\r\n");				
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

}
