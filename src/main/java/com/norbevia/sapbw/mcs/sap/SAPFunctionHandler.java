package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.DimensionInfo;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

/**
 * This class handles all interfaces to the remote SAP server
 *
 */
public class SAPFunctionHandler implements Comparable
{

    protected SAPConnectionPool connection;
    protected JCO.Function function;
    protected JCO.ParameterList request;

    // When the execute() function starts
    protected long startTime;
    // When the execute() function returns
    protected long endTime;
    // Current status of the function
    protected String status;

    /**
     * The first argument is used as the repository name, built on the pool named by conn. If the
     * interface has no template, construction fails.
     */
    public SAPFunctionHandler(final String repositoryName, final SAPConnectionPool conn, final String sapInterfaceName) throws Exception
    {
        connection = conn;
        JCO.Repository repos = new JCO.Repository(repositoryName, conn.getPoolName());
        IFunctionTemplate functionTemplate = repos.getFunctionTemplate(sapInterfaceName);

        if (functionTemplate == null)
        {
            MCServer.getLogger().error("SAPFunctionHandler.CTOR" + Thread.currentThread().toString(), "Error Creating Function Template for: " + sapInterfaceName);
            throw new Exception("Error creating function: " + sapInterfaceName);
        }

        function = functionTemplate.getFunction();

        // This list is separate from the function's own import list. Values set by
        // setRequest(DimensionInfo) reach the call only when executeFunction installs it with
        // setImportParameterList. The setImportParameter methods write to the function's list
        // directly.
        request = functionTemplate.getRequest();

        status = "NOT_EXECUTED";
    }

    /**
     * A null or empty value leaves that parameter unset, not blank.
     */
    public void setRequest(final DimensionInfo dimInfo)
    {

        String value = dimInfo.getCube();

        if (null != value && !value.equals(""))
            request.setValue(value, "CUBE_NAM");

        value = dimInfo.getDimension();

        if (null != value && !value.equals(""))
            request.setValue(value, "DIM_UNAM");

        value = dimInfo.getHierarchy();

        if (null != value && !value.equals(""))
            request.setValue(value, "HRY_UNAM");

    }

    public void executeFunction() throws Exception
    {
        startTime = System.currentTimeMillis();
        status = "EXECUTING";

        MCServer.getLogger().debug("SAPFunctionHandler.executeFunction" + Thread.currentThread().toString(), "Setting Import Parameter List");
        // set all the Import Parameters
        function.setImportParameterList(request);

        MCServer.getLogger().debug("SAPFunctionHandler.executeFunction" + Thread.currentThread().toString(), "Getting JCO.Client");
        JCO.Client client = connection.getClient();
        // The client goes back to the pool when a step below throws as well.
        try
        {
            MCServer.getLogger().debug("SAPFunctionHandler.executeFunction" + Thread.currentThread().toString(), "Executing SAP Function");
            //now execute the function
            client.execute(function);

            MCServer.getLogger().debug("SAPFunctionHandler.executeFunction" + Thread.currentThread().toString(), "Processing SAP Function Return status");
            // check the return structure for messages from SAP
            getResponse();

            MCServer.getLogger().debug("SAPFunctionHandler.executeFunction" + Thread.currentThread().toString(), "Processing SAP Data Response");
            // extract the OLAP info from the response (each child class will implement
            // this method to pull out data needed
            extractExports();

            // These are set only if execute, getResponse and extractExports all succeed.
            endTime = System.currentTimeMillis();
            status = "SUCCESSFULLY_EXECUTED";
        }
        finally
        {
            MCServer.getLogger().debug("SAPFunctionHandler.executeFunction" + Thread.currentThread().toString(), "Releasing JCO.Client");
            connection.releaseClient(client);
        }

        MCServer.getLogger().debug("SAPFunctionHandler.executeFunction" + Thread.currentThread().toString(), "DONE");
    }

    /** Checks the RETURN structure of the function and fails unless its type
     * is empty, success or warning. */
    public void getResponse() throws Exception
    {
        JCO.Structure returnStructure = function.getExportParameterList().getStructure("RETURN");

        if (returnStructure == null)
        {
            MCServer.getLogger().error("SAPFunctionHandler.getResponse" + Thread.currentThread().toString(), "Failed to get JCO.Structure: RETURN");
            status = "FAILED_EXECUTION";
            throw new Exception("Failed to get JCO.Structure: RETURN");
        }

        String type = returnStructure.getString("TYPE");

        // An empty type, "S" or "W" passes. Any other type fails. status is set to
        // FAILED_EXECUTION before throwing, so getStatus reflects the failure.
        if (!type.equals(SAPMDParameters.SAPReturnType.NULL) &&
                !type.equals(SAPMDParameters.SAPReturnType.SUCCESS) &&
                !type.equals(SAPMDParameters.SAPReturnType.WARNING))
        {
            MCServer.getLogger().error("SAPFunctionHandler.getResponse" + Thread.currentThread().toString(), "JCO.Function status: " + type);
            status = "FAILED_EXECUTION";
            throw new Exception("JCO.Function object Status: " + type);
        }

    }

    // each child class should extract the exports desired from the function
    public void extractExports() throws Exception
    {

    }

    public JCO.Table getTable(String tableName) throws Exception
    {
        // get the named table from the function's table parameters
        return function.getTableParameterList().getTable(tableName);
    }

    public void setImportParameter(String id, Object value) throws Exception
    {
        function.getImportParameterList().setValue(value, id);
    }

    public void setImportParameter(String id, int value) throws Exception
    {
        function.getImportParameterList().setValue(value, id);
    }

    public void clearTable(String tableName) throws Exception
    {
        getTable(tableName).clear();
    }

    /**
     * Orders handlers by startTime. A handler that was never executed has startTime 0 and sorts
     * first, and equal start times compare as 0. Any object that is not a SAPFunctionHandler
     * throws ClassCastException.
     */
    public int compareTo(Object item)
    {
        // Make sure we're comparing a SAPFunctionHandler.
        SAPFunctionHandler fh = (SAPFunctionHandler) item;

        if (startTime > fh.startTime)
        {
            // This object is greater than
            return 1;
        }
        else if (startTime == fh.startTime)
        {
            // This object is equal to
            return 0;
        }
        else
        {
            // This object is less than
            return -1;
        }

    }

    public String getStatus()
    {
        return status;
    }

}
