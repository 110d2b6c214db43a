package CyneVik;

import ApAdapterLive.ApAdapterLive_2;
import ApAdapterLive.ItemNode;
import IntegratorDataObjects.XmlLineItem;
import IntegratorDataObjects.XmlTender;
import IntegratorDataObjects.XmlTendering;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

public class CyneVik_2 extends ApAdapterLive_2
{
    // tenderGLAccountsAdded tracks the GL account numbers already added,
    // each one wrapped in brackets.
    String tenderGLAccountsAdded     = "";

    void addNewTenderGLAccounts(XmlTendering tendering, FileWriter salesWriter)
    {
        // Create a missing gl account
        ArrayList<XmlTender> tendeArrayList = tendering.getTenders();
        int len = tendeArrayList.size();
        for (int i = 0; i < len; i++)
        {
            XmlTender thisTender = tendeArrayList.get(i);
            String glAccount = thisTender.getGlAccountNumber();

            if (!tenderGLAccountsAdded.contains("[" + glAccount + "]" ))
            {
                // Test exist GL Account
                String command = "<ACTION>EXPORT_GLNUMBER</ACTION><NAME>" + glAccount + "</NAME>";
                command += addCountry();

                String queryResponse = "";
                int trys = 5;
                String glQuery = "";

                // Retry until the reply contains a QBXML element
                for (boolean done = false; (trys > 0) && !done; trys--)
                {
                    queryResponse = commandReply(command);
                    System.out.println ("try " + trys + " " + glQuery);
                    done =  (getElement("QBXML", queryResponse).length() > 0);
                }
                try
                {
                    String reposneGlAccount =  getElement("Name", queryResponse);
                    if (reposneGlAccount == null || reposneGlAccount.length() == 0)
                    {
                        setStatus("working on " + glAccount + " GL account");

                        salesWriter.write("    <AccountAddRq requestID=\"" + getRequestID() + "\">\r\n");
                        salesWriter.write("        <AccountAdd>\r\n");
                        salesWriter.write("           <Name>" + insertSpecial(glAccount) + "</Name>\r\n");
                        salesWriter.write("           <AccountType >OtherCurrentAsset</AccountType>\r\n");
                        salesWriter.write("        </AccountAdd>\r\n");
                        salesWriter.write("    </AccountAddRq>\r\n");

                    }
                }
                catch (IOException ex)
                {
                    addToText("Error while adding GL account " + glAccount);
                }

                tenderGLAccountsAdded +=("[" + glAccount + "]");
            }
        }
    }

     class LineItemSortOrder implements Comparator
    {
        @Override
        public int compare(Object ob1, Object ob2)
        {
            // Non-taxable items sort before taxable ones

            boolean bob1Taxable = true;
            boolean bob2Taxable = true;

            boolean isItemNode = false;

            // Check whether comparing ItemNode or (QB) XmlLineItem
            if (ob1.getClass() == ItemNode.class && ob2.getClass() == ItemNode.class)
                isItemNode = true;

            if (isItemNode)
            {
                bob1Taxable = ((ItemNode)ob1).taxable;
                bob2Taxable = ((ItemNode)ob2).taxable;
            }
            else
            {
                bob1Taxable = ((XmlLineItem)ob1).isTaxable();
                bob2Taxable = ((XmlLineItem)ob2).isTaxable();
            }

            if (bob1Taxable && !bob2Taxable)
                return 1;
            if (!bob1Taxable && bob2Taxable)
                return -1;
            return 0;
        }
    }
     private class RequestQueueData
    {
        String  queueFileName = "";
        String requestXml;

        public RequestQueueData()
        {
        }

        private RequestQueueData(String requestXml)
        {
            this.queueFileName = requestXml;
        }
    }

     String getRefNum(String till, String sequence)
    {
        // Keep only the last REF_NUM_LEN characters of till + sequence

        int REF_NUM_LEN = 11;

        String refNum = till + sequence;
        int len = refNum.length();
        if (len > REF_NUM_LEN)
            refNum = refNum.substring(len - REF_NUM_LEN, len);

        refNum = insertSpecial(refNum);

        return refNum;
    }
}
