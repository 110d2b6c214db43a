package CyneVik;

import ApAdapterLive.ApAdapterLive_2;
import IntegratorDataObjects.XmlInventory;
import IntegratorDataObjects.XmlInventoryDetailItems;
import IntegratorDataObjects.XmlInventoryItem;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

//
//  Quickbooks Desktop Integration Adapter.
// 
//
public class CyneVik_2 extends ApAdapterLive_2
{
	PriceLevel priceLevel2;
	PriceLevel priceLevel3;
	PriceLevel priceLevel4;
	PriceLevel priceLevel5;
	String countryCode = "";
	Hashtable taxRates = new Hashtable();
	boolean usesFullName = true;
	String itemSKU = "";

	class ItemPriceLevel 
	{
		 String item;
		 double amount;
		 boolean isPercent;
	
		 public ItemPriceLevel(String item, double amount, boolean isPercent)
		 {
			 this.item = item;
			 this.amount = amount;
			 this.isPercent = isPercent;
		 }

		 @Override
		 public boolean equals(Object obj) 
		 {
			  if (obj.getClass() != this.getClass())
				  return false;    
			  
			  ItemPriceLevel target = (CyneVik_2.ItemPriceLevel) obj;
			  return target.item.compareToIgnoreCase(item) == 0;
		 }
	}	
  
	
	private void setPriceLevels(XmlInventoryItem itemType)
	{
		BigDecimal priceBase = itemType.getItemSalesPrice1();
		
		//----------------
		//- Init all price levels to the base price
		//----------------
		itemType.setItemSalesPrice2(priceBase);
		itemType.setItemSalesPrice3(priceBase);
		itemType.setItemSalesPrice4(priceBase);
		itemType.setItemSalesPrice5(priceBase);
		
	  	if (priceLevel2 != null)
		{
	  		double thisPrice = priceBase.doubleValue();
			
			
			if (priceLevel2.amount > .001 || priceLevel2.amount < -0.001)
			{
				//-------------------------------
				//--- For the time begin we will just
				//--- assume this is a percentage
				//-------------------------------
				thisPrice = thisPrice + (((thisPrice * priceLevel2.amount) / 100));
			}
			
			//---------------------
			//--- Go through the item based price levels and see
			//--- if this one is in the list. If so then have the
			//--- price replaced with the item specific price
			//---------------------
			if (priceLevel2.isItemBased)
			{
				ItemPriceLevel thisItem = new ItemPriceLevel(itemType.getItemName(), 0, false);
				int index = priceLevel2.items.indexOf(thisItem);
				if (index > -1)
				{
					ItemPriceLevel thisItemPrice = (ItemPriceLevel) priceLevel2.items.get(index);
					
					//----------------------------------------
					//--- Do we have a percentage or an amount for
					//--- a price for this item?
					//----------------------------------------
					if (thisItemPrice.isPercent)
						thisPrice = thisPrice + (((thisPrice * thisItemPrice.amount) / 100));
					else
						thisPrice = thisItemPrice.amount;
				}
			}
			
  			itemType.setItemSalesPrice2(new BigDecimal(thisPrice));
		}
	  	
	  	if (priceLevel3 != null)
		{
	  		double thisPrice = priceBase.doubleValue();
			
			
			if (priceLevel3.amount > .001 || priceLevel3.amount < -0.001)
			{
				//-------------------------------
				//--- For the time begin we will just
				//--- assume this is a percentage
				//-------------------------------
				thisPrice = thisPrice + (((thisPrice * priceLevel3.amount) / 100));
			}

			//---------------------
			//--- Go through the item based price levels and see
			//--- if this one is in the list. If so then have the
			//--- price replaced with the item specific price
			//---------------------
			if (priceLevel3.isItemBased)
			{
				ItemPriceLevel thisItem = new ItemPriceLevel(itemType.getItemName(), 0, false);
				int index = priceLevel3.items.indexOf(thisItem);
				if (index > -1)
				{
					ItemPriceLevel thisItemPrice = (ItemPriceLevel) priceLevel3.items.get(index);
					
					//----------------------------------------
					//--- Do we have a percentage or an amount for
					//--- a price for this item?
					//----------------------------------------
					if (thisItemPrice.isPercent)
						thisPrice = thisPrice + (((thisPrice * thisItemPrice.amount) / 100));
					else
						thisPrice = thisItemPrice.amount;
				}
			}

	  		itemType.setItemSalesPrice3(new BigDecimal(thisPrice));
		}
	  	
	  	if (priceLevel4 != null)
		{
	  		double thisPrice = priceBase.doubleValue();
			
			if (priceLevel4.amount > .001 || priceLevel4.amount < -0.001)
			{
				//-------------------------------
				//--- For the time begin we will just
				//--- assume this is a percentage
				//-------------------------------
				thisPrice = thisPrice + (((thisPrice * priceLevel4.amount) / 100));
			}

			//---------------------
			//--- Go through the item based price levels and see
			//--- if this one is in the list. If so then have the
			//--- price replaced with the item specific price
			//---------------------
			if (priceLevel4.isItemBased)
			{
				ItemPriceLevel thisItem = new ItemPriceLevel(itemType.getItemName(), 0, false);
				int index = priceLevel4.items.indexOf(thisItem);
				if (index > -1)
				{
					ItemPriceLevel thisItemPrice = (ItemPriceLevel) priceLevel4.items.get(index);
					
					//----------------------------------------
					//--- Do we have a percentage or an amount for
					//--- a price for this item?
					//----------------------------------------
					if (thisItemPrice.isPercent)
						thisPrice = thisPrice + (((thisPrice * thisItemPrice.amount) / 100));
					else
						thisPrice = thisItemPrice.amount;
				}
			}
			
	  		itemType.setItemSalesPrice4(new BigDecimal(thisPrice));
		}
	  	
	  	if (priceLevel5 != null)
		{
	  		double thisPrice = priceBase.doubleValue();
			
			
			if (priceLevel5.amount > .001 || priceLevel5.amount < -0.001)
			{
				//-------------------------------
				//--- For the time begin we will just
				//--- assume this is a percentage
				//-------------------------------
				thisPrice = thisPrice + (((thisPrice * priceLevel5.amount) / 100));
			}

			//---------------------
			//--- Go through the item based price levels and see
			//--- if this one is in the list. If so then have the
			//--- price replaced with the item specific price
			//---------------------
			if (priceLevel5.isItemBased)
			{
				ItemPriceLevel thisItem = new ItemPriceLevel(itemType.getItemName(), 0, false);
				int index = priceLevel5.items.indexOf(thisItem);
				if (index > -1)
				{
					ItemPriceLevel thisItemPrice = (ItemPriceLevel) priceLevel5.items.get(index);
					
					//----------------------------------------
					//--- Do we have a percentage or an amount for
					//--- a price for this item?
					//----------------------------------------
					if (thisItemPrice.isPercent)
						thisPrice = thisPrice + (((thisPrice * thisItemPrice.amount) / 100));
					else
						thisPrice = thisItemPrice.amount;
				}
			}

	  		itemType.setItemSalesPrice5(new BigDecimal(thisPrice));
		}
	}
		
