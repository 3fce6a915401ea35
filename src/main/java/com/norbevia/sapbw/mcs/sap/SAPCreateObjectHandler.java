package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.sap.mw.jco.JCO;

/**
 * This class handles all creation of multi-dimensional datasets in the SAP BW warehouse.
 * This is the first step required to retrieve data from SAP
 *
 */
class SAPCreateObjectHandler extends SAPFunctionHandler
{
    private JCO.Client client = null;

    private Object dataSetID = null;

    public SAPCreateObjectHandler(String repositoryName, SAPConnectionPool connection) throws Exception
    {
        // Create the SAP Function to be called
        super(repositoryName, connection, SAPMDParameters.SAPBapiMDDataProviderBW.BAPI_MDPROVIDER_MDDATASET_CREATE_OBJECT);
    }

    /**
     * Splits the MDX into rows of at most 75 characters in COMMAND_TEXT. For example, 160
     * characters give the rows [0,75), [75,150) and [150,160). An empty string adds no rows and
     * leaves the table empty.
     */
    public void setRequest(String sMDX) throws Exception
    {
        //we need to chop the MDX into 75 character pieces
        JCO.Table mdxTab = null; // here is the MDX
        String mdxPart = null; // the string containing the 75 character piece

        int nStart = 0; //the position to start our clip
        int nEnd = 75; //the position to end our clip
        int nLast = sMDX.length();
        //check the first clip doesn't go past the end of the string
        if (nEnd > nLast)
            nEnd = nLast;

        mdxTab = getTable(SAPMDParameters.SAPBapiTables.BAPI_MDPROVIDER_COMMAND_TEXT);
        if (mdxTab == null)
        {
            MCServer.getLogger().error("SAPCreateObjectHandler.setRequest" + Thread.currentThread().toString(), "Failed to get Command Text Table");
            throw new Exception("Couldn't get JCO.Table object: " + SAPMDParameters.SAPBapiTables.BAPI_MDPROVIDER_COMMAND_TEXT);
        }
        // Clearing first stops rows from an earlier call being sent ahead of the new statement.
        mdxTab.clear();   // make it empty if needed

        MCServer.getLogger().debug("SAPCreateObjectHandler.setRequest" + Thread.currentThread().toString(), "Writing to Command Text Table");
        while (nStart < nLast)
        {
            mdxTab.appendRow(); //need a new row for each new section of MDX

            // copy the substring into our table
            mdxPart = sMDX.substring(nStart, nEnd);

            if (mdxPart.length() > 0)
                mdxTab.setValue(mdxPart, "LINE");

            // move the start position to the char after the end position
            nStart = nEnd;

            // move the end position to the next 75 characters
            nEnd = nEnd + 75;
            //check we haven't gone past the end of the string
            if (nEnd > nLast)
                nEnd = nLast;
        }

        MCServer.getLogger().debug("SAPCreateObjectHandler.setRequest" + Thread.currentThread().toString(), "Wrote MDX: " + sMDX);
    }

    /**
     * Unlike the base class, this keeps the client and never releases it, so later axis-data and
     * delete calls for this dataset can run on the same connection through getClient. The caller
     * owns the release.
     */
    public void executeFunction() throws Exception
    {
        startTime = System.currentTimeMillis();
        status = "EXECUTING";

        MCServer.getLogger().debug("SAPCreateObjectHandler.executeFunction" + Thread.currentThread().toString(), "Setting Import Parameter List");
        function.setImportParameterList(request);

        MCServer.getLogger().debug("SAPCreateObjectHandler.executeFunction" + Thread.currentThread().toString(), "Getting JCO.Client");
        client = connection.getClient();

        MCServer.getLogger().debug("SAPCreateObjectHandler.executeFunction" + Thread.currentThread().toString(), "Executing SAP Function");
        client.execute(function);

        MCServer.getLogger().debug("SAPCreateObjectHandler.executeFunction" + Thread.currentThread().toString(), "Processing SAP Function Return status");
        getResponse();

        MCServer.getLogger().debug("SAPCreateObjectHandler.executeFunction" + Thread.currentThread().toString(), "Processing SAP Data Response");
        extractExports();

        endTime = System.currentTimeMillis();
        status = "SUCCESSFULLY_EXECUTED";
    }

    /**
     * Runs only after getResponse has accepted the RETURN type.
     */
    public void extractExports() throws Exception
    {
        //get the dataset ID from the export parameter list
        dataSetID = function.getExportParameterList().getValue("DATASETID");
        MCServer.getLogger().debug("SAPCreateObjectHandler.extractExports" + Thread.currentThread().toString(), "Got DataSet ID: " + dataSetID.toString());
    }

    public Object getDataSetID()
    {
        return dataSetID;
    }

    public JCO.Client getClient()
    {
        return client;
    }

}
