/*
 * Reads the members of one axis of a dataset. setRequest supplies the dataset id, axis number and
 * client, and empties the three tables that extractExports reads. executeFunction runs on that
 * client and checks RETURN. extractExports then joins the three tables: property keys name each
 * key, property values are grouped by tuple ordinal under those names, and each mandatory row
 * becomes a CacheMember carrying its grouped properties. Members build up in values and count,
 * which are never reset.
 */
package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.CacheMember;
import com.sap.mw.jco.JCO;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class retrieves the members of a dataset axis from the remote SAP server
 *
 */
class SAPGetAxisDataHandler extends SAPFunctionHandler
{
    private JCO.Client client = null;

    /**
     * Holds CacheMember objects in the row order of the mandatory table; a second execution
     * appends after the first results.
     */
    LinkedList values;
    /**
     * Increases once for each member added, so it matches values.size() while only extractExports
     * adds to the list.
     */
    private long count = 0;

    public SAPGetAxisDataHandler(String repositoryName, SAPConnectionPool connection) throws Exception
    {
        super(repositoryName, connection, SAPMDParameters.SAPBapiMDDataProviderBW.BAPI_MDPROVIDER_MDDATASET_GET_AXIS_DATA);
        values = new LinkedList();
    }

    /**
     * Must run before executeFunction, which uses the client stored here.
     */
    public void setRequest(Object dataSetID, int axisNo, JCO.Client client) throws Exception
    {
        this.client = client;

        MCServer.getLogger().debug("SAPGetAxisDataHandler.setRequest" + Thread.currentThread().toString(), "Setting Import Parameters");
        setImportParameter("DATASETID", dataSetID);
        // Axis ID is the current axis
        setImportParameter("AXIS", axisNo);

        MCServer.getLogger().debug("SAPGetAxisDataHandler.setRequest" + Thread.currentThread().toString(), "Clearing Export Tables");
        // clear all the return tables of the function
        clearTable(SAPMDParameters.SAPBapiTables.BAPI_MDPROVIDER_MNDTRY_PRPTYS);
        clearTable(SAPMDParameters.SAPBapiTables.BAPI_MDPROVIDER_OPTION_PRPTYS_KEYS);
        clearTable(SAPMDParameters.SAPBapiTables.BAPI_MDPROVIDER_OPTION_PRPTYS_VALS);
    }

    /**
     * Skips setImportParameterList because setImportParameter already wrote straight into the
     * function's import list; the client is neither taken from nor returned to the pool.
     */
    public void executeFunction() throws Exception
    {
        startTime = System.currentTimeMillis();
        status = "EXECUTING";

        MCServer.getLogger().debug("SAPGetAxisDataHandler.executeFunction" + Thread.currentThread().toString(), "Executing SAP Function");
        //now execute the function
        client.execute(function);

        MCServer.getLogger().debug("SAPGetAxisDataHandler.executeFunction" + Thread.currentThread().toString(), "Processing SAP Function Return status");
        // check the return structure for messages from SAP
        getResponse();

        MCServer.getLogger().debug("SAPGetAxisDataHandler.executeFunction" + Thread.currentThread().toString(), "Processing SAP Data Response");
        // extract the OLAP info from the response (each child class will implement
        // this method to pull out data needed
        extractExports();

        endTime = System.currentTimeMillis();
        status = "SUCCESSFULLY_EXECUTED";
    }