	private void setSalesOrPurchase(XmlInventoryItem itemType, String salesOrPurchase, String itemXml)
	{
		String description = getElement("SalesDesc", salesOrPurchase);
		description = description.trim();
		if (description.length() == 0)
			description = getElement("Desc", salesOrPurchase);
		if (description.length() == 0)
			description = " ";
 	
		itemType.setItemDescription(description);
		itemType.setItemSalesDescription(description);
		
		//--------------------
		//- Get the sales price
		//--------------------
		BigDecimal price = getBigDecimalElement("SalesPrice", salesOrPurchase);
		if (price.doubleValue() == 0)
			price = getBigDecimalElement("Price", salesOrPurchase);
			
		itemType.setItemSalesPrice1(price);
		
		if (countryCode.compareToIgnoreCase("UK7") == 0)
		{
			String taxIncludedString = getElement("IsTaxIncluded", itemXml);
			boolean taxIsIncluded = taxIncludedString.compareToIgnoreCase("true") == 0;
			if (taxIsIncluded && taxRates != null)
			{
				//--------------------
				//- Get the PriceBeforeTax
				//--------------------
				String itemTaxCode = itemType.getItemTaxType();
				BigDecimal taxRate = (BigDecimal) taxRates.get(itemTaxCode);
				taxRate = taxRate.divide(new BigDecimal(100));
				BigDecimal convertedTaxRate = taxRate.add(new BigDecimal((double) 1));
				
				BigDecimal priceWithTax = getBigDecimalElement("SalesPrice", itemXml);
				if (priceWithTax.doubleValue() == 0)
					priceWithTax = getBigDecimalElement("Price", salesOrPurchase);
				
				BigDecimal priceBeforeTax;
				if (convertedTaxRate.compareTo(new BigDecimal((double) 0)) == 0)
					priceBeforeTax = priceWithTax;
				else
					priceBeforeTax = priceWithTax.divide(convertedTaxRate, 3, RoundingMode.HALF_UP);
							
				itemType.setItemSalesPrice1(priceBeforeTax);
			}
		}


		String aggregate = getElement("IncomeAccountRef", salesOrPurchase);
		if (aggregate == null || aggregate.length() == 0)
			aggregate = getElement("AccountRef", salesOrPurchase);
		itemType.setItemGLSalesAccount(getElement("FullName", aggregate));
	}
	
	
	private void addGroupDetailList(List detailItemList, String item) throws Exception
	{
		String element = "ItemGroupLine";
		XmlInventoryDetailItems detailItem;
		String dataXml="";
		String dataExt;
		String quantity;
		int dataExtSize;
		boolean extDone;
		
		int start=item.indexOf("<"+element+">");
		if ( start > 0){
			dataXml = item.substring(start);
		}		
		extDone = dataXml.length()==0;
		while (!extDone){
			dataExt = getElement(element,dataXml);
			int dataExtLength = dataExt.length();
			if ( dataExtLength > 1){
				// Skip the element content plus its opening and closing tags
				dataExtSize = dataExtLength + (2*element.length()) + 5;
								
				extDone = dataExt.length()==0;
				detailItem = null;
				try {
		        	detailItem = new XmlInventoryDetailItems();
		        }catch (Exception e){
		            handleException(e);
		        }
				String itemRef = getElement("ItemRef",dataExt);
				detailItem.setDetailItemId((getElement("FullName",itemRef)));
				quantity = getElement("Quantity",dataExt);
				if (quantity == null)
					quantity = "";
				if (quantity.length()>0){
					detailItem.setDetailQuantity(new Double(quantity));
				}else{
					detailItem.setDetailQuantity((double)1);
				}
				detailItemList.add(detailItem);
				dataXml = dataXml.substring(dataExtSize);
			}else{
				extDone=true;
			}
		}
    }		

