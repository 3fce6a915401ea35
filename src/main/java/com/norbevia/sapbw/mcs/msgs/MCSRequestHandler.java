package com.norbevia.sapbw.mcs.msgs;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.CacheMember;
import com.norbevia.sapbw.mcs.cache.CacheStore;
import com.norbevia.sapbw.mcs.cache.DimensionInfo;
import com.norbevia.sapbw.mcs.sap.SAPMDParameters;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Request class process an XML formatted Metadata Browse Request. <br>
 * <br>
 * The class will skip records up to the Start record number, and write from the 
 * Start record upto and including the End record (Start+1, End) For example for 
 * the (2, 5) request member 2 is not sent and members 3-5 are sent.
 */

public class MCSRequestHandler extends MCSMessageHandler
{

	public MCSRequestHandler(MCServer server, Socket sock)
	{
		super(server, sock);
	}

	/**
	 * Logon fields depend on whether an AppServer element is present: with it, SystemNr is read
	 * and Group/SystemID stay empty; without it, MsgServer, SystemID and Group are read and
	 * SystemNr stays empty. Start and End are parsed before dispatch, so a bad index rejects every
	 * request type, even those that ignore the range.
	 */
	public void handleMessage(Document requestDOM) 
	{
		String sysNbr   = "";
		String clientNbr = "";
		String sysID    = "";
		String grp 		= "";
		String properties = "";
		String dimension = "";
		String dim = "";
		String level = "";
		String member= "";
		String treeOp = "";
		long start = 0;
		long end = 0;
		String serverType;
		String hostName;

		NodeList serverTypeNodes = requestDOM.getElementsByTagName("AppServer");
		
		// Message server logon is the default: even an empty AppServer element selects application
		// server logon.
		if (serverTypeNodes.getLength() == 0)
		{
			serverType = "MESSAGE_SERVER";
			hostName = getNodeValue(requestDOM, "MsgServer");
			sysID    = getNodeValue(requestDOM, "SystemID");
			grp      = getNodeValue(requestDOM, "Group");
			clientNbr= getNodeValue(requestDOM,"ClientNr");
		}
		else
		{
			serverType = "APPLICATION_SERVER";
			hostName = getNodeValue(requestDOM, "AppServer");
			sysNbr   = getNodeValue(requestDOM, "SystemNr");
			clientNbr= getNodeValue(requestDOM,"ClientNr");
		}
		
		String codePage = getNodeValue(requestDOM, "CodePage");
		String language = getNodeValue(requestDOM,"Language");
		properties = getNodeValue(requestDOM,"Properties");
		treeOp = getNodeValue(requestDOM,"TreeOp");
		String cube = getNodeValue(requestDOM, "Cube");
		dimension = getNodeValue(requestDOM, "Dimension");
		String hierarchy = getNodeValue(requestDOM, "Hierarchy");
		level = getNodeValue(requestDOM, "Level");
		member = getNodeValue(requestDOM, "Member");
		
		String temp = getNodeValue(requestDOM,"Start");
		// An empty Start means 0, which skips no members.
		if (0 == temp.compareTo(""))
		{
			temp="0";
		}
		try
		{
			// Integer.decode also accepts hex and octal forms, so "0x10" gives 16 and "010" gives
			// 8. A value outside the int range fails here even though it is stored as a long.
			start = Integer.decode(temp).longValue();
		}
		catch (NumberFormatException ne)
		{
			MCServer.getLogger().error("MCSRequestHandler.handleMessage" + Thread.currentThread().toString(),"Start Index is not an Integer: " + temp);
			sendErrorResponse("Start Index ("+temp+") is not an integer");
			return;
		}
		temp = getNodeValue(requestDOM,"End"); 
		// An empty End becomes 0, which the children request reads as "up to the last child".
		if (0 == temp.compareTo(""))
		{
			temp="0";
		}
		try
		{
			end = Integer.decode(temp).longValue();
		}
		catch (NumberFormatException ne)
		{
			MCServer.getLogger().error("MCSRequestHandler.handleMessage" + Thread.currentThread().toString(),"End Index is not an Integer: " + temp);
			sendErrorResponse("End Index ("+temp+") is not an integer");
			return;
		}
		// Without a Dimension the Hierarchy name is used as the dimension name
		if (0== dimension.compareTo(""))
			dim = hierarchy;
		else
			dim = dimension;
		// dim, not dimension, goes into the cache key, so a hierarchy-only request is keyed by the
		// hierarchy name.
		DimensionInfo dimInfo = 
			new DimensionInfo(serverType, hostName, grp, sysID,
					               sysNbr, clientNbr, codePage, language, cube, dim, hierarchy);
		
		// Based on the Tree Operation hand off message handling to the appropriate method
		
		if (0 == treeOp.compareTo(String.valueOf(SAPMDParameters.SAPMDTREEOP.MDTREEOP_CHILDREN)))
		{
			handleChildrenRequest(dimInfo, level, member, start, end, properties);
		}
		else if (0 == treeOp.compareTo(String.valueOf(SAPMDParameters.SAPMDTREEOP.MDTREEOP_SELF)))
		{
			handleCheckRequest(dimInfo, level, member);
		}
		else if (0 == treeOp.compareTo(String.valueOf(SAPMDParameters.SAPMDTREEOP.MDTREEOP_ANCESTORS)))
		{
			handleAncestorRequest(dimInfo, level, member, false, properties);
		}
		else if (0 == treeOp.compareTo(String.valueOf(SAPMDParameters.SAPMDTREEOP.MDTREEOP_ANCESTORS_SELF)))
		{
			// ANCESTORS_SELF (40) also returns the member itself; ANCESTORS (32) returns ancestors
			// only.
			handleAncestorRequest(dimInfo, level, member, true, properties);
		}
		else if (0 == treeOp.compareTo(""))
		{
			// This tests the raw Dimension, not dim: without a Dimension it is a level request,
			// with one it lists root members.
			if (0 == dimension.compareTo(""))
			{
				handleLevelRequest(dimInfo, level, start, end, properties);
			}
			else
			{
				handleRootRequest(dimInfo, properties);
			}
		}
		else
		{
			MCServer.getLogger().error("MCSRequestHandler.handleMessage" + Thread.currentThread().toString(),"Unknown Tree Operation: " + treeOp);
			sendErrorResponse("Unknown Tree Operation: " + treeOp);
		}
	}
	
