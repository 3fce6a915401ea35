/*
 * Runs the remote delete of a dataset on a client that the caller supplies. setRequest must come
 * first: it stores the client and writes DATASETID into the import list. executeFunction then runs
 * the function on that client and checks RETURN through getResponse. Unlike the base class, it
 * takes no client from the pool, releases none and calls no extractExports.
 */
package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.sap.mw.jco.JCO;

/**
 * This class handles deleting multi-dimensional data sets in the remote server.
 *
 */
class SAPDeleteObjectHandler extends SAPFunctionHandler
{
    /**
     * Null until setRequest runs, so executeFunction called first fails on this client.
     */
    private JCO.Client client = null;

    public SAPDeleteObjectHandler(final String repositoryName, final SAPConnectionPool connection) throws Exception
    {
        super(repositoryName, connection, SAPMDParameters.SAPBapiMDDataProviderBW.BAPI_MDPROVIDER_MDDATASET_DELETE_OBJECT);
    }

    /**
     * The client is usually the one that created the dataset.
     */
    public void setRequest(Object dataSetID, JCO.Client client) throws Exception
    {
        this.client = client;

        MCServer.getLogger().debug("SAPDeleteObjectHandler.setRequest" + Thread.currentThread().toString(), "Setting Import Parameter");
        setImportParameter("DATASETID", dataSetID);
    }

    public void executeFunction() throws Exception
    {
        startTime = System.currentTimeMillis();
        status = "EXECUTING";

        MCServer.getLogger().debug("SAPDeleteObjectHandler.executeFunction" + Thread.currentThread().toString(), "Executing SAP Function");
        client.execute(function);

        MCServer.getLogger().debug("SAPDeleteObjectHandler.executeFunction" + Thread.currentThread().toString(), "Processing SAP Function Return status");
        getResponse();

        endTime = System.currentTimeMillis();
        status = "SUCCESSFULLY_EXECUTED";
    }

}