    public void extractExports() throws Exception
    {
        MCServer.getLogger().debug("SAPGetAxisDataHandler.extractExports" + Thread.currentThread().toString(), "Getting SAP Export Tables");
        // extract all the Returned Tables from the function
        JCO.Table members = getTable("MNDTRY_PRPTYS");
        JCO.Table propertyKeys = getTable("OPTION_PRPTYS_KEYS");
        JCO.Table propertyValues = getTable("OPTION_PRPTYS_VALS");

        // Maps a Long tuple ordinal to a TreeMap of property name to value for that tuple.
        TreeMap properties = new TreeMap();

        // First maps PRPTY_KEY to PRPTY_NAM; after the value loop it is emptied and refilled for
        // each member as that member's extra properties.
        TreeMap propKeys = new TreeMap();

        MCServer.getLogger().debug("SAPGetAxisDataHandler.extractExports" + Thread.currentThread().toString(), "Processing Optional Property Keys");
        // *************************************
        // First get the Optional Property Keys
        // *************************************   
        propertyKeys.firstRow();
        for (int i = 0; i < propertyKeys.getNumRows(); i++)
        {
            // If a key repeats, the later row's name wins.
            propKeys.put(propertyKeys.getString("PRPTY_KEY"), propertyKeys.getString("PRPTY_NAM"));
            propertyKeys.nextRow();
        }

        MCServer.getLogger().debug("SAPGetAxisDataHandler.extractExports" + Thread.currentThread().toString(), "Processing Optional Property Values");
        // *************************************
        // Next get the Optional Property Values
        // *************************************   
        propertyValues.firstRow();
        for (int i = 0; i < propertyValues.getNumRows(); i++)
        {
            // Boxed as Long so the TreeMap compares ordinals by value; the member loop builds the
            // same kind of key.
            Long idx = new Long(propertyValues.getLong("TUPLE_ORDINAL"));

            TreeMap propVals = (TreeMap) properties.get(idx);
            if (null == propVals)
            {
                propVals = new TreeMap();
                properties.put(idx, propVals);
            }

            // A value whose key has no row in the key table is dropped, but its tuple still gets
            // an entry, so that member passes the check below with an empty map.
            String name = (String) propKeys.get(propertyValues.getString("PRPTY_KEY"));
            if (null != name)
                propVals.put(name, propertyValues.getString("PRPTY_VAL"));

            propertyValues.nextRow();
        }

        MCServer.getLogger().debug("SAPGetAxisDataHandler.extractExports" + Thread.currentThread().toString(), "Processing Mandatory Properties");
        // *************************************
        // Next get the Mandatory Properties
        // *************************************   
        members.firstRow();
        for (int i = 0; i < members.getNumRows(); i++)
        {
            long ordinal = members.getLong("TUPLE_ORDINAL");
            Long propIdx = new Long(ordinal);

            // Every member needs at least one value row for its ordinal: a member with ordinal 4
            // and no value row with TUPLE_ORDINAL 4 throws.
            TreeMap memProps = (TreeMap) properties.get(propIdx);

            if (null == memProps)
            {
                MCServer.getLogger().error("SAPGetAxisDataHandler.extractExports" + Thread.currentThread().toString(), "Optional Properties missing for Member (" + members.getString("MEM_UNAM") + ")");
                throw new Exception("Optional Properties missing for Member: " + members.getString("MEM_UNAM"));
            }

            int levelNum = members.getInt("LVL_NUMBER");
            String uName = members.getString("MEM_UNAM");
            String caption = members.getString("MEM_CAP");
            int numKids = members.getInt("CHILDREN");
            // Defaults kept when the tuple has no matching property.
            String name = "";
            String parentUName = "";
            int parentLevel = 0;
            String desc = "";

            // The key lookup is finished for this call, so the map is emptied and reused to
            // collect this member's extra properties.
            propKeys.clear();

            // Entries come in name order; the four bracketed names fill the fields above and any
            // other name goes to the extra properties.
            for (Iterator iter = memProps.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter.next();
                if (0 == ((String) entry.getKey()).compareTo("[MEMBER_NAME]"))
                    name = (String) entry.getValue();
                else
                    if (0 == ((String) entry.getKey()).compareTo("[PARENT_UNIQUE_NAME]"))
                        parentUName = (String) entry.getValue();
                    else
                        if (0 == ((String) entry.getKey()).compareTo("[PARENT_LEVEL]"))
                        {
                            try
                            {
                                // For example "2" gives 2; a value such as "x" throws below.
                                parentLevel = Integer.valueOf((String) entry.getValue()).intValue();
                            }
                            catch (NumberFormatException nfe)
                            {
                                MCServer.getLogger().error("SAPGetAxisDataHandler.extractExports" + Thread.currentThread().toString(), "Error: Parent Level Value (" + entry.getValue() + ") is not numeric");
                                throw new Exception("Error: Parent Level Value (" + entry.getValue() + ") is not numeric");
                            }
                        }
                        else
                            if (0 == ((String) entry.getKey()).compareTo("[DESCRIPTION]"))
                                desc = (String) entry.getValue();
                            else
                            {
                                // Brackets are stripped from each end, so "[COLOR]" is stored as
                                // "COLOR".
                                String propName = (String) entry.getKey();

                                if (propName.startsWith("["))
                                    propName = propName.substring(1);

                                if (propName.endsWith("]"))
                                    propName = propName.substring(0, propName.length() - 1);

                                // Stores the length prefix from CacheMember.getLengthString
                                // followed by at most the first 9999 characters of the value; the
                                // prefix gives the stored length. For example, "abc" becomes
                                // getLengthString(3) + "abc".
                                String val = ((String) entry.getValue()).substring(0, Math.min(((String) entry.getValue()).length(), CacheMember.MAX_PROPERTY_LENGTH));
                                val = CacheMember.getLengthString(val.length()) + val;

                                propKeys.put(propName, val);
                            }
            }

            // Argument order: unique name, name, ordinal, caption, description, child count,
            // parent unique name, parent level, level number.
            CacheMember newMem = new CacheMember(uName, name, ordinal, caption, desc, numKids, parentUName, parentLevel, levelNum);

            MCServer.getLogger().debug("SAPGetAxisDataHandler.extractExports" + Thread.currentThread().toString(), "Adding Member (" + uName + ") to Cache");
            newMem.setProperties(propKeys);
            count++;
            // The member is added only after all its properties parse.
            values.add(newMem);
            members.nextRow();
        }
    }

    public long getMemberCount()
    {
        return count;
    }

    /**
     * Returns the list itself, so the caller sees members added by later executions.
     */
    public LinkedList getResults()
    {
        return values;
    }

}
