/*
 * Runs the BW function that selects data for a data set that already exists, using a client
 * connection passed in by the caller instead of one taken from the pool.
 */
package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.sap.mw.jco.JCO;

class SAPSelectDataHandler extends SAPFunctionHandler {
	
	private JCO.Client client = null;
    	
	public SAPSelectDataHandler ( String repositoryName, SAPConnectionPool sapConnectionPool) throws Exception {
        super(repositoryName, sapConnectionPool, SAPMDParameters.SAPBapiMDDataProviderBW.BAPI_MDPROVIDER_MDDATASET_SELECT_DATA);
    }
	
	/**
	 * Must be called before executeFunction, because it stores the client that executeFunction
	 * runs the function on and sets the data set ID.
	 */
	public void setRequest (Object dataSetID, JCO.Client client) throws Exception {
		this.client = client;
		
		MCServer.getLogger().debug("SAPSelectDataHandler.setRequest" + Thread.currentThread().toString(), "Setting Import Parameter");
		setImportParameter("DATASETID", dataSetID);
		
	}

	public void executeFunction ( ) throws Exception {
		this.startTime = System.currentTimeMillis();

		this.status = SAPMDParameters.ExecuteStatus.EXECUTING;
		
		MCServer.getLogger().debug("SAPSelectDataHandler.executeFunction" + Thread.currentThread().toString(), "Executing SAP Function");
		client.execute(function);

		MCServer.getLogger().debug("SAPSelectDataHandler.executeFunction" + Thread.currentThread().toString(), "Processing SAP Function Return status");
		getResponse();
	
		this.endTime = System.currentTimeMillis();
	   	// Success is recorded only after the call and the response handling both complete; if
	   	// either throws, the status stays EXECUTING and endTime is not set.
	   	this.status = SAPMDParameters.ExecuteStatus.SUCCESSFULLY_EXECUTED;
	}	
    
	
}
