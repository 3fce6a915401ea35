package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.cache.DimensionInfo;
import com.sap.mw.jco.JCO;

/**
 * An API for checking whether a cube has variables.
 */
class SAPGetVariablesHandler extends SAPFunctionHandler {

	/**
	 * Stays false until extractExports finds at least one variable row.
	 */
	boolean hasVariables = false;
	
	/**
	 * Constructor
	 * @param SAPConnectionPool object
	 * @throws On error
	 */
	public SAPGetVariablesHandler(String repositoryName, SAPConnectionPool connection) throws Exception {
		super(repositoryName, connection, SAPMDParameters.SAPBapiMDDataProviderBW.BAPI_MDPROVIDER_GET_VARIABLES);
	}
	
	/**
	 * This method sets request parameters (import) 
	 * @param The DimensionInfo object for the current cube/dimension combination.
	 */
	@Override
	public void setRequest(DimensionInfo dimInfo) {
		String value;
        
        // CUBE_NAM is set only for a non-null, non-empty cube name.
        if((value = dimInfo.getCube()) != null) {
            if(!value.equals("")) {
                this.request.setValue(value, "CUBE_NAM");
            }
        }
	}
	
	@Override
	public void extractExports() throws Exception {
		JCO.Table variables = getTable("VARIABLES");
		// Any row counts as having variables, and SAPGetMDXMemberHandler then uses the flattened
		// cube name.
		hasVariables = (variables.getNumRows() > 0);
	}

	public boolean getResults() {
		return hasVariables;
	}
}
