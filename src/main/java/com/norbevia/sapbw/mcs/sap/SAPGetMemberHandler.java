package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.CacheMember;
import com.norbevia.sapbw.mcs.cache.DimensionInfo;
import com.sap.mw.jco.JCO;

import java.util.LinkedList;

/**
 * An API for the retrieval of all members from a cube at a user-defined 
 * hierarchy level along with user defined properties.
 */
public class SAPGetMemberHandler extends SAPFunctionHandler implements Runnable {
	protected LinkedList values;
	protected long count = 0;

	/**
	 * Constructor
	 * @param SAPConnectionPool object
	 * @throws On error
	 */
	public SAPGetMemberHandler(String repositoryName, SAPConnectionPool connection) throws Exception {
		super(repositoryName, connection, SAPMDParameters.SAPBapiMDDataProviderBW.BAPI_MDPROVIDER_GET_MEMBERS);
		values = new LinkedList();
	}
	
	/**
	 * This method sets request parameters (import) 
	 * @param The DimensionInfo object for the current cube/dimension combination.
	 * @param The string name of the hierarchy level, whose members are to 
	 * be retrieved.
	 * @param start (The first row to be returned, ignored unless positive) 
	 * @param end (The last row to be returned, ignored unless positive)
	 */
	public void setRequest(DimensionInfo dimInfo, String level, long start, long end) throws Exception {
		// Get Base Class to set Dimension Info Parameters
		super.setRequest(dimInfo);
		
		// Level, start and end are sent only when given, so a start or end of 0 leaves that row
		// bound unset.
		if(level != null && !level.equals("")) {
			request.setValue(level, "LVL_UNAM");
		}
		if(start > 0) {
			request.setValue(start, "START_ROW");
		}
		if(end > 0) {
			request.setValue(end, "END_ROW");
		}
		// All properties are always requested, so the OPTIONAL_PROPERTIES rows can be matched to
		// members below.
		request.setValue("A", "ALL_PROPERTIES");
	}

	/**
	 * This method retrieves values from the SAP table MEMBERS (export) 
	 */
	@Override
	public void extractExports() throws Exception {
		JCO.Table members = getTable("MEMBERS");
		JCO.Table properties = getTable("OPTIONAL_PROPERTIES");
		// Kept across members: the property rows are walked once alongside the members, which
		// relies on both tables being in increasing MEM_ORDINAL order.
		int propertyRow = 0;
		
		members.firstRow();
		MCServer.getLogger().debug("SAPGetMemberHandler.extractExports" + Thread.currentThread().toString(), 
				"SAP GetMember Call - Returned Count: " + members.getNumRows());
		for (int i = 0; i < members.getNumRows(); i++) {
			CacheMember member = new CacheMember(members.getString("MEM_UNAM"), 
					members.getString("MEM_NAM"), members.getLong("MEM_ORDINAL"), 
					members.getString("MEM_CAP"), members.getString("DSCRPTN"),
					members.getInt("CHILDREN"), members.getString("PARENT_UNAM"), 
					members.getInt("PARENT_LVL"), members.getInt("LVL_NUMBER"));
			Long memOrdinal = new Long(member.getOrdinal());
			// Loop over the properties 
			properties.setRow(propertyRow);
			// An empty property table skips the loop, and the member is added without properties.
			while (propertyRow < properties.getNumRows()) {
				int compVal;
				// MEM_ORDINAL arrives as text here, and a non-numeric value throws
				// NumberFormatException and ends the extraction.
				if(0 == (compVal = Long.valueOf(properties.getString("MEM_ORDINAL")).compareTo(memOrdinal))) {
					member.addProperty(properties.getString("PRPTY_NAM"), 
							properties.getString("PRPTY_VAL"));
				}  else if(0 < compVal) {
					// as the properties are arranged in increasing order of Member Ordinal,
					// we reset propertyRow to row in which MEM_ORDINAL value became greater
					// than the ordinal of our member, before breaking out of while condition.
					propertyRow = properties.getRow();
					break;
				}
				// On the last row propertyRow is not advanced, so the next member rescans from the
				// saved row. Rows with smaller ordinals compare below zero and are passed over.
				if(properties.isLastRow()) {
					break;
				}
				properties.nextRow();	
			}
			
			MCServer.getLogger().debug("SAPGetMemberHandler.extractExports" + Thread.currentThread().toString(), 
					"Adding Member (" + member.getUniqueName() + ") to Cache");
			values.add(member);
			++count;
			members.nextRow();
		}
	}
	
	/**
	 * Errors become FAILED_EXECUTION status, so the executor's afterExecute sees the failure
	 * through getStatus rather than as a throwable.
	 */
	public void run() {
		try {
			executeFunction();		
		} catch(Exception e) {
			MCServer.getLogger().error("SAPGetMemberHandler.run" + Thread.currentThread().toString(),
					"Error: " + e.getMessage());
			status = "FAILED_EXECUTION";
		}
	}
	
	public long getMemberCount() {
		return count;
	}
	
	public LinkedList getResults() {
		return values;	
	}
}