	/**
	 * This method handles requests for a list of members at the same level by returning those members.
	 * 
	 * 
	 * @param dimInfo		Information about this Request  (Mostly useful for Dimension Name)	
	 * @param level			The level for which to return members or children
	 * @param properties	Which Properties are of interest to the requester
	 */
	private void handleLevelRequest(
			DimensionInfo dimInfo, 
			String level, 
			long start, 
			long end, 
			String properties)
	{
		CacheStore cache = MCServer.getCache();
		// null means retrieval failed; an empty list still produces an empty MCSResponse.
		LinkedList members = cache.getMembers(dimInfo, level,  start, end);
		if (null == members)
		{
			MCServer.getLogger().error("MCSRequestHandler.handleLevelRequest " + Thread.currentThread().toString(),"Error retrieving Members");
			sendErrorResponse("Error retrieving Members");
			return;
		}
		Iterator memIter = members.iterator();

		int recordCount = 0;
		try 
		{
			MCServer.getLogger().debug("MCSRequestHandler.handleLevelRequest " + Thread.currentThread().toString(),"Creating Output PrintWriter");
			// PrintWriter never throws IOException from print or flush, so the catch below only
			// covers getOutputStream. A write failure after that still logs the success count.
			PrintWriter outStream = new PrintWriter(socket.getOutputStream());
			
			MCServer.getLogger().debug("MCSRequestHandler.handleLevelRequest " + Thread.currentThread().toString(),"Writing Data Response");
			outStream.print("<MCSResponse version=\"1.0\">\n");
			while(memIter.hasNext())
			{
				outStream.print(((CacheMember)memIter.next()).getMemberString(properties));
				recordCount++;
			}
			outStream.print("</MCSResponse>\n");
			// The writer is buffered and never closed, so the socket stays open and this flush is
			// what actually sends the response.
			outStream.flush();
		} 
		catch (IOException ioe) 
		{
			MCServer.getLogger().error("MCSRequestHandler.handleCheckRequest" + Thread.currentThread().toString(),"Error Writing Member Info: " + ioe.getMessage());
			return;
		}
		MCServer.getLogger().debug("MCSRequestHandler.handleLevelRequest","Returned Members count: " + recordCount);
	}

