/*
 * Calls BAPI_MDPROVIDER_GET_PROPERTIES through its base handler and collects the PRPTY_NAM column
 * of the returned PROPERTIES table, in row order, into a list of property names.
 */
package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.sap.mw.jco.JCO;

import java.util.LinkedList;

/**
 * An API for the retrieval of the property names of a dimension.
 */
class SAPGetPropertiesHandler extends SAPFunctionHandler {
	
	/**
	 * Never cleared, so each extractExports call appends to the names already held.
	 */
	LinkedList values = new LinkedList();

	/**
	 * Constructor
	 * @param SAPConnectionPool object
	 * @throws On error
	 */
	public SAPGetPropertiesHandler(String repositoryName, SAPConnectionPool connection) throws Exception {
		super(repositoryName, connection, SAPMDParameters.SAPBapiMDDataProviderBW.BAPI_MDPROVIDER_GET_PROPERTIES);
	}

	@Override
	public void extractExports() throws Exception {
		MCServer.getLogger().debug("SAPGetPropertiesHandler.extractExports" + Thread.currentThread().toString(), 
				"Getting PROPERTIES Table");
        JCO.Table properties = getTable("PROPERTIES");
        MCServer.getLogger().debug("SAPGetPropertiesHandler.extractExports" + Thread.currentThread().toString(), 
				"Processing Properties");
        properties.firstRow();
        // Walks the rows from firstRow with nextRow; an empty table leaves the list empty.
        for(int i = 0; i < properties.getNumRows(); i++) {
            MCServer.getLogger().debug("SAPGetPropertiesHandler.extractExports" + Thread.currentThread().toString(), 
    				"Adding Property: " + properties.getString("PRPTY_NAM"));
            values.add(properties.getString("PRPTY_NAM"));
            properties.nextRow();
        }
	}
	
	/**
	 * Returns the held list itself; the MDX builder iterates it to add one property per name.
	 */
	public LinkedList getResults() {
		return values;	
	}
}
