package com.norbevia.sapbw.mcs.msgs;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.CacheStore;
import com.norbevia.sapbw.mcs.cache.DimensionInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * This Class handles a request for Status information about the server.
 * It returns a line of Language, Server, System, Cube, Dimension and Hierarchy
 * for every currently loaded Dimension, plus a line for every Cube mapped onto its Cube.
 */
public class MCSStatusHandler extends MCSMessageHandler
{
	public MCSStatusHandler(MCServer server, Socket sock)
	{
		super(server, sock);
		
	}
	
	/**
	 * Build a list of currently loaded Language, Server, System, Cube, Dimension and Hierarchy combinations
	 */
	public void handleMessage(Document requestDOM) 
	{
		// Each loaded dimension gives one line, Language_Server_SystemNr_Cube_Dimension_Hierarchy
		// for application server logons or Language_Server_Group_SystemID_Cube_Dimension_Hierarchy
		// otherwise. Each cube mapping whose value equals the dimension's cube adds one more line
		// with the mapping key in place of the cube.
		CacheStore cache = MCServer.getCache();
		Set dims = cache.getLoadedDimensions();
		Set cubeMappings = cache.getCubeMappings();
		int recordCount = 0;
		// Only dims is checked for null; cubeMappings is iterated for every dimension, so an empty
		// dims set never touches it.
		if (dims ==  null)
		{
			MCServer.getLogger().error("MCSStatusHandler.handleMessage " + Thread.currentThread().toString(),"Error retrieving Dimensions");
			sendErrorResponse("Error retrieving Dimensions");
			return;
		}

		try 
		{
			MCServer.getLogger().debug("MCSStatusHandler.handleMessage " + Thread.currentThread().toString(),"Creating Output PrintWriter");
			PrintWriter outStream = new PrintWriter(socket.getOutputStream());
			
			MCServer.getLogger().debug("MCSStatusHandler.handleMessage " + Thread.currentThread().toString(),"Writing Data Response");
			
				outStream.print("<MCSResponse version=\"1.0\">\n");
				Iterator dIter = dims.iterator();
				while(dIter.hasNext())
				{
					DimensionInfo curDim = (DimensionInfo)dIter.next();
					// prefix and suffix are built once per dimension so the mapping lines below
					// reuse them around a different cube name.
					StringBuffer suffix = new StringBuffer("_");
					suffix.append(curDim.getDimension());
					suffix.append("_");
					suffix.append(curDim.getHierarchy());
					suffix.append("\n");

					StringBuffer prefix = new StringBuffer(curDim.getLanguage());
					prefix.append("_");
					prefix.append(curDim.getServerName());
					prefix.append("_");
					if (curDim.getServerType() == "APPLICATION_SERVER")
							prefix.append(curDim.getSystemNumber());
					else
					{
						prefix.append(curDim.getLogonGroup());
						prefix.append("_");
						prefix.append(curDim.getSystemID());
					}
					prefix.append("_");
					
					outStream.print(prefix.toString() + curDim.getCube() + suffix.toString());
					recordCount++;
					
					Iterator cIter = cubeMappings.iterator();
					while(cIter.hasNext())
					{
						// Elements of cubeMappings are Map.Entry objects: the key is written as
						// the cube name and the value must be a String holding the cube it maps
						// to.
						Map.Entry curMap = (Map.Entry)cIter.next();
						if (0==((String)curMap.getValue()).compareTo(curDim.getCube()))
						{
							outStream.print(prefix.toString() + curMap.getKey() + suffix.toString());
							recordCount++;
						}
					}
				}
			outStream.print("</MCSResponse>\n");
			outStream.flush();
		} 
		catch (IOException ioe) 
		{
			MCServer.getLogger().error("MCSStatusHandler.handleMessage" + Thread.currentThread().toString(),"Error Writing Member Info: " + ioe.getMessage());
			return;
		}
		MCServer.getLogger().debug("MCSStatusHandler.handleMessage","Returned Dimension count: " + recordCount);
	}
}
