package CyneVik;

import ApAdapterLive.ApAdapterLive_2;
import IntegratorDataObjects.XmlCustomer;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CyneVik_2 extends ApAdapterLive_2 {
    ArrayList newCustomers = null;
    boolean noUpdateQbCustomers = false;

    class NewCustomer {
        String code;

        public NewCustomer(String code) {
            this.code = code;
        }

        public boolean equals(Object obj) {
            if (obj.getClass() != this.getClass()) return false;
            NewCustomer target = (NewCustomer)obj;
            return target.code.compareToIgnoreCase(code) == 0;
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
								customerRequest = "CustomerMod";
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
						String companyName = insertSpecial(customer.getCustomerCompanyName());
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
							address[count] = companyName;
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
}
