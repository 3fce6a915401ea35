/*
 * Reads the levels of a dimension. The caller sets the cube, dimension and hierarchy through the
 * inherited setRequest. The base executeFunction then takes a pool client, runs the function,
 * checks RETURN, calls extractExports here and releases the client. Each LEVELS row becomes a
 * CacheLevel in values.
 */
package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.CacheLevel;
import com.sap.mw.jco.JCO;

import java.util.LinkedList;

/**
 * This class handles querying the remote SAP server for the levels
 *
 */
public class SAPGetLevelHandler extends SAPFunctionHandler
{

    private LinkedList values = new LinkedList();

    public SAPGetLevelHandler(String repositoryName, SAPConnectionPool connection) throws Exception
    {
        super(repositoryName, connection, SAPMDParameters.SAPBapiMDDataProviderBW.BAPI_MDPROVIDER_GET_LEVELS);
    }

    public void extractExports() throws Exception
    {
        JCO.Table levels = getTable("LEVELS");
        levels.firstRow();

        MCServer.getLogger().debug("SAPGetLevelHandler.extractExports" + Thread.currentThread().toString(), "SAP GetLevel Call - Returned Count: " + levels.getNumRows());

        // The cursor starts at firstRow and moves one row each pass; an empty table adds nothing.
        for (int i = 0; i < levels.getNumRows(); i++)
        {

            // Arguments are unique name, level number and cardinality.
            CacheLevel lvl = new CacheLevel(levels.getString("LVL_UNAM"), levels.getInt("LVL_NUMBER"), levels.getLong("LVL_CARDINALITY"));
            MCServer.getLogger().debug("SAPGetLevelHandler.extractExports" + Thread.currentThread().toString(), "Processing Level (" + lvl.getName() + ")");

            values.add(lvl);
            levels.nextRow();
        }
    }

    public LinkedList getResults()
    {
        return values;
    }

}
