package com.norbevia.sapbw.mcs.util;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.CacheStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Background thread that reloads the member cache at the "HHMM" times in the flush schedule. It
 * checks the schedule every five minutes, and the constructor does the first load synchronously.
 */
public class MCSFlushManager extends Thread
{
	private MCServer server;
	private SortedSet flushSchedule;
	
	/**
	 * Interval between schedule checks in milliseconds. 300000 ms is five minutes, so a flush can
	 * start up to five minutes after its listed time.
	 */
	private final long flushManagerCheckDelay = 300000;
	/**
	 * Poll interval in milliseconds while waiting for running requests to finish before a flush.
	 */
	private final long flushPendingCheckDelay = 300;
	

	public MCSFlushManager(MCServer server)
	{
		this.server = server;
		
		flushSchedule = new TreeSet();
		// The schedule is a comma-separated list of 24-hour "HHMM" entries, e.g. "0230,1400".
		StringTokenizer tokenizer = new StringTokenizer(MCServer.getConfigurations().getFlushSchedule(), ",");
		while(tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			// Accepts 0000-1959 and 2000-2359. Entries such as "2400" or "0760" are logged as
			// ignored. The sorted set drops repeated entries.
			if(	token.matches("[0-1][0-9][0-5][0-9]") ||
					token.matches("[2][0-3][0-5][0-9]"))
			{
				flushSchedule.add(token);
				MCServer.getLogger().info("MCSFlushManager.ctor", "Flush Scheduled At " +
						token.substring(0,2) + ":" +
				  		token.substring(2,4));
			}
			else
			{
				// Logged as written: an entry such as "930" is too short to split into hours
				// and minutes.
				MCServer.getLogger().error("MCSFlushManager.ctor", 
										"Warning: Flush Scheduled at " +
										token + " Ignored."); 
			}
		}
		
		// initialize the cache via flushing immediately
		try
		{
			// doFlush sets the pending flag and never clears it. So it is cleared after both
			// success and failure. Left set, it would keep the executor from dispatching any
			// request.
			doFlush(false);
			MCServer.getCache().setFlushPending(false);
		}
		catch(Exception e)
		{
			MCServer.getCache().setFlushPending(false);
			MCServer.getLogger().error("MCSFlushManager.ctor", 
					"Initial Cache Load on Startup failed: " + e.getMessage());
		}
		
	}

	
	/**
	 * True when any entry, placed on now's calendar day, falls strictly after lastFlush and
	 * strictly before now. Example: lastFlush 13:58, now 14:03, entry "1400" gives 14:00, so a
	 * flush is due. An entry still to come today is placed on the day before, so "2358" is due
	 * at 00:02 after a check at 23:57.
	 */
	private boolean isAScheduledFlushPending(Date lastFlush, Date now)
	{
		for(Iterator tIter=flushSchedule.iterator(); tIter.hasNext();)
		{
			String scheduleEntry = (String)tIter.next();
			
			// compute flush time for this day
			int hour = Integer.valueOf(scheduleEntry.substring(0,2)).intValue();
			int min = Integer.valueOf(scheduleEntry.substring(2,4)).intValue();
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(now);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, min);
			cal.set(Calendar.SECOND, 0);
			
			Date entryDate = cal.getTime();
			if(entryDate.after(now))
			{
				cal.add(Calendar.DATE, -1);
				entryDate = cal.getTime();
			}
			
			if(entryDate.after(lastFlush) && entryDate.before(now))
			{
				// flush is pending
				return true;
			}
		}
		
