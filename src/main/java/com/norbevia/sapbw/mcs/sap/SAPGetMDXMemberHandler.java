/*
 * Builds and runs an MDX query that lists the members of one hierarchy level together with the
 * dimension's properties, using a chain of SAP BAPI handlers. The constructor settles the cube
 * name once. It may first ask whether the cube has variables, then either strips surrounding
 * brackets from the name or flattens an InfoQuery name to a dollar-prefixed cube. executeFunction
 * fetches the property names and builds the statement from them. It then runs create object,
 * select data, get axis data for axis 0 and delete object in that order, all on the client handed
 * out by the create step, and returns that client to the pool when a step fails and again at the
 * end.
 */
package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.DimensionInfo;
import com.sap.mw.jco.JCO;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * An API for the retrieval of all members from a cube at a user-defined 
 * hierarchy level along with user defined properties. The members are
 * retrieved through a generated MDX statement.
 */
public class SAPGetMDXMemberHandler {
	/** MDX statement specific values */
	public static final String MDX_WRITER_OPEN_SBRACE  = "[";
	public static final String MDX_WRITER_CLOSE_SBRACE = "]";
	public static final String MDX_WRITER_DOT          = ".";
	public static final String MDX_WRITER_COMMA        = ",";
	/**
	 * Prefix that flattenCubeName puts before a flattened cube name.
	 */
	public static final String MDX_WRITER_DOLLAR_SIGN  = "$";
	public static final String MDX_WRITER_SPACE        = " ";
	
	/**
	 * Level name that createMDX places before ".MEMBERS" exactly as given, without adding
	 * brackets.
	 */
	private String levelName;
	private String cubeName;
	
	private DimensionInfo info;
	private SAPConnectionPool connection;
	
	/**
	 * Empty until executeFunction replaces it with the property names; createMDX reads it, so the
	 * MDX only carries extra properties after that call.
	 */
	private LinkedList properties;
	
	/**
	 * Constructor
	 * @param The DimensionInfo object for the current cube/dimension combination.
	 * @param The string name of the hierarchy level, whose members are to be retrieved
	 * @throws On error
	 */
	public SAPGetMDXMemberHandler(DimensionInfo info, String level, SAPConnectionPool connection) throws Exception {
		this.info = info;
		this.levelName = level;
		this.connection = connection;
		properties = new LinkedList();
		SAPGetVariablesHandler getVariablesHandler = null;
		// Variables are only looked up when flattening is not forced for all cubes; otherwise the
		// handler stays null.
		if(!MCServer.getConfigurations().getFlattenAllCubes()) {
			MCServer.getLogger().debug("SAPGetMDXMemberHandler CTOR" + Thread.currentThread().toString(), 
					"Executing Get Variables");
			// Retrieve Cube Variables
            getVariablesHandler = new SAPGetVariablesHandler(info.getServerName(), connection);
            getVariablesHandler.setRequest(info);
            getVariablesHandler.executeFunction();
            // A failed lookup is logged but not thrown, so the cube name below is still decided
            // from getResults.
            if("SUCCESSFULLY_EXECUTED" != getVariablesHandler.getStatus()) {
            	MCServer.getLogger().error("SAPGetMDXMemberHandler CTOR" + Thread.currentThread().toString(), 
						"Get Variables failed");				
			}
		}
		// A cube with variables is not flattened, unless all cubes are to be flattened
		if((!MCServer.getConfigurations().getFlattenAllCubes()) && (null == getVariablesHandler || !getVariablesHandler.getResults())) {
			// Drops the first and last characters, so "[SALES]" becomes "SALES"; createMDX adds
			// the brackets back.
			if(info.getCube().startsWith(MDX_WRITER_OPEN_SBRACE)) {
				this.cubeName = info.getCube().substring(1, info.getCube().length() - 1);
			} else {
				this.cubeName = info.getCube();
			}
		} else {
			// Reached when all cubes are flattened or the cube has variables.
			this.cubeName = flattenCubeName(info.getCube());
		}
	}
	