	private void updateItemId(XmlInventoryItem item, String xml )
	{
		//----------------------
		//- Get the item Id.
		//- By default we use the FullName which is
		//- <TheItemName> if there is no parent
		//- or
		//- <ParentName>:<TheItemName>  if there is a parent
		//-
		//- Otherwise TheItemName stored in the <Name> tag is used.
		//-----------------------
		if (usesFullName)
			item.setItemId(getElement("FullName", xml));
		else
			item.setItemId(getElement("Name", xml));
		
		//--------------------
		//- If a SKU is set then we overwrite
		//- the id with the SKU 
		//--------------------
		if (!itemSKU.isEmpty())
			item.setItemId(itemSKU);
	}

  
	
	
	public XmlInventory getItems(String xml )
	{
		return this.getItems(xml, false);
	}
	
	
	public XmlInventory getItems(String xml , boolean isAutoRun)
	{
		XmlInventory inventory = null;
		ArrayList itemList;
		ArrayList itemsSalesTaxList ;
		ArrayList itemsDiscountList ;
		ArrayList itemsSalesTaxGroupList ; 
		ArrayList itemsSalesTaxCodeList;
		ArrayList itemsNonInventoryList ;
		ArrayList itemsAssemblyList ;
		ArrayList itemsInventoryList ;
		ArrayList itemsTaxCodeList; 
		ArrayList itemsOtherList;
		ArrayList itemsServiceList;
		ArrayList itemsGroupList;

		//--------------------
		//- Was there anything to export?
		//--------------------
		if (xml.length() == 0)
		{
			handleResult("No Items exported.");
		}
		
		//--------------------
		//- See if the export was successful
		//--------------------
		String errorTag = this.getElement("error", xml);
		if (errorTag != null && errorTag.compareToIgnoreCase("Error") == 0 )
		{
			int pos = xml.indexOf("<error>");
			if (pos > -1)
				xml = xml.substring(0, pos);

			handleResult(xml + " Error report: " );
			return null;
		}

		//-------------------
		//- Process the items
		//-------------------
		try
		{
			inventory = new XmlInventory();
			String item;
			int len;
			int i;
	        
			itemList = new ArrayList();
			XmlInventoryItem itemType;
			taxRates = new Hashtable();

			if (countryCode.compareToIgnoreCase("UK7") != 0 && countryCode.compareToIgnoreCase("CA7")  != 0)
			{
				itemsSalesTaxList = this.getElementList("ItemSalesTaxRet", xml);
				len = itemsSalesTaxList.size();
				for (i = 0; i < len; i++)
				{
					item = (String) itemsSalesTaxList.get(i);
					itemType = new XmlInventoryItem();
					if (item.length() > 0)
					{
						this.getCommonElements(itemType, item);
						itemType.setItemType("SalesTax");
						itemType.setItemSalesPrice1(this.getBigDecimalElement("TaxRate", item));

						itemList.add(itemType);
					}
				}
			}
			else
			{
				Hashtable taxItems = new Hashtable();
				itemsSalesTaxList = this.getElementList("ItemSalesTaxRet", xml);
				len = itemsSalesTaxList.size();
				for (i = 0; i < len; i++)
				{
					item = (String) itemsSalesTaxList.get(i);
					itemType = new XmlInventoryItem();
					if (item.length() > 0)
					{
						this.getCommonElements(itemType, item);
				        String code = this.getElement("Name", item);
						String listId = this.getElement("ListID", item);
						itemType.setItemId(listId);
						itemType.setItemName(code);
						itemType.setItemType("VatTax");
						
						//-------------------
						//--- See if this is the Piggy rate
						//-------------------
						String piggy = fixString(this.getElement("IsPiggybackRate", item));
						if (code.indexOf("QST") > -1)  //- Hard coded to QST here is there is no FullName property
							piggy ="True";
	    				itemType.setDiscountable(piggy.compareToIgnoreCase("True") == 0);

						//---------------------
						//--- is this a GST or a HST or just a regular
						//--- Sales Tax Item
						//---------------------
						boolean isGst = code.indexOf("GST") > -1;
						if (code.indexOf("HST") > -1)
							isGst = true;  //- Hard coded to GST here is there is no FullName property
						if (countryCode.compareToIgnoreCase("UK7") == 0)
							isGst = true;  
						
						BigDecimal taxRate = this.getBigDecimalElement("TaxRate", item);
						if (isGst)						
							itemType.setItemSalesPrice1(taxRate);
						else
							itemType.setItemSalesPrice2(taxRate);
						
						taxItems.put(listId, itemType);
					}
				}
				
				itemsSalesTaxGroupList = this.getElementList("ItemSalesTaxGroupRet", xml); 
				int groupLen = itemsSalesTaxGroupList.size();
				for (i = 0; i < groupLen; i++)
				{
					item = (String) itemsSalesTaxGroupList.get(i);
					itemType = new XmlInventoryItem();
					if (item.length() > 0)
					{
						this.getCommonElements(itemType, item);
				        String code = this.getElement("Name", item);
						String listId = this.getElement("ListID", item);
						
						itemType.setItemName(code);
						itemType.setItemType("VatTax");
						
						//-------------------
						//--- Now lets get the piggybacks in the group list
						//-------------------
						ArrayList detailList = this.getElementList("ItemSalesTaxRef", item);
						int detailLen = detailList.size();
						boolean isPiggy = false;
						for (int d = 0; d < detailLen; d++)
						{
							String detailXml = (String) detailList.get(d);
							String detailCode = this.getElement("FullName", detailXml);

							//---------------------
							//--- Check whether this item is the piggyback rate
							//---------------------
							String piggy = fixString(this.getElement("IsPiggybackRate", detailXml));
							if (detailCode.indexOf("QST") > -1)  //- Hard coded to QST here is there is no FullName property
								piggy = "True";
							
							isPiggy = piggy.compareToIgnoreCase("True") == 0;
							//-------------------
							//--- Find the item details from the ListId
							//--- and update the rates
							//-------------------
							String detailListId = this.getElement("ListID", detailXml);
							XmlInventoryItem detailItem = (XmlInventoryItem) taxItems.get(detailListId);
							if (detailItem != null)
							{
								boolean isGst = detailCode.indexOf("GST") > -1;
								if (detailCode.indexOf("HST") > -1)
									isGst = true;  //- Hard coded to GST here is there is no FullName property
								if (countryCode.compareToIgnoreCase("UK7") == 0)
									isGst = true;  
								
								if (isGst)
								{
									BigDecimal price = detailItem.getItemSalesPrice1();
									if (price != null)
										itemType.setItemSalesPrice1(detailItem.getItemSalesPrice1());
								}
								else
								{
									BigDecimal price = detailItem.getItemSalesPrice2();
									if (price != null)
										itemType.setItemSalesPrice2(detailItem.getItemSalesPrice2());
								}
							}
						}

    					itemType.setDiscountable(isPiggy);
						itemType.setItemId(listId);
						
						taxItems.put(listId, itemType);
					}
				}
				
				itemsSalesTaxCodeList = this.getElementList("SalesTaxCodeRet", xml);  
				len = itemsSalesTaxCodeList.size();
				for (i = 0; i < len; i++)
				{
					item = (String) itemsSalesTaxCodeList.get(i);
					
					//--------------------
					//- We now go through each of the tax codes and
					//- place the tax rate in the tax code and also
					//- update the matchin tax rate in the tax item
					//-------------------
					if (item.length() > 0)
					{
				        String code = this.getElement("Name", item);
						String salesTaxItemXml = this.getElement("ItemSalesTaxRef", item);
						if (salesTaxItemXml == null ||  salesTaxItemXml.isEmpty())
						{
							addToText("Tax Code: " + code + " - Has No Sales Tax Reference - skipping" + "\r\n");
							continue;
						}
						String listId = this.getElement("ListID", salesTaxItemXml);
						String taxItemName = this.getElement("FullName", salesTaxItemXml);
						
						BigDecimal taxRate = new BigDecimal(0);
						XmlInventoryItem detailItem = (XmlInventoryItem) taxItems.get(listId);
						if (detailItem == null)
						{
							addToText("Tax Code: " + code + " - Has Missing Sales Tax Item for " + taxItemName + "\r\n");
							addToText("Tax Code: " + code + " - Setting Tax Rate to zero" + "\r\n");
						}
						else
						{
							String itemName = detailItem.getItemName();
							detailItem.getItemId();
							boolean isGst = itemName.indexOf("GST") > -1;
							if (itemName.indexOf("HST") > -1)
								isGst = true;  //- Hard coded to GST here is there is no FullName property
							if (countryCode.compareToIgnoreCase("UK7") == 0)
								isGst = true;  
							
							if (isGst)
								taxRate = detailItem.getItemSalesPrice1();
							else
								taxRate = detailItem.getItemSalesPrice2();
							
							itemType = detailItem;
							itemType.setItemId(code);
	
							itemList.add(itemType);
						}
						
						taxRates.put(code, taxRate);
					}
				}
			}
			
			itemsTaxCodeList = this.getElementList("TaxCodeRet", xml);
			len = itemsTaxCodeList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsTaxCodeList.get(i);
				itemType = new XmlInventoryItem();
				if (item.length() > 0)
				{
					itemType.setItemId(this.getElement("Name", item));
					itemType.setItemDescription(this.getElement("Desc", item));
					itemType.setItemType("VatTax");
					itemType.setItemSalesPrice1(this.getBigDecimalElement("Tax1Rate", item));
					itemType.setItemSalesPrice2(this.getBigDecimalElement( "Tax2Rate",item));

					String piggy = fixString(this.getElement("IsPiggybackRate", item));
					itemType.setDiscountable(piggy.compareToIgnoreCase("True") == 0);
					itemType.setActive(true);

					itemList.add(itemType);
				}
			}
			
			boolean customFieldsValid = true;
			
			itemsAssemblyList = this.getElementList("ItemInventoryAssemblyRet", xml);
			len = itemsAssemblyList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsAssemblyList.get(i);
				customFieldsValid = validateCustomFields(item);
				itemType = new XmlInventoryItem();
				if (item.length() > 0)
				{
					itemType.setItemType("Assembly");
					this.getCommonElements(itemType, item);
					
					setPriceLevels(itemType);
					itemType.setIsStock(true);
					updateItemId(itemType, item);
					itemList.add(itemType);
				}
			}

