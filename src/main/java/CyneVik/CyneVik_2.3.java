package CyneVik;

import AccuServerBase.Utility;

import ApAdapterLive.ApAdapterLive_2;
import IntegratorDataObjects.XmlEmployeeTime;
import IntegratorDataObjects.XmlEmployeeTimes;
import IntegratorDataObjects.XmlResponse;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;

public class CyneVik_2 extends ApAdapterLive_2{

    String userDir = System.getProperty("user.dir");
    String countryCode = "";
    String[] payrollItems = null;

    BlockingQueue<RequestQueueData> requestQueue = null;
    RequestQueueData currentRequest = null;

    // A queued request: either spooled to a file (queueFileName) or held in memory (requestXml).
    private class RequestQueueData {
        String queueFileName = "";
        String requestXml;

        public RequestQueueData() {
        }

        private RequestQueueData(String requestXml) {
            queueFileName = requestXml;
        }
    }

    public String addCountry() {
        String result = "";
        if (countryCode.indexOf("CA") >= 0 && countryCode.indexOf("7") < 0) {
            result = "<COUNTRY>CA</COUNTRY>";
        }
        if (countryCode.indexOf("UK") >= 0 && countryCode.indexOf("7") < 0) {
            result = "<COUNTRY>UK</COUNTRY>";
        }
        return result;
    }

    public boolean isUS() {
        if (countryCode == null) {
            return true;
        }
        if (countryCode.compareToIgnoreCase("US") == 0) {
            return true;
        }
        if (countryCode.length() == 0) {
            return true;
        }

        return false;
    }

    public boolean isUK7() {
        if (countryCode.compareToIgnoreCase("UK7") == 0) {
            return true;
        }
        return false;
    }

    public boolean isCA7() {
        if (countryCode.compareToIgnoreCase("CA7") == 0) {
            return true;
        }
        return false;
    }


    public void importEmployeeTimes(String datapath, String site, String xml) {

        getPayrollItems(site);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat durationFormat = new SimpleDateFormat("'PT'HH'H'mm'M'ss'S'");
        durationFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        DecimalFormat twoDecimals = new DecimalFormat("######0.00");
        DecimalFormat threeDigits = new DecimalFormat("000");
        Hashtable classes = null;
        classes = getGlDepartments();
        boolean logged = false;
        try {

            XmlEmployeeTimes employeeTimes = new XmlEmployeeTimes(xml);
            List timesList = employeeTimes.getEmployeeTimes();
            int len = timesList.size();
            String timesPath = userDir + "\\QbEmployeeTimes.xml";
            File tempFile = new File(timesPath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            FileWriter timesQb = new FileWriter(timesPath);
            handleResult("preparing to import times");
            writeHeader6(timesQb);
            XmlEmployeeTime timeDetail;
            int pass = 0;
            for (int count = 0; count < len; count++) {
                timeDetail = (XmlEmployeeTime) timesList.get(count);
                timesQb.write("    <TimeTrackingAddRq requestID=\"" + getRequestID() + "\">\r\n");
                timesQb.write("       <TimeTrackingAdd>\r\n");
                timesQb.write("          <TxnDate>" + format.format(timeDetail.getClockOut().getTime()) + "</TxnDate>\r\n");
                timesQb.write("          <EntityRef><ListID>" + timeDetail.getEmployeeId() + "</ListID></EntityRef>\r\n");
                long duration = timeDetail.getTotal();

                timesQb.write("          <Duration>" + durationFormat.format(duration) + "</Duration>\r\n");
                String thisClassId = (String) classes.get(timeDetail.getEmployeeClass());
                if (thisClassId !=null) {
                    thisClassId= thisClassId.trim();
                    if (thisClassId.length() >0) {
                        timesQb.write("           <ClassRef>\r\n");
                        timesQb.write("               <ListID>" + insertSpecial(thisClassId) + "</ListID>\r\n");
                        timesQb.write("           </ClassRef>\r\n");
                    }
                }
                timesQb.write("          <PayrollItemWageRef>\r\n");
                timesQb.write("              <FullName>" + payrollItems[timeDetail.getPayLevel()] + "</FullName>\r\n");
                timesQb.write("          </PayrollItemWageRef>\r\n");
                timesQb.write("          <BillableStatus>NotBillable</BillableStatus>\r\n");
                timesQb.write("       </TimeTrackingAdd>\r\n");
                timesQb.write("    </TimeTrackingAddRq>\r\n");
            }
            writeFooter(timesQb);
            timesQb.close();
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void handleRequest(String requestXml) {
        boolean hasError = false;
        try {
            String action = Utility.getElement("action", requestXml);
            addToLog("Adding " + action + " to queue.");

            if (currentRequest != null && !action.contains("EXPORT")) {
                String queueFolder = userDir + "\\tempfiles";
                String queueFileName = queueFolder + "\\" + action + System.currentTimeMillis() + ".xml";
                if (!isInsideFolder(new File(queueFolder), new File(queueFileName))) {
                    throw new IOException("Invalid queue file name for action: " + action);
                }
                Utility.writeXml(queueFileName, requestXml);
                requestQueue.put(new RequestQueueData(queueFileName));
            } else {
                RequestQueueData queueData = new RequestQueueData();
                queueData.requestXml = requestXml;
                requestQueue.put(queueData);
            }
        } catch (IOException ex) {
            hasError = true;
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            hasError = true;
            ex.printStackTrace();
        }

        if(hasError) {
            String serialNumber = Utility.getElement("SerialNumber", requestXml);
            String integratorAction = Utility.getElement("IntegratorAction", requestXml);
            XmlResponse res =  new XmlResponse(serialNumber, integratorAction);
            res.requestId = Utility.getElement("RequestId",requestXml);
            res.status="ERROR";
            sendResponse(res);
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

}
