package CyneVik;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;

import IntegratorDataObjects.XmlARCustomers;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlRequest;
import IntegratorDataObjects.XmlResponse;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;

public class CyneVik_2 extends ApAdapterLive_2
{
	QuickBooksComBridge comBridge;
	String userDir = System.getProperty("user.dir");

	String companyPath = null;

	boolean qbxmlVersion4 = false;
	int majorVersion = 0;
	String productName = "";

	public Hashtable sitesHashtable = null;
	public boolean error;
	String till = "";
	long sequence = 0;

	boolean liveAccounting = false;
	boolean usePaymentItems = false;

	BlockingQueue<RequestQueueData> requestQueue = null;
	RequestQueueData currentRequest = null;

	Hashtable qbLiveInvoices = new Hashtable();
	
	int totalBlocks = 0;

	public void processRequests()
	{
		while ( true )
		{
			System.out.println("Waiting for requestQueue");
			addToText("QB Adapter is waiting for new request to proccess");

			String requestXml = null;
			try
			{
				currentRequest = requestQueue.take();
				System.out.println("Got new request from requestQueue");
				if ( !currentRequest.queueFileName.isEmpty())
					requestXml = Utility.getXml( currentRequest.queueFileName );
				else
					requestXml = currentRequest.requestXml;

				setStatus("Checking new request ...");

				String requestId = Utility.getElement("RequestId", requestXml);
				String integratorAction = Utility.getElement("IntegratorAction", requestXml);

				XmlRequest request = new XmlRequest( requestXml );
				String serialNumber = request.getSerialNumber();

				boolean liveAccounting =  Utility.getBooleanElement("LiveAccounting", requestXml);

				clearText();

				String action = request.getAction();
				addToLog("Starting to proccess " + action );
				String site = request.getSite();
				loadConfiguration(site);

				if (companyPath.isEmpty()) {
					XmlResponse response = new XmlResponse(serialNumber, integratorAction);
					response.requestId = requestId;
					response.status = "QB_COMPANY_FILE_ERROR";
					response.message = "Company not selected in the adapter";
					addToText(response.message);
					sendResponse(response);
					return;
				}

				String testConnection = "<ACTION>EXPORT_HOST_INFO</ACTION>" + addCountry();
				String testResult = commandReply(testConnection);
				String hresult = Utility.getElement( "hresult", testResult );

				if ( !hresult.isEmpty() )
				{
					XmlResponse response = new XmlResponse(serialNumber, integratorAction);
					response.requestId = requestId;
					if ( hresult.equals( "0x8004040a" ))
						response.status = "QB_COMPANY_FILE_ERROR";
					else if ( hresult.equals( "0x80040408" ))
						response.status = "QB_CONNECTION_ERROR";
					else
						response.status = "QB_CONNECTION_ERROR";
					response.message = Utility.getElement( "message", testResult );
					response.additionalInfoXml = testResult;

					if (companyPath != null && !companyPath.isEmpty()) {
						response.companyPath = companyPath;
					}
					else {
						response.companyPath = "NONE";
					}

					addToText(response.message);
					sendResponse(response);
					return;
				}

				XmlResponse response = new XmlResponse( serialNumber, integratorAction );
				response.requestId = requestId;
				response.companyPath = companyPath;
				response.productName = productName;

				// check for path
				Site thisSite = (Site)sitesHashtable.get( site );
				if ( thisSite != null )
				{
					if (( thisSite.path == null) || ( thisSite.path.length() == 0 ))
					{
						String msg = "There is no QB company path for this site.  Please set up a company for this site.";
						handleResult( msg );
						response.message = msg;
						response.status = "QB_COMPANY_FILE_ERROR";
						websocketReply( response.toXml());
						return;
					}
				}
				else // use default path
					if (( companyPath == null) || ( companyPath.length() == 0 ))
					{
						String msg = "There is no QB company path for this site.  Please set up a company for this site.";
						handleResult( msg );
						response.message = msg;
						response.status = "QB_COMPANY_FILE_ERROR";
						websocketReply( response.toXml());
						return;
					}

				String path = request.getDataFilePath();
				String apVersion = request.getVersion();

				int point = apVersion.indexOf( '.' );
				String major = apVersion.substring( 0, point );
				String minor = apVersion.substring( point );
				int apMajorVersion = new Integer( major ).intValue();
				--apMajorVersion;

				int qbVersionYear = 1000;
				if (majorVersion > 0 )
					qbVersionYear = majorVersion - 10;

				handleResult( " action " + action + "   site " + site );

				// make sure that needed Version is running

				if ( apMajorVersion < qbVersionYear )
				{
					String msg = "This version of Quickbooks requires a newer version of AccuPOS.  Please call your dealer for details.";
					msg += " Version" + majorVersion;
					handleResult( msg );
					action = "NOTHING";
					response.status = "QB_VERSION_MISMATCH";
					response.message = msg;
					websocketReply( response.toXml() );
					continue;
				}

				// log the memory usage
				Runtime runtime = Runtime.getRuntime();

				long freeMemory = runtime.freeMemory();
				long max = runtime.maxMemory();
				long total = runtime.totalMemory();

				String memoryText = "";
				memoryText = String.format( "Free %d Max %d Total %d ", freeMemory, max, total );
				logger.log( memoryText );

				if ( action.compareToIgnoreCase( "EXPORT_ITEMS" ) == 0 )
				{
					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if(requestBlockNum == 0)
						requestBlockNum = 1;
						
					addToLog("requestBlockNum=" + requestBlockNum);

					response.filename = "ApItems." + requestBlockNum + ".xml";
					
					if(requestBlockNum == 1){

						setStatus( "Get Items . . . ." );
						busy();

						// export the price levels first
						String priceLevels = "";
						addToLog("Exporting Price Levels");
						priceLevels = getPriceLevels( site, null );
						addToLog("Price Levels Exported");					
						
						String iteratorID = "";
						int iteratorRemainingCount = 0;
						totalBlocks = 0;
						int blockNum = 0;
						
						boolean hasMore = true;
						boolean first = true;
						int maxItems = 3000;
	
						while(hasMore){
							blockNum++;
														
							// Get the QBXML string to return to Quickbooks
							String command = "<ACTION>EXPORT_ITEMS</ACTION><SITE>" + site +"</SITE>";
							
							if(first){
								command += "<MAX>" + maxItems + "</MAX>";
								command += "<ITERATOR>Start</ITERATOR>";
							}
							else{
								command += "<ITERATORID>" + iteratorID + "</ITERATORID>";
								command += "<ITERATOR>Continue</ITERATOR>";
							}
							
							// Add country
							command += addCountry();
	
							String items = "";
	
							addToLog("Exporting items. blockNum="+blockNum);
							items = commandReply( command );
								
							Hashtable params = new Hashtable();
							Utility.getElement("ItemQueryRs", items, params);
	
							String statusCode = "";
							if (params.containsKey("statusCode"))
								statusCode = (String)params.get("statusCode");
	
							boolean isGood = statusCode.equals("\"0\"");
	
							if (!isGood) {
								
								addToLog("Exporting items FAILED! blockNum="+blockNum);
								Utility.writeXml(userDir + "\\tempfiles\\QBItemsError." + blockNum + ".xml", items);							
								hasMore = false;
								
								response.status = "QB_CONNECTION_ERROR";
								String statusMessage = "";
								if (params.containsKey("statusMessage"))
									statusMessage = (String)params.get("statusMessage");
								
								response.message += statusMessage;
									
								if(items.contains("<hresult>"))
									response.message += Utility.getElement("message", items);
					
								addToText("Could not get items from QuickBooks for Block Number" + blockNum + "\nReason: " + response.message);
								
								continue;
							}
							
							addToLog("Exporting items SUCCESS! blockNum="+blockNum);
				
							if (params.containsKey("iteratorRemainingCount")){
								iteratorRemainingCount = new Integer( ((String)params.get("iteratorRemainingCount")).replaceAll("\"", "") );
								addToLog("iteratorRemainingCount=" + iteratorRemainingCount);
								hasMore = iteratorRemainingCount > 0;
							}
							
							if(first){
								int totalCount = iteratorRemainingCount + maxItems;	
								totalBlocks = (int) Math.ceil((double) totalCount/maxItems);
								addToLog("totalBlocks="+totalBlocks);
							}
							
							response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
							response.additionalInfoXml += "<BlockNum>" + blockNum + "</BlockNum>";
							
							if(hasMore)
							{
								iteratorID = ((String)params.get("iteratorID")).replaceAll("\"", "");
								addToLog("iteratorID="+iteratorID);
							}
							else{
								
								addToText("Finished exporting items from QuickBooks....");
								
								addToLog("Closing QB Session");
								// Close QB session
								comBridge.closeSession();
								addToLog("Session Closed");
							}
	
							setStatus( "Get Items . . . . " + iteratorRemainingCount + " remained" );
	
							addToLog("Parsing QB Items");
							XmlInventory invenotry = getItems( items );
							
							if(invenotry != null){
								ArrayList list = invenotry.getItems();
								if(list != null)
									addToLog("Total QB Items parsed: " + list.size());
								else
									addToLog("Total QB Items parsed: 0 , invenotry.getItems() is null.");
							}
							else{
								addToLog("Total QB Items parsed: 0 , invenotry is null." );
							}
							
							addToLog("Writing " + userDir + "\\tempfiles\\ApItems." + blockNum + ".xml");
							Utility.writeXml(userDir + "\\tempfiles\\ApItems." + blockNum + ".xml", invenotry.toXml());
							addToLog("Finished writing " + userDir + "\\tempfiles\\ApItems." + blockNum + ".xml");
							
							// only sending when the first block is finished. 
							if(first){
								first = false;
								
								if( invenotry != null ){
									addToText("Sending items block " + requestBlockNum + "/" + totalBlocks);
									sendResponse( response );
								}
								else
								{
									String message = "Unable to export Items from Quickbooks .... Please retry Export with Quickbooks Open";
									response.status = "ERROR";
									response.message = message;
									addToText( message );
									hasMore = false;
								}
							}
						}
					}
					else
					{
						addToText("Sending items block " + requestBlockNum + "/" + totalBlocks);
						response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
						response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
						sendResponse( response );
					}
					
					idle();
					
	
				}
				else if ( action.compareToIgnoreCase( "EXPORT_CUSTOMERS" ) == 0 )
				{

					int requestBlockNum = Utility.getIntElement("BlockNum", requestXml);
					if(requestBlockNum == 0)
						requestBlockNum = 1;
									
					response.filename = "ApCustomers." + requestBlockNum + ".xml";
					
					if(requestBlockNum == 1){

						setStatus( "Get customers . . . " );
						busy();
					
						String iteratorID = "";
						int iteratorRemainingCount = 0;
						totalBlocks = 0;
						int blockNum = 0;
						
						boolean hasMore = true;
						boolean first = true;
						int maxItems = 3000;
					
						while(hasMore){
							blockNum++;
							
							// Get the QBXML string to return to Quickbooks
							String command = "<ACTION>EXPORT_CUSTOMERS</ACTION><SITE>" + site +"</SITE>";
							
							if(first){
								command += "<MAX>" + maxItems + "</MAX>";
								command += "<ITERATOR>Start</ITERATOR>";
							}
							else{
								command += "<ITERATORID>" + iteratorID + "</ITERATORID>";
								command += "<ITERATOR>Continue</ITERATOR>";
							}
							
							// Add country
							command += addCountry();
							
							String result = "";
							result = commandReply( command );				
							
							Hashtable params = new Hashtable();
							Utility.getElement("CustomerQueryRs", result, params);
							
							String statusCode = "";
							if (params.containsKey("statusCode"))
								statusCode = (String)params.get("statusCode");
			
							boolean isGood = statusCode.equals("\"0\"");
			
							if (!isGood) {
								Utility.writeXml(userDir + "\\tempfiles\\QBCustomersError." + blockNum + ".xml", result);								
								hasMore = false;
								
								response.status = "QB_CONNECTION_ERROR";
								String statusMessage = "";
								if (params.containsKey("statusMessage"))
									statusMessage = (String)params.get("statusMessage");
								
								response.message += statusMessage;
									
								if(result.contains("<hresult>"))
									response.message += Utility.getElement("message", result);
					
								addToText("Could not get customers from QuickBooks for Block Number" + blockNum + "\nReason: " + response.message);
								
								continue;
							}
						
							if (params.containsKey("iteratorRemainingCount")){
								iteratorRemainingCount = new Integer( ((String)params.get("iteratorRemainingCount")).replaceAll("\"", "") );
								hasMore = iteratorRemainingCount > 0;
							}
							
							if(first){
								int totalCount = iteratorRemainingCount + maxItems;	
								totalBlocks = (int) Math.ceil((double) totalCount/maxItems);
							}
							
							response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
							response.additionalInfoXml += "<BlockNum>" + blockNum + "</BlockNum>";
							
							if(hasMore)
							{
								iteratorID = ((String)params.get("iteratorID")).replaceAll("\"", "");
							}
							else{
								// Close QB session
								comBridge.closeSession();
								addToText("Finished exporting customers from QuickBooks....");
							}
			
							setStatus( "Get Customers . . . . " + iteratorRemainingCount + " remained" );
			
							XmlARCustomers customers = getCustomersDirect(result);
															
							Utility.writeXml(userDir + "\\tempfiles\\ApCustomers." + blockNum + ".xml", customers.toXml(false));
							
							// only sending when the first block is finished. 
							if(first){
								first = false;
								
								if ( customers != null) {
									addToText("Sending customers block " + requestBlockNum + "/" + totalBlocks);
									sendResponse( response );		
								}
								else
								{
									String message = "Unable to export Customers from Quickbooks .... Please retry Export with Quickbooks Open";
									response.status = "ERROR";
									response.message = message;
									addToText( message );
									hasMore = false;
								}
								
							}
						}
					}
					else{
						addToText("Sending customers block " + requestBlockNum + "/" + totalBlocks);
						response.additionalInfoXml += "<TotalBlocks>" + totalBlocks + "</TotalBlocks>";
						response.additionalInfoXml += "<BlockNum>" + requestBlockNum + "</BlockNum>";
						sendResponse( response );
					}	
					
					idle();
					
				}
				else if ( action.compareToIgnoreCase( "EXPORT_EMPLOYEES" ) == 0 )
				{
					response.filename = "TcEmployees.xml";

					setStatus( "Get employees . . . " );
					busy();

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>EXPORT_EMPLOYEES</ACTION><SITE>" + site +"</SITE>"; 
					if ( majorVersion > 6 )
					{
						// add new functions if qbxml version >= 4.0
						if ( qbxmlVersion4 && ( majorVersion > 6 ))
						{
							// add new functions
							command += "<XML_VERSION>4.0</XML_VERSION>";
						}
					}
						
					// Add country
					command += addCountry();
					
					// get all payroll items for payment calculations
					getPayrollItems( site );

					String result = commandReply( command );
					if (result.isEmpty() == false )
						getEmployees( result );
					else
					{
						String message = "Unable to export Employees from Quickbooks .... Please retry Export with Quickbooks Open";
						response.status = "ERROR";
						addToText( message );
					}

					sendResponse( response );

					idle();

				}
				else if ( action.compareToIgnoreCase( "IMPORT_EMPLOYEE_TIMES" ) == 0 )
				{
					setStatus( "Import Employee Times ...." );
					busy();

					importEmployeeTimes( path, site, requestXml );

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>IMPORT_EMPLOYEE_TIMES</ACTION><SITE>" + site +"</SITE>"; 

					// Add country
					command += addCountry();

					String result = commandReply( command );

					// check for errors
					if (( result.isEmpty() == false ) && ( result.contains( "statusCode=\"0\"" ) == false ))
					{
						// errors
						response.message += "Employee Times not imported into QuickBooks.";
						response.message += getQbResultErrors( result );
						response.status = "ERROR";
					}
					else
						response.message = "Employee Times imported into QuickBooks.";

					sendResponse( response );
					handleResult( result );       	

					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_SALES" ) == 0 )
				{
					setStatus( "Import Sales ...." );
					busy();
					error = false;
					till = Utility.getElement("zTill", requestXml);
					sequence = Utility.getIntElement("zSequence", requestXml);
					response.additionalInfoXml += "<Till>" + till + "</Till><Sequence>" + sequence + "</Sequence>" ;

					// get the payment Items first
					if ( usePaymentItems ) 
					{
						handleResult( "Retrieving Payment Items ....");
						getSitePaymentItems( site );
					}

					importSales( path, site, requestXml );

					// Get the QBXML string to return to Quickbooks
					String command;   
					String result = "Sales NOT imported into QuickBooks.";
					int trys = 5;
					boolean importDone = false;

					if ( !error )
					{

						command = "<ACTION>IMPORT_SALES</ACTION><SITE>" + site +"</SITE>"; 

						// Add country
						command += addCountry();

						while ( !importDone && ( trys > 0 ))
						{
							result = commandReply( command );
							System.out.println( "result of sales import " + result + " trys " + trys );
							importDone = (( result.indexOf( "Could not connect to Quickbooks." ) < 0 ) && 
									( result.indexOf( "Could not start QuickBooks." ) < 0 ) &&
									( result.indexOf( "80040408" ) < 0 ));
							--trys;
						}
					}

					response.message = getQbResultErrors( result );

					if (( !error ) && ( response.message.length() == 0 ))
					{
						result = "Sales imported into QuickBooks, till " + till + " sequence " + sequence ;
						addToText( result );

						// kill Invoice if exists if addSales worked
						if (importDone  && liveAccounting   ) 
						{

							addToText( "Starting to void Live Invoice..." );
							int snLen = serialNumber.length();
							String snLast5 = serialNumber.substring( snLen - 6, snLen - 1 );
							String apRef = "AP Live Invoice" + snLast5 + till + sequence;

							String txnId = "";
							if(qbLiveInvoices.containsKey(apRef)){
								txnId = (String)qbLiveInvoices.get(apRef);

							}
							if ( !txnId.isEmpty() )
							{
								command = "<ACTION>VOID_LIVE_INVOICE</ACTION><SITE>" + site +"</SITE><RefNumber>" + txnId + "</RefNumber>"; 
								String result2 = commandReply( command );

								if ( !result2.contains( "statusCode=\"0\"" ))
								{
									addToText("Failed to void '" + apRef + "'!\r\n");
									response.message += "<br>Could not void " + apRef;
									response.message += getQbResultErrors( result2 );
								}
								else
								{
									addToText(apRef + " voided!\r\n");
									qbLiveInvoices.remove(apRef);
									// save the file
									saveLiveInvoicesXml();
								}

							}
							else // not found in list 
							{
								// delete it if in list
								qbLiveInvoices.remove(apRef);
								// save the file
								saveLiveInvoicesXml();

								addToText( apRef + " not found.\n Voiding Live Invoice aborted!" );
							}
						}

					}
					else // imports failed
					{
						addToText( "Sales Import Failed for till " + till + ", sequence " + sequence );
						response.status = "QB_EXPORT_SALES_ERROR";
					}

					if ( getElement( "error", result ).compareToIgnoreCase( "Error" ) == 0 )
					{
						// clip off the error part

						int pos = result.indexOf( "<error>" );
						if ( pos > -1 )
							result = result.substring( 0, pos ); 

						response.status = "QB_EXPORT_SALES_ERROR";
					}

					sendResponse( response );

					String message = response.message.replaceAll( "<br>", "\n" );
					message = translateSpecial( message );

					addToText( message );
					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_ITEMS" ) == 0 )
				{
					setStatus( "Import Items ...." );
					busy();
					error = false;

					importItems( path, site );

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>IMPORT_SALES</ACTION><SITE>" + site +"</SITE>";

					// Add country
					command += addCountry();

					String result = "Items NOT imported into Quickbooks.";
					till = "";
					sequence = 0;
					int trys = 5;
					boolean importDone = false;

					if ( !error )
					{

						while ( !importDone && ( trys > 0 ))
						{
							result = commandReply( command );
							System.out.println( "result of items import " + result + " trys " + trys );
							importDone = (( result.indexOf( "Could not connect to Quickbooks." ) < 0 ) && 
									( result.indexOf( "Could not start QuickBooks." ) < 0 ) &&
									( result.indexOf( "80040408" ) < 0  ));
							--trys;
						}
					}

					if ( result.length() == 0 )
						result = "Items imported into QuickBooks."; 
					else if ( majorVersion >= 9 )
					{
						String subject = "Items Import Failed. Path: " + path;
						if (( till != null) && ( till.length() > 0 ))
							subject += " Till: " + till;
						if ( sequence > 0 )
							subject += " Sequence: " + sequence;
					}

					if ( getElement( "error", result ).compareToIgnoreCase( "Error" ) == 0 )
					{
						// clip off the error part

						int pos = result.indexOf( "<error>" );
						if ( pos > -1 )
							result = result.substring( 0, pos );

						response.status =  "ERROR";
					}

					sendResponse( response );

					handleResult( translateSpecial( result ));
					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_INVENTORY_ADJUSTMENTS" ) == 0 )
				{
					setStatus( "Import Inventory Adjustments ...." );
					busy();

					importInventoryAdjustments( path, site, requestXml );

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>IMPORT_INVENTORY_ADJUSTMENTS</ACTION><SITE>" + site +"</SITE>"; 

					// Add country
					command += addCountry();

					String result = commandReply( command );

					if (( result.isEmpty() == false ) && ( result.contains( "statusCode=\"0\"" ) == false ))
						response.status =  "ERROR";
					else
					{
						result = "Inventory Adjustments imported into QuickBooks.";
						response.message = result;
					}

					sendResponse( response );
					handleResult( result );     	   	

					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_INVENTORY_RECEIPTS" ) == 0 )
				{
					setStatus( "Import Inventory Item Receipts ...." );
					busy();

					importInventoryReceipts( path, site, requestXml );

					// Get the QBXML string to return to Quickbooks
					String command = "<ACTION>IMPORT_INVENTORY_RECEIPTS</ACTION><SITE>" + site +"</SITE>"; 

					// Add country
					command += addCountry();

					String result = commandReply( command );

					if  (( result.isEmpty() == false ) && ( result.contains( "statusCode=\"0\"" ) == false ))
						response.status =  "ERROR";
					else
					{
						result = "Inventory Item Receipts imported into QuickBooks.";
						response.message = result;
					}

					sendResponse( response );
					handleResult( result );       	

					idle();
				}
				else if ( action.compareToIgnoreCase( "IMPORT_LIVE_SALES" ) == 0 )
				{

					setStatus( "Import Live Sales ...." );
					busy();

					String result = importLiveSales( path, site, requestXml );

					String errors = getQbResultErrors( result );
					response.message = errors;

					if ( errors.isEmpty() )
					{
						result = "Live Invoices imported into QuickBooks.";
						response.message = result;
					}
					else
						response.status =  "ERROR";

					// include transctions List
					response.additionalInfoXml += "<TransactionsList>" + Utility.getElement( "TransactionsList", requestXml ) + "</TransactionsList>";

					sendResponse( response );

					idle();
				}

				if ( action.compareToIgnoreCase( "QUIT" ) == 0 )
				{
					setStatus( "Quit ..." );
				}
				
				// if using queue, then delete used file here
				if (!currentRequest.queueFileName.isEmpty()){
					File file = new File( currentRequest.queueFileName );
					file.delete();	        	
				}
				
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
				addToText("Error pulling request from queue");
	        	logger.log(ex);

			}
			catch ( LinkageError ex )
			{
				ex.printStackTrace();
				throw ex;

			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
				addToText("Error while processing request");
        		logger.log(ex);

			}
			finally
			{
				currentRequest = null;

				setStatus( "waiting . . . " );
			}
		}
	}

	
}
