package CyneVik;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;

import IntegratorDataObjects.XmlARCustomers;
import IntegratorDataObjects.XmlCustomer;
import IntegratorDataObjects.XmlEmployee;
import IntegratorDataObjects.XmlPrEmployees;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class CyneVik_2 extends ApAdapterLive_2 {
	String userDir = System.getProperty("user.dir");
	String payrollItems[] = null;
	Hashtable paymentItemsList = null;

	public boolean validateCustomFields(String itemXml) {
		boolean isValid = true;
		if (itemXml == null || itemXml.length() == 0) {
			isValid = false;
		}

		Vector fieldsList = Utility.getElementList("DataExtRet", itemXml);
		Hashtable fieldNames = new Hashtable();
		if (fieldsList != null && fieldsList.size() > 0) {
			int numCustomFields = fieldsList.size();

			// look for duplicates
			if (isValid) {
				for (int i = 0; i < numCustomFields; i++) {
					String customFieldXml = (String) fieldsList.get(i);
					String fieldName = Utility.getElement("DataExtName",
							customFieldXml);
					String fieldExists = (String) fieldNames.get(fieldName);
					if (fieldExists != null) {
						// the field already exist on this item.
						isValid = false;
						break;
					}
					fieldNames.put(fieldName, fieldName);
				}
			}
		}
		if (!isValid) {
			String itemName = Utility.getElement("Name", itemXml);

			addToText("Item detected with invalid data. ItemId: " + itemName);
		}
		return isValid;
	}

	public void getPayrollItems(String site) {
		payrollItems = new String[21];
		String command = "<ACTION>EXPORT_PAYROLL_ITEMS</ACTION>" + "<SITE>"
				+ site + "</SITE>";

		command += addCountry();

		String xml = commandReply(command);

		ArrayList items = getElementList("PayrollItemWageRet", xml);

		int len = items.size();

		for (int i = 0; i < len; i++) {

			String itemXml = (String) items.get(i);
			String name = getElement("Name", itemXml);

			int start = name.indexOf('[');
			int end = name.indexOf(']');
			if (start >= 0 && end > start) {
				String numberText = name.substring(start + 1, end);
				if (numberText.length() > 0) {
					int number = new Integer(numberText).intValue();
					if (number <= 20) {
						payrollItems[number] = translateSpecial(name);
					}

				}

			}

		}
	}

	public static void writeXml(String filename, String xml) throws IOException {

		File outFile = new File(filename);
		FileOutputStream fileStream = new FileOutputStream(outFile);
		OutputStreamWriter outStream = new OutputStreamWriter(fileStream,
				"UTF-8");
		BufferedWriter out = new BufferedWriter(outStream);
		try {
			out.write(xml);
		} finally {
			out.close();
		}
	}

	private void getSitePaymentItems(String site) {
		String command = "<ACTION>EXPORT_PAYMENT_ITEMS</ACTION>" + "<SITE>"
				+ site + "</SITE>";
		String responseXml = commandReply(command);
		ArrayList items = getElementList("ItemPaymentRet", responseXml);
		int len = items.size();
		try {
			CyneVik_2.writeXml(userDir + "/PaymentItems.xml",
					responseXml + "items count " + len + "\r\n");
		} catch (IOException e) {
		}
		if (len > 0) {
			paymentItemsList = new Hashtable();
		} else {
			return;
		}

		for (int number = 0; number < len; number++) {
			String itemXml = (String) items.get(number);
			String name = getElement("Name", itemXml);
			String paymentMethodRef = getElement("PaymentMethodRef", itemXml);
			if (paymentMethodRef.isEmpty()) {
				addToText("Warning: Payment methed is missing for Item type '"
						+ name + "'");
			}
			String paymentMethodId = getElement("ListID", paymentMethodRef);
			String paymentMethodName = getElement("FullName", paymentMethodRef);

			QbPaymentItem thisPaymentItem = new QbPaymentItem();
			thisPaymentItem.paymentItemName = translateSpecial(name);
			thisPaymentItem.paymentMethodId = paymentMethodId;
			thisPaymentItem.paymentMethodName = paymentMethodName;

			if (!paymentItemsList.contains(thisPaymentItem)) {
				paymentItemsList.put(name, thisPaymentItem);
			}

		}
	}

	public class QbPaymentItem {

		String paymentItemName = "";
		String paymentMethodId = "";
		String paymentMethodName = "";

		public QbPaymentItem() {
		}

		public QbPaymentItem(String paymentItemName, String paymentMethodId,
				String paymentMethodName) {
			this.paymentItemName = paymentItemName;
			this.paymentMethodId = paymentMethodId;
			this.paymentMethodName = paymentMethodName;
		}

	}

	public void getEmployees(String xml) {
		if (xml.length() == 0) {
			handleResult("No employees exported from QuickBooks.");

		}

		if (getElement("error", xml).compareToIgnoreCase("Error") == 0) {
			int pos = xml.indexOf("<error>");
			if (pos > -1) {
				xml = xml.substring(0, pos);
			}
			handleResult(xml);
			return;
		}

		boolean isCanadian = getCountryCode().compareToIgnoreCase("CA") == 0;
		try {
			XmlPrEmployees prEmployees = new XmlPrEmployees();
			ArrayList employeeList = new ArrayList();
			startCounter("adding to XML record ");
			String qbxml = getElement("QBXML", xml);
			String qbxmlReturn = getElement("QBXMLMsgsRs", qbxml);
			String employeeXml = "";
			String employeeName = "EmployeeQueryRs";
			employeeXml = getQueryElement(employeeName, qbxmlReturn);
			ArrayList employeeXMLList = getElementList("EmployeeRet", employeeXml);
			int len = employeeXMLList.size();

			for (int i = 0; i < len; i++) {
				incrementCounter(1);
				String thisEmployeeXml = (String) employeeXMLList.get(i);
				XmlEmployee employeeType = new XmlEmployee();

				String active = getElement("IsActive", thisEmployeeXml);
				boolean skip = active.compareToIgnoreCase("TRUE") != 0;
				if (!skip) {

					String id = getElement("ListID", thisEmployeeXml);

					String accountNumber = getElement("AccountNumber",
							thisEmployeeXml);
					if (accountNumber != null && accountNumber.length() > 0)
						employeeType.setEmployeeId(insertSpecial(accountNumber));
					else
						employeeType.setEmployeeId(insertSpecial(id));
					employeeType.setEmployeeAccountingId(insertSpecial(id));
					String name = getElement("Name", thisEmployeeXml);
					employeeType.setEmployeeName(insertSpecial(name));

					String employeePayrollInfo = getElement(
							"EmployeePayrollInfo", thisEmployeeXml);
					ArrayList infoList = getElementList("Earnings",
							employeePayrollInfo);
					int infoLen = infoList.size();
					for (int l = 0; l < infoLen; l++) {
						String thisInfo = (String) infoList.get(l);
						String payrollItem = getElement("PayrollItemWageRef",
								thisInfo);
						String payrollItemName = getElement("FullName",
								payrollItem);
						// parse the [number] from the name
						int start = payrollItemName.indexOf('[');
						int end = payrollItemName.indexOf(']');
						if (start >= 0 && end > start) {
							String numberText = payrollItemName.substring(
									start + 1, end);
							if (numberText.length() > 0) {
								int number = new Integer(numberText).intValue();
								switch (number) {
								case 1:
									employeeType.setPayLevel1(true);
									break;
								case 2:
									employeeType.setPayLevel2(true);
									break;
								case 3:
									employeeType.setPayLevel3(true);
									break;
								case 4:
									employeeType.setPayLevel4(true);
									break;
								case 5:
									employeeType.setPayLevel5(true);
									break;
								case 6:
									employeeType.setPayLevel6(true);
									break;
								case 7:
									employeeType.setPayLevel7(true);
									break;
								case 8:
									employeeType.setPayLevel8(true);
									break;
								case 9:
									employeeType.setPayLevel9(true);
									break;
								case 10:
									employeeType.setPayLevel10(true);
									break;
								case 11:
									employeeType.setPayLevel11(true);
									break;
								case 12:
									employeeType.setPayLevel12(true);
									break;
								case 13:
									employeeType.setPayLevel13(true);
									break;
								case 14:
									employeeType.setPayLevel14(true);
									break;
								case 15:
									employeeType.setPayLevel15(true);
									break;
								case 16:
									employeeType.setPayLevel16(true);
									break;
								case 17:
									employeeType.setPayLevel17(true);
									break;
								case 18:
									employeeType.setPayLevel18(true);
									break;
								case 19:
									employeeType.setPayLevel19(true);
									break;
								case 20:
									employeeType.setPayLevel20(true);
									break;
								}
							}// numberText.len>0
						}// found names
					}// loop information
					ArrayList dataList = getElementList("DataExtRet", thisEmployeeXml);
					employeeType.setManager(false);
					int dataLen = dataList.size();
					for (int d = 0; d < dataLen; d++) {
						String thisData = (String) dataList.get(d);
						String dataName = getElement("DataExtName", thisData);
						if(dataName.compareToIgnoreCase("type")==0){
							String type = getElement("DataExtValue", thisData);
						if(type.compareToIgnoreCase("MANAGER")==0)
							employeeType.setManager(true);
						}// found names
					}//for each data element
					String employeeClassRef = getElement("ClassRef", thisEmployeeXml);
					String employeeClass = getElement("FullName", employeeClassRef);
					employeeType.setEmployeeClass(employeeClass);
					employeeList.add(employeeType);
				}// skip
			}// loop for employees

			String payTypes[] = new String[payrollItems.length];

			for (int p = 0; p < payrollItems.length; p++) {

				payTypes[p] = "Empty";
				if (payrollItems[p] != null) {
					int start = payrollItems[p].indexOf('[');
					if (start > -1) {
						start++;
						int end = payrollItems[p].indexOf(']', start);
						if (end > start) {
							boolean good = true;
							String number = payrollItems[p].substring(start,
									end);
							char[] chars = number.toCharArray();
							for (int n = 0; n < chars.length; n++) {
								if (!Character.isDigit(chars[n])) {
									good = false;
								}
							}
							if (good) {
								int typeNumber = Integer.valueOf(number);
								if (start > 0) {
									start--;
								}
								end++;
								if (end > payrollItems[p].length()) {
									end = payrollItems[p].length() - 1;
								}
								payTypes[typeNumber - 1] = payrollItems[p]
										.substring(0, start)
										+ payrollItems[p].substring(end,
												payrollItems[p].length());
							}
						}// end>start
					} // start>-1

				}// item not null
			}// loop payrollItems
			String payTypesXml = "";
			for (int p = 0; p < payTypes.length; p++) {
				if (payTypes[p] != null && payTypes[p].length() > 0) {
					payTypesXml += "<PayType>" + payTypes[p] + "</PayType>";
				}

			}
			prEmployees.setPayTypes(payTypesXml);
			prEmployees.setEmployees(employeeList);

			FileWriter employeesXMLFile = null;
			try {
				employeesXMLFile = new FileWriter(userDir + "\\TcEmployees.xmx");
				employeesXMLFile.write(prEmployees.toXml());
				employeesXMLFile.close();
				// write to a temporary file first, then move it over the
				// final file

				File source = new File(userDir + "\\TcEmployees.xmx");
				File target = new File(userDir + "\\TcEmployees.xml");
				Files.move(source.toPath(), target.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				addToText("Employees Exported");
			} catch (IOException e) {
				handleException(e);
			}

		} catch (Exception je) {
			handleException(je);
		}

	}

	public XmlARCustomers getCustomersDirect(String xmlIn) {
		return getCustomersDirect(xmlIn, false);
	}

	public XmlARCustomers getCustomersDirect(String xmlIn, boolean isAutoRun) {
		XmlARCustomers arCustomers = null;
		boolean success = true;
		String xml = xmlIn;
		if (xml.length() == 0) {
			handleResult("No customers exported from QuickBooks.");
		}
		try {
			Utility.writeXml("QBCustomersExport.xml", xml);

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (getElement("error", xml).compareToIgnoreCase("Error") == 0) {
			int pos = xml.indexOf("<error>");
			if (pos > -1) {
				xml = xml.substring(0, pos);
			}
			handleResult(xml);
			// send error message to accu, do not report success

			success = false;
			return null;
		}
		boolean isCanadian = getCountryCode().compareToIgnoreCase("CA") == 0;
		try {
			arCustomers = new XmlARCustomers(xml);
			ArrayList customerList = arCustomers.getCustomers();
			ArrayList customerXmlList = getElementList("CustomerRet", xml);
			int len = customerXmlList.size();

			for (int i = 0; i < len; i++) {
				String customerXml = (String) customerXmlList.get(i);

				if (customerXml.length() > 0) {
					XmlCustomer customerType = new XmlCustomer();

					if (customerXml.length() > 0) {
						boolean active = Utility.getBooleanElement("IsActive",
								customerXml);
						// cash sales customers passed back to Accu are not
						// imported

						boolean isCashSalesCustomer = getElement("FullName",
								customerXml).compareToIgnoreCase("CashSales") == 0;
						if (!isCashSalesCustomer) {
							customerType.setActive(active);
							String name = getElement("FullName", customerXml);
							String companyName = getElement("CompanyName",
									customerXml);
							String accountingRef = getElement("ListID",
									customerXml);
							customerType.setAccountingRef(accountingRef);
							customerType.setCustomerId(name);
							
							if (companyName.length() >0)
								customerType.setCustomerName(companyName);
							String first = getElement("FirstName", customerXml);
							customerType.setCustomerFirstName(first);
							String middle = getElement("MiddleName", customerXml);
							customerType.setCustomerMiddleName(middle);
							String last = getElement("LastName", customerXml);
							customerType.setCustomerLastName(last);
							String fullName = first;
							if (middle != null && middle.length() > 0)
								fullName += " " + middle;
							fullName += " " + last;

							customerType.setCustomerContact(getElement(
									"Contact", customerXml));
							customerType.setCustomerCompanyName(companyName);
							customerType.setCustomerPhone(getElement("Phone",
									customerXml));
							customerType.setCustomerFax(getElement("Fax",
									customerXml));
							customerType.setCustomerEmail(getElement("Email",
									customerXml));

							String balanceText = getElement("Balance",
									customerXml);
							try {
								double balance = Double
										.parseDouble(balanceText);
								customerType.setCustomerBalance(balance);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							String billAddress = getElement("BillAddress",
									customerXml);

							// handle employee with an address of their name and
							// company name
							String billTo1 = getElement("Addr1", billAddress);
							String billTo2 = getElement("Addr2", billAddress);
							String billTo3 = getElement("Addr3", billAddress);
							String billTo4 = getElement("Addr4", billAddress);
							String billTo5 = getElement("Addr5", billAddress);
							int count = 0;
							if (billTo1.compareToIgnoreCase(companyName) == 0
									|| (first.length() > 0 || last.length() > 0)
									&& billTo1.contains(first)
									&& billTo1.contains(last))

							{
								count = 1;
								if (billTo2
										.compareToIgnoreCase(companyName) == 0
										|| (first.length() > 0 || last.length() > 0)
										&& billTo2.contains(first)
										&& billTo2.contains(last))

								{
									count = 2;
								}
							}
							if (count == 0) {
								customerType.setCustomerAddress1(billTo1);
								customerType.setCustomerAddress2(billTo2);
							}
							if (count == 1) {
								customerType.setCustomerAddress1(billTo2);
								customerType.setCustomerAddress2(billTo3);
							}
							if (count == 2) {
								customerType.setCustomerAddress1(billTo3);
								customerType.setCustomerAddress2(billTo4);
							}

							customerType.setCustomerCity(getElement("City",
									billAddress));
							if (isCanadian)
								customerType.setCustomerState(getElement(
										"Province", billAddress));
							else
								customerType.setCustomerState(getElement(
										"State", billAddress));
							customerType.setCustomerZip(getElement(
									"PostalCode", billAddress));
							customerType.setCustomerCountry(getElement(
									"Country", billAddress));
							customerType
									.setCustomerCreditLimit(getBigDecimalElement(
											"CreditLimit", customerXml)
											.doubleValue());

							String taxRef = getElement("SalesTaxCodeRef",
									customerXml);
							if (taxRef != null && !taxRef.isEmpty()) {
								taxRef = translateSpecial(taxRef);
								taxRef = taxRef.toUpperCase();
								taxRef = insertSpecial(taxRef);
							}
						
							boolean taxable = taxRef.indexOf("NON") < 0;

							if (getCountryCode().contains("7") && taxRef != null) {
								String taxCode = getElement("FULLNAME",
										taxRef);
								customerType.setCustomerTaxCode(taxCode);
							}
							if (isUS()) {
								String itemSalesTaxRef = getElement(
										"ItemSalesTaxRef", customerXml)
										.toUpperCase();
								String itemSalesTaxCode = getElement(
										"FULLNAME", itemSalesTaxRef);
								customerType.setCustomerTaxCode(itemSalesTaxCode);
							}

							customerType.setTaxable(taxable);

							if (isCanadian) {
								String isUsingText = getElement(
										"IsUsingCustomerTaxCode", customerXml);
								if (isUsingText.compareToIgnoreCase("true") == 0) {
									String taxCodeRef = getElement(
											"TaxCodeRef", customerXml);
									if (taxCodeRef != null) {
										String taxCode = getElement(
												"FullName", taxCodeRef);
										customerType
												.setCustomerTaxCode(taxCode);
									}

								}
							}

							String customerTypeRef = getElement(
									"CustomerTypeRef", customerXml);
							String customerTypeName = getElement("FullName",
									customerTypeRef);
							customerType.setCustomerType(customerTypeName);

							String customerTermsRef = getElement("TermsRef",
									customerXml);
							String customerTermsName = getElement("FullName",
									customerTermsRef);
							customerType
									.setCustomerTermsDescription(customerTermsName);
							customerType.setCustomerTerms(customerTermsName);

							// handle price levels
							String priceLevelRef = getElement("PriceLevelRef",
									customerXml);
							String priceLevelName = getElement("FullName",
									priceLevelRef);
							int priceLevel = 1;
							if (priceLevelName == null
									|| priceLevelName.isEmpty()) {

								priceLevel = 0; // no Pricelevel set
							} else {
								// we have to parse the string for the price
								// level to save
								if (priceLevelName.indexOf("(2)") >= 0) {
									priceLevel = 2;
								}
								if (priceLevelName.indexOf("(3)") >= 0) {
									priceLevel = 3;
								}
								if (priceLevelName.indexOf("(4)") >= 0) {
									priceLevel = 4;
								}
								if (priceLevelName.indexOf("(5)") >= 0) {
									priceLevel = 5;
								}

							}
							customerType.setCustomerPriceLevel(new BigDecimal(
									priceLevel).intValue());

							String discountItem = "";
							int start = customerXml.indexOf("<DataExtRet>");
							String dataXml = "";
							if (start > 0)
								dataXml = customerXml.substring(start);
							boolean extDone = dataXml.length() == 0;
							while (!extDone) {
								String dataExt = getElement("DataExtRet",
										dataXml);
								int dataExtLength = dataExt.length();
								if (dataExtLength > 1) {
									int dataExtSize = dataExtLength
											+ "<DataExtRet></DataExtRet>"
													.length();
									extDone = dataExt.length() == 0;
									String dataExtName = getElement(
											"DataExtName", dataExt).trim();

									if (dataExtName
											.compareToIgnoreCase("DISCOUNT") == 0) {
										discountItem = getElement(
												"DataExtValue", dataExt).trim();
									}
									dataXml = dataXml.substring(dataExtSize);
								} else {
									extDone = true;
								}

							}
							if (discountItem.length() > 0)
								customerType.setCustomerDiscountItem(discountItem);

							customerList.add(customerType);

						}// not cash sales ("FULLNAME")
					}
					customerXml = getElement("CustomerRet", customerXml);
				}

			}
			if (!isAutoRun) {
				addToText("setting customers \n");
			}
			arCustomers.setCustomers(customerList);

		} catch (Exception je) {
			success = false;
			handleException(je);
			arCustomers = null;
		}

		return arCustomers;

	}

	String getRequestID() {
		int randNum = Math.abs(new Random().nextInt() + 13);
		int requestID_LEN = 50;
		String thisRequestID = "requestID_" + randNum;
		return thisRequestID;
	}

	public void writeHeader(FileWriter cashSalesQb) throws IOException {
		String country = getCountryCode();
		if (country == null || country.compareTo("US") == 0) {
			country = "";
		}

		cashSalesQb.write("<?xml version=\"1.0\"?>\r\n");
		if (country.compareToIgnoreCase("UK7") == 0
				|| (country.compareToIgnoreCase("CA7") == 0))
			cashSalesQb.write("<?qbxml version=\"6.0\"?>\r\n");
		else
			cashSalesQb.write("<?qbxml version=\"" + country
					+ "3.0\"?>\r\n" );
		cashSalesQb.write("<QBXML>\r\n");
		cashSalesQb
				.write(" <QBXMLMsgsRq onError=\"continueOnError\" >\r\n");

	}



}