			itemsInventoryList = this.getElementList("ItemInventoryRet", xml);
			len = itemsInventoryList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsInventoryList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				itemType = new XmlInventoryItem();
				if (item.length() > 0)
				{
					itemType.setItemType("Part");
					this.getCommonElements(itemType, item);

					setPriceLevels(itemType);
					itemType.setIsStock(true);
					updateItemId(itemType, item);
					itemList.add(itemType);
				}
			}
	
			itemsNonInventoryList = this.getElementList("ItemNonInventoryRet", xml);
			len = itemsNonInventoryList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsNonInventoryList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				itemType = new XmlInventoryItem();
				if (item.length() > 0)
				{
					itemType.setItemType("NonInventory");
					this.getCommonElements(itemType, item);
					
					
					String salesOrPurchase = getElement("SalesOrPurchase", item); 
					if (salesOrPurchase != null && salesOrPurchase.length() > 0)
					{
						setSalesOrPurchase(itemType,salesOrPurchase, item);
					}

					setPriceLevels(itemType);
					updateItemId(itemType, item);
					itemList.add(itemType); 
				}
			}

			itemsOtherList = this.getElementList("ItemOtherChargeRet", xml);
			len = itemsOtherList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsOtherList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				itemType = new XmlInventoryItem();
				if (item.length() > 0)
				{
					itemType.setItemType("Other");
					this.getCommonElements(itemType, item);

					
					String salesOrPurchase = getElement("SalesOrPurchase", item);
					setSalesOrPurchase(itemType, salesOrPurchase, item);

					setPriceLevels(itemType);
					updateItemId(itemType, item);
					itemList.add(itemType); 
				}
			}
			
			itemsDiscountList = this.getElementList("ItemDiscountRet", xml);
			len = itemsDiscountList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsDiscountList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				itemType = new XmlInventoryItem();
				if (item.length() > 0)
				{
					this.getCommonElements(itemType, item);
					itemType.setItemType("Discount");
					BigDecimal rate = this.getBigDecimalElement("DiscountRate", item);
					rate = rate.negate();
					itemType.setItemSalesPrice1(rate);
					
					setPriceLevels(itemType);
					updateItemId(itemType, item);
					itemList.add(itemType); 
				}
			}
			
			itemsServiceList = this.getElementList("ItemServiceRet", xml);
			len = itemsServiceList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsServiceList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				itemType = new XmlInventoryItem();
				if (item.length() > 0)
				{
					itemType.setItemType("Service");
					this.getCommonElements(itemType, item);

					String salesOrPurchase = getElement("SalesOrPurchase", item); 
					setSalesOrPurchase(itemType,salesOrPurchase, item);

					salesOrPurchase = getElement("SalesAndPurchase", item); 
					if (salesOrPurchase != null && salesOrPurchase.length() > 0)
					{
						setSalesOrPurchase(itemType,salesOrPurchase, item);
					}

					setPriceLevels(itemType);
					updateItemId(itemType, item);
					itemList.add(itemType); 
				}
			}
			
			itemsGroupList = this.getElementList("ItemGroupRet", xml);
			len = itemsGroupList.size();
			for (i = 0; i < len; i++)
			{
				item = (String) itemsGroupList.get(i);
				if (customFieldsValid)
					customFieldsValid = validateCustomFields(item);
				itemType = new XmlInventoryItem();
				if (item.length() > 0)
				{
					this.getCommonElements(itemType, item);
			        itemType.setItemType("GRP");
			        String name = this.getElement("Name", item);
			        itemType.setItemName(name);

			        itemType.setIsGroup(true);
	    			String print = this.getElement("IsPrintItemsInGroup", item);
	    			if (print == null)
	    				print = "";
	    			itemType.setIsPrintGroupItems(print.compareToIgnoreCase("True") == 0);

	    			List detailItemList = itemType.getInventoryDetailItems();
	    			try
	    			{
	    				addGroupDetailList(detailItemList, item);
	    			}
	    			catch (Exception e)
	    			{
	    				handleException(e);
	    			}
	    			
	    			itemList.add(itemType); 
				}
			}
			if (!customFieldsValid)
				return null;

			inventory.setItems(itemList);
		}
		catch (Exception je)
		{
			inventory = null;
			this.handleException(je);
		}

	    return inventory;
	}
}