	/**
	 * This method is similar to the Level request but it will return the root members of a hierarchy.
	 * 
	 * 
	 * @param dimInfo
	 * @param properties
	 */
	private void handleRootRequest(
			DimensionInfo dimInfo, 
			String properties)
	{
		CacheStore cache = MCServer.getCache();
		// Unlike the level request, no Start/End range is applied; all root members are written.
		Collection members = cache.getRootMembers(dimInfo);
		if (null == members)
		{
			MCServer.getLogger().error("MCSRequestHandler.handleRootRequest" + Thread.currentThread().toString(),"Error retrieving Members");
			sendErrorResponse("Error retrieving Members");
			return;
		}
		Iterator memIter = members.iterator();

		int recordCount = 0;
		try 
		{
			MCServer.getLogger().debug("MCSRequestHandler.handleRootRequest " + Thread.currentThread().toString(),"Creating Output PrintWriter");
			PrintWriter outStream = new PrintWriter(socket.getOutputStream());
			
			MCServer.getLogger().debug("MCSRequestHandler.handleRootRequest " + Thread.currentThread().toString(),"Writing Data Response");
			outStream.print("<MCSResponse version=\"1.0\">\n");
			while(memIter.hasNext())
			{
				outStream.print(((CacheMember)memIter.next()).getMemberString(properties));
				recordCount++;
			}
			outStream.print("</MCSResponse>\n");
			outStream.flush();
		} 
		catch (IOException ioe) 
		{
			MCServer.getLogger().error("MCSRequestHandler.handleCheckRequest" + Thread.currentThread().toString(),"Error Writing Member Info: " + ioe.getMessage());
			return;
		}
		MCServer.getLogger().debug("MCSRequestHandler.handleRootRequest","Returned Members count: " + recordCount);
	}

	/**
	 * This method handles a check request.
	 * 
	 * Basically it checks if a specific member exists and returns that member or an error message
	 * 
	 * @param dimInfo		Information about this Request  (Mostly useful for Dimension Name)	
	 * @param level			The level of the member
	 * @param member		The member to check
	 */
	private void handleCheckRequest(
			DimensionInfo dimInfo, 
			String level, 
			String member)
	{
		CacheStore cache = MCServer.getCache();
		CacheMember subject = cache.getMember(dimInfo, level, member);

		if (null != subject)
		{
			try 
			{
				MCServer.getLogger().debug("MCSRequestHandler.handleCheckRequest " + Thread.currentThread().toString(),"Creating Output PrintWriter");
				PrintWriter outStream = new PrintWriter(socket.getOutputStream());
				
				MCServer.getLogger().debug("MCSRequestHandler.handleCheckRequest " + Thread.currentThread().toString(),"Writing Data Response");
				outStream.print("<MCSResponse version=\"1.0\">\n");
				// Properties are not passed to this request, so the member is always written with
				// an empty properties string.
				outStream.print(subject.getMemberString(""));
				outStream.print("</MCSResponse>\n");
				outStream.flush();
			} 
			catch (IOException ioe) 
			{
				MCServer.getLogger().error("MCSRequestHandler.handleCheckRequest" + Thread.currentThread().toString(),"Error Writing Member Info: " + ioe.getMessage());
				return;
			}
			MCServer.getLogger().debug("MCSRequestHandler.handleCheckRequest","Found Member (" + member + ")");
			return;
		}
		// A missing member yields an error response, not an empty MCSResponse.
		MCServer.getLogger().debug("MCSRequestHandler.handleCheckRequest" + Thread.currentThread().toString(),"Member (" + member + ") not found");
		sendErrorResponse("Member not found");
	}
	