	/**
	 * This method executes all private helper methods in order to retrieve results.
	 * @return the list of members returned for the generated MDX statement.
	 * @throws Exception if one of the SAP data access functions fails.
	 */
	public LinkedList executeFunction() throws Exception {
		JCO.Client client = null;
		LinkedList results = null;
		
		MCServer.getLogger().debug("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
				"Executing Get Properties");
		// We are executing BAPI "BAPI_MDPROVIDER_GET_PROPERTIES" 
        SAPGetPropertiesHandler getPropertiesHandler = new SAPGetPropertiesHandler(info.getServerName(), connection);
        getPropertiesHandler.setRequest(info);
        getPropertiesHandler.executeFunction();
        // A failure here is logged only; the names are still read from the handler below, which
        // may leave the statement with no extra properties.
        if("SUCCESSFULLY_EXECUTED" != getPropertiesHandler.getStatus()) {
        	MCServer.getLogger().error("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
					"Get Properties failed");				
		}
        // Must come before createMDX, which builds the property list from this field.
        properties = getPropertiesHandler.getResults();
        
        String mdx = createMDX();
        MCServer.getLogger().debug("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
				"Executing Create Object for MDX: " + mdx);
        // Create the data set for the MDX statement
        SAPCreateObjectHandler createObjectHandler = new SAPCreateObjectHandler(info.getServerName(), connection);
        createObjectHandler.setRequest(mdx);
        try {
            createObjectHandler.executeFunction();
        } catch(Exception e) {
            // A step that throws is seen in its status below, which releases the client.
            MCServer.getLogger().error("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
                    "Create Object: " + e.getMessage());
        }
        // Every later step and every release uses this client. Only this failure branch checks it
        // for null before releasing it.
        client = createObjectHandler.getClient();
        if("SUCCESSFULLY_EXECUTED" != createObjectHandler.getStatus()) {
        	if(null != client) {
                connection.releaseClient(client);
                client = null;
        	}
        	MCServer.getLogger().error("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
					"Create Object failed");
			throw (new Exception("SAP CreateObject function failed"));
		}
        
        MCServer.getLogger().debug("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
				"Executing Select Data");
        // Select the data of the data set
        SAPSelectDataHandler selectDataHandler = new SAPSelectDataHandler(info.getServerName(), connection);
        // The data set ID and client from the create step are passed on, as they are for the axis
        // and delete steps.
        selectDataHandler.setRequest(createObjectHandler.getDataSetID(), client);
        try {
            selectDataHandler.executeFunction();
        } catch(Exception e) {
            MCServer.getLogger().error("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
                    "Select Data: " + e.getMessage());
        }
        if("SUCCESSFULLY_EXECUTED" != selectDataHandler.getStatus()) {            
        	connection.releaseClient(client);
            client = null;
            MCServer.getLogger().error("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
					"Select Data failed");
			throw (new Exception("SAP SelectData function failed"));
		}
        
        MCServer.getLogger().debug("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
				"Executing Get Axis Data");
        // Read the data of axis 0
        SAPGetAxisDataHandler getAxisDataHandler = new SAPGetAxisDataHandler(info.getServerName(), connection);
        // Axis 0 matches the "ON AXIS (0)" clause written by createMDX.
        getAxisDataHandler.setRequest(createObjectHandler.getDataSetID(), 0, client);
        try {
            getAxisDataHandler.executeFunction();
        } catch(Exception e) {
            MCServer.getLogger().error("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
                    "Get Axis Data: " + e.getMessage());
        }
        if("SUCCESSFULLY_EXECUTED" != getAxisDataHandler.getStatus()) {
        	connection.releaseClient(client);
            client = null;
            MCServer.getLogger().error("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
					"Get Axis Data failed");
			throw (new Exception("SAP GetAxisData function failed"));
		}
        
        MCServer.getLogger().debug("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
				"Retrieving Member List");
        // The axis data holds the members with their respective properties.
        results = getAxisDataHandler.getResults();
        
        MCServer.getLogger().debug("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
				"Executing Delete Object");
        // Delete the data set
        SAPDeleteObjectHandler deleteObjectHandler = new SAPDeleteObjectHandler(info.getServerName(), connection);
        // The results are already held at this point, but a failed delete below still throws and
        // they are not returned.
        deleteObjectHandler.setRequest(createObjectHandler.getDataSetID(), client);
        try {
            deleteObjectHandler.executeFunction();
        } catch(Exception e) {
            MCServer.getLogger().error("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
                    "Delete Object: " + e.getMessage());
        }
        if("SUCCESSFULLY_EXECUTED" != deleteObjectHandler.getStatus()) {     
        	connection.releaseClient(client);
            client = null;
            MCServer.getLogger().error("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
					"Delete Object failed");
			throw (new Exception("SAP deleteObject function failed"));
		}        
       
        // The client is null here only if the create step reported success without handing out a
        // client.
        if(null != client) {
        	MCServer.getLogger().debug("SAPGetMDXMemberHandler.executeFunction" + Thread.currentThread().toString(), 
					"Releasing JCO.Client");
            connection.releaseClient(client);
        }
        return results;
	}
	