		// no pending flushes
		return false;
	}
	
	public void run()
	{
		boolean flushed = false;
		// Starts at thread start, so schedule times already passed today do not trigger a flush.
		// The constructor's load covers startup.
		Date lastFlush = new Date();
		
		while(true)
		{
			// garbage collect if we have flushed, then wait for the flushManagerCheckDelay timeout
			try
			{
				if(flushed)
				{
					// reset state and garbage collect to clean up disconnected members
					flushed = false;
					System.gc();
				}
				// An interrupt only ends the sleep early, and the schedule is then checked early.
				Thread.sleep(flushManagerCheckDelay);
			}
			catch(InterruptedException ie)
			{
			}
			
			// get current date
			Date now = new Date();
			
			MCServer.getLogger().debug("MCSFlushManager.run " + this.toString(), 
										"Checking Flush Schedule");
			
			// check for any scheduledFlushes pending
			if(isAScheduledFlushPending(lastFlush, now))
			{
				try
				{
					// this call will flush the cache synchronously in our thread
					// it will also wait for the active thread count in the pool
					// to drop to 0 or 1 if a flush msg has initiated the call.
					// While a flush message is flushing, it returns false at once: the flag is
					// that flush's to clear, and this entry stays due.
					if(!doFlush(false))
						continue;
					
					// reset the lastFlush date if we successfully flush
					lastFlush = now;
					
					// reset the flushed flag to garbage collect when we wake up
					flushed = true;
					
					// doFlush leaves the flag set on completion. While it is set, the executor
					// dispatches no request.
					MCServer.getCache().setFlushPending(false);
				}
				catch(Exception e)
				{
					// lastFlush is not advanced here. The same entry stays due, and the flush is
					// retried on the next check.
					MCServer.getCache().setFlushPending(false);
					MCServer.getLogger().error("MCSFlushManager.run " + this.toString(),
											"Error: Flush Failed" + e.getMessage());
				}
			}
		}
	}
	
	/*
	 * the flush msg will set the isFlushPending flag
	 * so that new requests will pause while the
	 * flushed is completed
	 * the flush function will sleep until the current
	 * executing requests are complete by checking the
	 * active count on the threadPool instance
	 */
	public boolean doFlush(boolean isFlushMsg) throws Exception
	{		
		// If the flag is already set, this call only logs and returns false. Otherwise it returns
		// true once flushed. This method never clears the flag; callers must, after true or an
		// exception.
		// Counted before the flag is set. Requests already handed to the executor keep running
		// and are waited for below.
		long active = server.getExecuter().getActiveCount();
		boolean flushing;
		// The flag is tested and set under one lock, so two callers cannot both flush.
		synchronized(this)
		{
			flushing = !MCServer.getCache().isFlushPending();
			if(flushing)
			{
				// block new requests
				MCServer.getCache().setFlushPending(true);
			}
		}
		if(flushing)
		{
			
			MCServer.getLogger().warn("MCSFlushManager.doFlush" + Thread.currentThread().toString(), 
										"Processing Flush Request.  active: " + active);
			
			// loop until there are no active threads other than this one
			// which should have been processing this message
			while(	(!isFlushMsg && active > 0) ||
					(isFlushMsg && active > 1))
			{
				try
				{Thread.sleep(flushPendingCheckDelay);}
				catch(InterruptedException ie){}		
				
				active = server.getExecuter().getActiveCount();
			}
			
			// The file is read before cache.flush(). A missing, empty or unparsable file throws
			// here and leaves the current cache contents in place.
			TreeSet queries = readQueryCache();
						
			// make sure we got some data from the cache file
			if(null == queries)
			{
				throw new Exception("No Cached Queries found");
			}
			
			// A file with no Config sections parses to an empty set. That is treated as an error
			// rather than flushing to an empty cache.
			if(queries.size() == 0)
			{
				MCServer.getLogger().error("MCSFlushManager.doFlush" + Thread.currentThread().toString(), 
													"Query Cache File is empty");
				throw new Exception("Query Cache File is missing or empty");
			}
						
			MCServer.getLogger().debug("MCSFlushManager.doFlush" + Thread.currentThread().toString(), 
										"Flushing Member Cache");
			CacheStore cache = MCServer.getCache();
			
			cache.flush();
			
			MCServer.getLogger().debug("MCSFlushManager.doFlush" + Thread.currentThread().toString(), 
										"Re-Loading Member Cache");
			
			// reload the cache with each dimension from the query cache
			for(Iterator qIter= queries.iterator(); qIter.hasNext();)
			{
				DimensionQuery qry = (DimensionQuery) qIter.next();
				
				try 
				{
					MCServer.getLogger().debug("MCSFlushManager.doFlush" + Thread.currentThread().toString(), 
												"Loading Dimension (" + 
												qry.getDimensionInfo().getDimension() + ")");
					
					cache.loadDimension(qry.getLogonInfo(), qry.getDimensionInfo());
				}	
				catch (Exception e)
				{
					MCServer.getLogger().error("MCSFlushManager.doFlush" + Thread.currentThread().toString(),
												"Error Loading Cache: " + e.getMessage());
					// The first dimension that fails stops the reload. The dimensions after it
					// stay unloaded until the next successful flush.
					throw new Exception("Error Loading Cache: " + e.getMessage());
				}
			}
			MCServer.getLogger().warn("MCSFlushManager.doFlush" + Thread.currentThread().toString(),
										"Flush complete");
			
		}// if isFlushPending
		else
		{
		  MCServer.getLogger().warn("MCSFlushManager.doFlush" + Thread.currentThread().toString(),
		                  			"Flush skipped - Flush already in progress");
        
		}// if not isFlushPending	
		return flushing;
	}// doFlush()
	
	/**
	 * Builds one DimensionQuery per Config element found directly under an MCSMessage element. The
	 * TreeSet drops entries that DimensionQuery's ordering reports equal to one already added.
	 */
	private TreeSet readQueryCache() throws Exception
	{
		// object to hold dimension queries:
		// logonInfo + DimensionInfo set to use for
		// cache flush and re-load
		TreeSet ret = new TreeSet();

		// I/O file and stream objects
		FileInputStream fStream = null;
		
		try
		{
			// open the query chache file
			File cacheFile = new File(MCServer.getConfigurations().getQueryCacheFile());
					
			// Only a zero-length file is rejected here. With encryption on, a non-empty file can
			// still yield no Config sections and so an empty set.
			if(	!cacheFile.exists() ||
				0 == cacheFile.length())
			{
				MCServer.getLogger().error("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), "Missing or empty Query Cache file");
				throw new Exception("Missing or empty Query Cache file");			
			}
			
			MCServer.getLogger().info("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
										"Reading Query Cache File: " + cacheFile.getAbsolutePath());
			
			// create parser factory & parser
			MCServer.getLogger().debug("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
										"Creating XML Parser for Query Cache File" );
            DocumentBuilderFactory factory =
                    DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            factory.setCoalescing(true);
            DocumentBuilder builder = factory.newDocumentBuilder();

            MCServer.getLogger().debug("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), "Reading Query Cache File");

            boolean encrypt = MCServer.getConfigurations().getEncryptQueryCache();
            InputStream inStream = null;

            fStream = new FileInputStream(cacheFile);
            
            // fStream is closed in finally whether or not the cipher stream wraps it.
            if(encrypt)
                {
                    inStream = server.getCamFactory().createDecryptingInputStream(fStream);
                }
            else
                {
                    inStream = fStream;
                }

            // The stream is read fully into memory and wrapped in one <QueryCache> root. This lets
            // the file hold several top-level MCSMessage elements.
            StringReader sReader = new StringReader(this.getQueryCacheContents(inStream));
            Document cacheDOM = builder.parse(new InputSource(sReader));
			MCServer.getLogger().debug("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
			        					"Processinging Query Cache File");
			
			NodeList sections = cacheDOM.getElementsByTagName("MCSMessage");
			for(int i=0; i<sections.getLength(); i++)
			{
				NodeList configs = sections.item(i).getChildNodes();
				for(int l=0; l < configs.getLength(); l++)
				{
					Node config = configs.item(l);
					// Only child elements named Config are used. Whitespace text nodes and other
					// children are skipped.
					if(0 == config.getNodeName().compareTo("Config"))
					{
						NodeList values = config.getChildNodes();
						// Fields absent from a Config stay "". serverType stays "UNKNOWN" when
						// neither AppServer nor MsgServer appears. If both appear, the later one
						// sets serverType and hostName.
						String serverType = "UNKNOWN";
						String hostName = "";
						String sysNbr = "";
						String clientNbr = "";
						String codePage = "";
						String sysID = "";
						String grp = "";
						
						String userName = "";
						String password = "";
						
						String language = "";
						String cube = "";
						String dimension = "";
						String hierarchy = "";
						
						for(int j=0; j<values.getLength(); j++)
						{
							Node value = values.item(j);
							if(0 == value.getNodeName().compareTo("AppServer"))
							{
								// get hostname + other app server config vars
								NodeList items = value.getChildNodes();
								for(int k=0; k<items.getLength(); k++)
								{
									Node item = items.item(k);
									if(0 == item.getNodeName().compareTo("SystemNr"))
										sysNbr = getItemValue(item);
									else if(0 == item.getNodeName().compareTo("ClientNr"))
										clientNbr = getItemValue(item);
									else if(0 == item.getNodeName().compareTo("CodePage"))
										codePage = getItemValue(item);
								}
								serverType = "APPLICATION_SERVER";
								// The host name is the value attribute of the AppServer element
								// itself. The nested elements supply the other fields.
								hostName = getItemValue(value);
							}
							else if(0 == value.getNodeName().compareTo("MsgServer"))
							{
								// get hostname + other msg server config vars
								NodeList items = value.getChildNodes();
								for(int k=0; k<items.getLength(); k++)
								{
									Node item = items.item(k);
									if(0 == item.getNodeName().compareTo("Group"))
										grp = getItemValue(item);
									else if(0 == item.getNodeName().compareTo("SystemID"))
										sysID = getItemValue(item);
									else if(0 == item.getNodeName().compareTo("ClientNr"))
										clientNbr = getItemValue(item);
									else if(0 == item.getNodeName().compareTo("CodePage"))
										codePage = getItemValue(item);
								}
								serverType = "MESSAGE_SERVER";
								hostName = getItemValue(value);
							}
							else if(0 == value.getNodeName().compareTo("Username"))
								userName = getItemValue(value);
							else if(0 == value.getNodeName().compareTo("Password"))
								password = getItemValue(value);
							else if(0 == value.getNodeName().compareTo("Language"))
								language = getItemValue(value);
							else if(0 == value.getNodeName().compareTo("Cube"))
								cube = getItemValue(value);
							else if(0 == value.getNodeName().compareTo("Dimension"))
								dimension = getItemValue(value);
							else if(0 == value.getNodeName().compareTo("Hierarchy"))
								hierarchy = getItemValue(value);
							
						}// for nodes in Config Section
						
						// With no Dimension, the hierarchy name is used as the dimension. Both are
						// still passed to DimensionQuery.
						if(0 == dimension.compareTo(""))
						    dimension = hierarchy;
						
						MCServer.getLogger().debug("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
													"Creating DimensionQuery for (" +
										            dimension + ")");
						DimensionQuery qry = new DimensionQuery(serverType, hostName,
											grp, sysID, sysNbr, clientNbr, codePage, 
											language, cube, dimension, hierarchy,
											userName, password);
						
						if(!ret.add(qry))
						{
							MCServer.getLogger().info("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
														"Duplicate DimensionQuery skipped for (" +
														dimension + ")");
						}
						
					}// if a Config section
				}// for nodes in MCSMessage section
			}//for MCSMessages in document				
		}//try
		catch(SAXParseException spe)
		{
			// This handler precedes the SAXException handler because SAXParseException is a
			// subclass. The detail is logged and left out of the rethrown exception.
			MCServer.getLogger().error("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
										"Error Parsing Query Cache file: " + spe.getMessage());
			throw new Exception("Error Parsing Query Cache file");
		}
		catch (SAXException se)
		{
			MCServer.getLogger().error("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
										"XML Error Reading Query Cache file: " + se.getMessage());
			throw new Exception("XML Error Reading Query Cache file");
		}
		catch(ParserConfigurationException pce)
		{
			MCServer.getLogger().error("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
										"Parser Config Error Reading Query Cache file: " + pce.getMessage());
			throw new Exception("Parser Config Error Reading Query Cache file");
		}
		catch(IOException ioe)
		{
			MCServer.getLogger().error("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
										"I/O Error Reading Query Cache file: " + ioe.getMessage());
			throw new Exception("I/O Error Reading Query Cache file");
		}
		finally
		{
			// be sure to close the filestream
			try
			{
				if(null != fStream)
					fStream.close();
			}
			catch(IOException ioe)
			{
				MCServer.getLogger().error("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
											"I/O Error Closing Query Cache filestream: " + ioe.getMessage());
			}
		}
		
		MCServer.getLogger().info("MCSFlushManager.readQueryCache" + Thread.currentThread().toString(), 
									"Done Reading Query Cache File");
		return ret;
	}

    /**
     * readString consumes to end of stream. So the loop appends all data once and stops at the
     * next empty read. An empty stream gives "<QueryCache></QueryCache>". readString gives one
     * char per byte, and the bytes are UTF-8 as MCSConfigHandler's XMLWriter writes them, so they
     * are decoded here.
     */
    private String getQueryCacheContents(InputStream stream) throws IOException
    {
        String contents = "<QueryCache>";
        QueryCacheInputStream qcStream = new QueryCacheInputStream(stream);
        String query = qcStream.readString();
        while(0 != query.compareTo(""))
            {
                contents += new String(query.getBytes("ISO-8859-1"), "UTF-8");
                query = qcStream.readString();
            }
        contents += "</QueryCache>";
        return contents;
    }

    
	/**
	 * Values come from the "value" attribute, never from element text. A node with no attributes
	 * logs an error and yields "".
	 */
	private String getItemValue(Node item)
	{
		NamedNodeMap attrs = item.getAttributes();
		if(attrs.getLength() == 0)
		{
			MCServer.getLogger().error("MCSFlushManager.getItemValue" + Thread.currentThread().toString(), "Query Cache DOM Node ("
										+ item.getNodeName() + ") missing attributes");
			return "";
		}
		else
		{
			return attrs.getNamedItem("value").getNodeValue();
		}
	}
	
}