	/**
	 * This Method handles requests for Ancestors, optionally including the member itself
	 * 
	 * @param dimInfo			Information about this Request  (Mostly useful for Dimension Name)
	 * @param level				The level of the member
	 * @param member			The member who's family history we are looking for
	 * @param includeSelf		whether the member itself is returned as well
	 * @param properties		Which Properties are of interest to the requester
	 */
	private void handleAncestorRequest(
			DimensionInfo dimInfo, 
			String level, 
			String member, 
			boolean includeSelf,
			String properties)
	{
		CacheStore cache = MCServer.getCache();
		CacheMember subject = cache.getMember(dimInfo, level, member);
		
		if (null == subject)
		{
			MCServer.getLogger().error("MCSRequestHandler.handleAncestorRequest" + Thread.currentThread().toString(),"Member (" + member + ") not Found");
			sendErrorResponse("Member (" + member + ") not Found");
			return;
		}

		long recordCount = 0;
		try 
		{
			MCServer.getLogger().debug("MCSRequestHandler.handleAncestorRequest " + Thread.currentThread().toString(),"Creating Output PrintWriter");
			PrintWriter outStream = new PrintWriter(socket.getOutputStream());
			
			MCServer.getLogger().debug("MCSRequestHandler.handleAncestorRequest " + Thread.currentThread().toString(),"Writing Data Response");
			outStream.print("<MCSResponse version=\"1.0\">\n");
			// Members are written nearest first: the member itself if requested, then its parent,
			// up to the member with no parent. A root member without includeSelf gives an empty
			// response.
			if (includeSelf)
			{
					outStream.print(subject.getMemberString(properties));
					recordCount++;
			}
			CacheMember parent = subject.getParentMember();
			while (null != parent)
			{
				outStream.print(parent.getMemberString(properties));
				recordCount++;
				parent = parent.getParentMember();
			}
			outStream.print("</MCSResponse>\n");
			outStream.flush();
		} 
		catch (IOException ioe) 
		{
			MCServer.getLogger().error("MCSRequestHandler.handleAncestorRequest" + Thread.currentThread().toString(),"Error Writing Member Info: " + ioe.getMessage());
			return;
		}
		MCServer.getLogger().debug("MCSRequestHandler.handleAncestorRequest","Returned Members count: " + recordCount);
	}

	/**
	 * This method handles a Children request.
	 * 
	 * Basically it checks if a specific member exists in the hierarchy and returns the children of that member
	 * 
	 * @param dimInfo		Information about this Request  (Mostly useful for Dimension Name)	
	 * @param level			The level of the parent member
	 * @param member		The parent member
	 * @param properties	Which Properties are of interest to the requester
	 */
	private void handleChildrenRequest(
			DimensionInfo dimInfo, 
			String level, 
			String member,
			long   start, 
			long   end, 
			String properties)
	{
		CacheStore cache = MCServer.getCache();
		CacheMember parent = cache.getMember(dimInfo, level, member);
		
		if (null == parent)
		{
			MCServer.getLogger().error("MCSRequestHandler.handleChildrenRequest" + Thread.currentThread().toString(),"Parent Member Not Found");
			sendErrorResponse("Parent Member Not Found");
			return;
		}
		
		Iterator iter = parent.getChildren().iterator();
		long index = 0;
		long recordCount = 0;
		// End 0 means all remaining children. Start has no such rule; a negative Start simply
		// skips nothing.
		if (end == 0) 
		{
	        end = parent.getChildCount();
	    }

		try 
		{
			MCServer.getLogger().debug("MCSRequestHandler.handleChildrenRequest " + Thread.currentThread().toString(),"Creating Output PrintWriter");
			PrintWriter outStream = new PrintWriter(socket.getOutputStream());
			
			MCServer.getLogger().debug("MCSRequestHandler.handleChildrenRequest " + Thread.currentThread().toString(),"Writing Data Response");
			outStream.print("<MCSResponse version=\"1.0\">\n");
			while(iter.hasNext())
			{
				CacheMember curMem = (CacheMember)iter.next();
				
				// index is 1-based. Children at index <= start are skipped, and writing stops
				// after index end. For start=2, end=5, children 3, 4 and 5 are written.
				index++;
				if (index <= start)
				    continue;

				outStream.print(curMem.getMemberString(properties));
				recordCount++;

				// The check follows the write, so when end <= start the single child at start+1 is
				// still written, if it exists.
				if (index >= end)
				{
				  break;
				}
			}
			outStream.print("</MCSResponse>\n");
			outStream.flush();
		} 
		catch (IOException ioe) 
		{
			MCServer.getLogger().error("MCSRequestHandler.handleChildrenRequest" + Thread.currentThread().toString(),"Error Writing Member Info: " + ioe.getMessage());
			return;
		}
		MCServer.getLogger().debug("MCSRequestHandler.handleChildrenRequest " + Thread.currentThread().toString(),"Returned Members count: " + recordCount);
	}
}