	/**
	 * Generates an MDX statement in the format
     * SELECT  NON EMPTY {LEVEL}.MEMBERS
     * DIMENSION PROPERTIES MEMBER_NAME, PARENT_UNIQUE_NAME,{DIM}.{PROP1},...
     * DESCRIPTION ON AXIS (0) FROM [CUBE]
	 * @return the MDX statement
	 */
	private String createMDX() {
		//prepare MDX string
		String mdx = "SELECT" + MDX_WRITER_SPACE + MDX_WRITER_SPACE + "NON EMPTY" + MDX_WRITER_SPACE;
        // Holds a leading space and the bracketed dimension, e.g. "0CUSTOMER" gives "
        // [0CUSTOMER]". A name already starting with "[" is used as is.
        String dimString;
        if(info.getDimension().startsWith(MDX_WRITER_OPEN_SBRACE)) {
            dimString = MDX_WRITER_SPACE + info.getDimension();
        } else {
            dimString = MDX_WRITER_SPACE + MDX_WRITER_OPEN_SBRACE
                         + info.getDimension() + MDX_WRITER_CLOSE_SBRACE;
        }
        // The fixed list ends in a comma, and so does each property added below. The list is
        // therefore closed by DESCRIPTION with no trailing comma. With level
        // "[0CUSTOMER].[LEVEL01]", property "CITY" and cube "SALES", the statement becomes "SELECT
        // NON EMPTY [0CUSTOMER].[LEVEL01].MEMBERS DIMENSION PROPERTIES MEMBER_NAME,
        // PARENT_UNIQUE_NAME, [0CUSTOMER].[CITY], DESCRIPTION ON AXIS (0) FROM [SALES]".
        mdx = mdx + levelName + MDX_WRITER_DOT + "MEMBERS" + MDX_WRITER_SPACE + 
        "DIMENSION" + MDX_WRITER_SPACE + "PROPERTIES" + MDX_WRITER_SPACE + "MEMBER_NAME" + 
        MDX_WRITER_COMMA + MDX_WRITER_SPACE + "PARENT_UNIQUE_NAME" + MDX_WRITER_COMMA;
        
        // With no properties, the text goes straight from "PARENT_UNIQUE_NAME," to " DESCRIPTION".
        if(0 < properties.size()) {
            ListIterator iter = properties.listIterator();
            while(iter.hasNext()) {
                String prop = (String)iter.next();
                String propString; 
                
                // Prepare the property
                if(!prop.startsWith(MDX_WRITER_OPEN_SBRACE)) {
                   propString = MDX_WRITER_DOT + MDX_WRITER_OPEN_SBRACE + prop + 
                   MDX_WRITER_CLOSE_SBRACE + MDX_WRITER_COMMA;
                } else {
                    propString = MDX_WRITER_DOT + prop + MDX_WRITER_COMMA;
                }
                mdx = mdx + dimString + propString;
            }
        }
        mdx = mdx + MDX_WRITER_SPACE + "DESCRIPTION" + MDX_WRITER_SPACE + "ON" + 
        MDX_WRITER_SPACE + "AXIS" + MDX_WRITER_SPACE + "(" + 0 + ")" + MDX_WRITER_SPACE +
        "FROM" + MDX_WRITER_SPACE;
        // Flattened names such as "$SALES" become "[$SALES]". An unflattened name without a slash
        // that still has its brackets is kept as it is.
        if(cubeName.startsWith(MDX_WRITER_OPEN_SBRACE)) {
            mdx = mdx + cubeName; 
        } else {
            mdx = mdx + MDX_WRITER_OPEN_SBRACE + cubeName + MDX_WRITER_CLOSE_SBRACE;
        }
		
		return(mdx);
	}
	
	/**
	 * Turns "[SALES/QUERY1]" into "$SALES": the slash sits at index 6, the leading bracket moves
	 * the start to 1, and the text before the slash gets the dollar prefix. A name without a slash
	 * is returned unchanged, brackets included.
	 */
	private String flattenCubeName(String infoQueryName) {
		String cube = infoQueryName;
		int begin,end;
		
		end = infoQueryName.indexOf('/');
		if(end == -1) {
			MCServer.getLogger().debug("SAPGetMDXMemberHandler.flattenCubeName" + Thread.currentThread().toString(), 
					"Cube (" + info.getCube() + ") is not an InfoQuery");
		} else {
			begin = (infoQueryName.startsWith(MDX_WRITER_OPEN_SBRACE) ? 1 : 0 );
			cube = MDX_WRITER_DOLLAR_SIGN+infoQueryName.substring(begin, end);
		}
		MCServer.getLogger().debug("SAPGetMDXMemberHandler.flattenCubeName" + Thread.currentThread().toString(), 
				"Cube Name: " + cube);
		return(cube);
	}

	/**
	 * Returns the name settled in the constructor: bracket-stripped, dollar-flattened, or
	 * unchanged.
	 */
	public String getCubeName() {
		return this.cubeName;
	}
}
