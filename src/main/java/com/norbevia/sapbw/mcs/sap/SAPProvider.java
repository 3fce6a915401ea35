/*
 * Fetches dimension levels and members from a SAP BW system for one cube, sharing one connection
 * pool among all calls. The constructor builds the pool and loads the configured list of
 * dimensions that must be read through MDX. getMembers picks one of three paths: an MDX handler
 * for those dimensions, a single member call for small or top-level requests, or a parallel
 * executor for large levels. Every path returns null rather than throwing when the SAP call fails.
 */
package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.DimensionInfo;
import com.norbevia.sapbw.mcs.cache.LogonInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class SAPProvider {
	private SAPConnectionPool pool;
	private String cubeName;
	/**
	 * Sorted list of dimension names from the configuration, searched by isMDXDimension.
	 */
	private List dimensionForMDX;

	public SAPProvider(DimensionInfo dimension, LogonInfo logon) {
		int maxThread = MCServer.getConfigurations().getSAPMaxParallelGetMember(); //configuration
		// The pool gets three connections more than the parallel thread limit; with a limit of 5
		// it holds 8.
		pool = new SAPConnectionPool( dimension, logon, maxThread + 3);
		cubeName = dimension.getCube();
		loadMDXDimensionList();
	}

	//Get level information
	public LinkedList getLevels (DimensionInfo dimension) {
		try {
				SAPGetLevelHandler sapLevelHandler = new SAPGetLevelHandler (dimension.getServerName(), pool);
				sapLevelHandler.setRequest(dimension);
				sapLevelHandler.executeFunction();

				// A handler that finished without success yields null, the same result as an
				// exception.
				if (sapLevelHandler.getStatus() != SAPMDParameters.ExecuteStatus.SUCCESSFULLY_EXECUTED) 
	 			{
					return (null);
				}
				return sapLevelHandler.getResults();
	    }
	    catch (Exception e) {
	    	MCServer.getLogger().error("SAPProvider.getLevels " + Thread.currentThread().toString(), "Error retrieivng Levels: " + e.getMessage());
	    	return null;
	    }

	}

	public LinkedList getMembers (DimensionInfo dimension, LogonInfo logon, String levelName, int levelNumber, long offset, long limit, long cardinality) {
		int iParallelThreshhold = MCServer.getConfigurations().getSAPParallelGetMemberThreshhold();

		// cubeName is shared state: each call overwrites it, so getCubeName reports the cube of
		// the most recent request.
		cubeName = dimension.getCube();
		try{
			if( isMDXDimension( dimension.getDimension())) {
				SAPGetMDXMemberHandler sapMemberHandler = new SAPGetMDXMemberHandler(dimension, levelName, pool);
				cubeName = sapMemberHandler.getCubeName();
				// The MDX handler may resolve the request to a different cube. In that case the
				// mapping is cached, and if the cache already holds this dimension under the
				// resolved cube, null is returned instead of fetching the members again.
				if( 0 != cubeName.compareTo( dimension.getCube()) ) {
					//add cube match to cache
					MCServer.getCache().addCubeMapping(dimension.getCube(), cubeName);
					DimensionInfo tmpDim = new DimensionInfo( dimension.getServerType(), dimension.getServerName(), dimension.getLogonGroup(), 
																dimension.getSystemID(), dimension.getSystemNumber(), dimension.getClientNumber(), dimension.getCodePage(),
																dimension.getLanguage(), cubeName, dimension.getDimension(), dimension.getHierarchy());
					if( MCServer.getCache().hasDimension(tmpDim) ) {
						return null;
					}
				}
				return ( sapMemberHandler.executeFunction() );
			}
			else{
				// Level 0 or a cardinality below the configured threshold uses one call with the
				// caller's offset and limit. For example, with a threshold of 10000 a level of 500
				// members takes this path.
				if(levelNumber == 0  || cardinality < iParallelThreshhold) {
					SAPGetMemberHandler sapMemberHandler = new SAPGetMemberHandler (dimension.getServerName(), pool);
					sapMemberHandler.setRequest(dimension, levelName, offset, limit);
					sapMemberHandler.executeFunction();

					if (sapMemberHandler.getStatus() == SAPMDParameters.ExecuteStatus.SUCCESSFULLY_EXECUTED) 
	 				{
						return ( sapMemberHandler.getResults() );
					}
				}
				else{
					// The parallel executor splits the work by cardinality alone, so the offset
					// and limit arguments are not used on this path.
					SAPGetMemberParallelExecutor sapMemberParallelExecutor = new SAPGetMemberParallelExecutor(dimension.getServerName(), pool);
					sapMemberParallelExecutor.setRequest(dimension, levelName, cardinality);
					sapMemberParallelExecutor.executeFunction();

					if (sapMemberParallelExecutor.getStatus() != SAPMDParameters.ExecuteStatus.SUCCESSFULLY_EXECUTED) 
	 				{
						return null;
					}
					return ( sapMemberParallelExecutor.getResults() );	
				}
				// Reached only when the single-call handler did not report success.
				return null;
			}
		}
		catch (Exception e) {
			MCServer.getLogger().error("SAPProvider.getMembers " + Thread.currentThread().toString(),  "Error retrieivng Members: " + e.getMessage());
			return null;
		}
	}

	private void loadMDXDimensionList() {
		dimensionForMDX = new LinkedList();
		// The setting is a comma-separated list such as "A,B". Tokens are not trimmed, so a space
		// after a comma stays part of the name.
		StringTokenizer st = new StringTokenizer( MCServer.getConfigurations().getUseMDXFor(), "," );

		while( st.hasMoreTokens()) {
			String dim = st.nextToken();
			dimensionForMDX.add(dim);
		}
		// binary search in isMDXDimension needs a sorted list
		Collections.sort(dimensionForMDX);
	}

	public boolean isMDXDimension( String dimension ) {
		// binarySearch returns a non-negative index only for an exact match, and that match
		// depends on the sort done in loadMDXDimensionList.
		return ( 0 <= Collections.binarySearch(dimensionForMDX, dimension ));
	}
	
	public String getCubeName() {
		return cubeName;
	}

}
