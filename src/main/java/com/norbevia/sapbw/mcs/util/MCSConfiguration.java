/*
 * Holds the server's tunable settings, each preset to a default, and overwrites them from an XML
 * file when initialize is called. initialize parses the file into a DOM, finds each provider
 * element whose first attribute equals SAPBWODP2, and hands that element's children to
 * parseParameters. parseParameters matches each parameter element's name attribute against the
 * PARAM_ constants and stores the converted value attribute. After a successful parse the values
 * are logged. The getters only return the current fields, so they give defaults until initialize
 * has run.
 */
package com.norbevia.sapbw.mcs.util;

import com.norbevia.sapbw.mcs.MCServer;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class MCSConfiguration {

		/**
		 * Tag name of the XML sections searched for settings; only those whose first attribute
		 * equals SBWODP_PROVIDER_NAME are read.
		 */
		public static final String PROVIDER_SECTION_NAME = "provider";

		 public static final String MCS_PROVIDER_NAME = "MCServer";
		 public static final String SBWODP_PROVIDER_NAME = "SAPBWODP2";
		 public static final String PARAMETER_ELEMENT_NAME = "parameter";
		 public static final String PARAMETER_ATTR_NAME = "name";
		 public static final String PARAMETER_ATTR_VALUE = "value";
		 /**
		  * Values of the name attribute that parseParameters recognises; any other name is skipped
		  * without error.
		  */
		 public static final String PARAM_USE_MDX_FOR = "UseMDXToRetrieveMembersFor";
		 public static final String PARAM_FLATTEN_ALL_CUBES = "GlobalCacheFlattenAllInfoQueryToCube";
		 public static final String PARAM_SERVICE_PORT = "MCSServerPort";
		 public static final String PARAM_ENCRYPT = "MCSEncryptTraffic";
		 public static final String PARAM_SAP_GET_MEMBER_THRESHOLD = "MCSParallelGetMemberThreshold";
		 public static final String PARAM_SAP_GET_MEMBER_MAX_THREAD = "MCSMaxParallelGetMember";
		 public static final String PARAM_SAP_GET_MEMBER_BATCH_SIZE = "MCSParallelGetMemberBatchSize";
		 public static final String PARAM_MAX_CACHE_SIZE = "MCSMaxCacheSize";
		 public static final String PARAM_FLUSH_SCHEDULE = "MCSFlushSchedule";
		 public static final String PARAM_QUERY_CACHE_FILE = "MCSQueryCacheFile";
		 public static final String PARAM_QUERY_CACHE_TIMEOUT = "MCSQueryCacheTimeout";
		 public static final String PARAM_ENCRYPT_QUERY_CACHE = "MCSEncryptQueryCache";

		  private String configFileName;

		  /**
		   * Defaults apply when the file is missing or empty, or lacks the matching parameter;
		   * otherwise the last matching parameter read replaces them.
		   */
		  private int ServicePort = 1088;
		  private boolean Encrypt = true;
		  private boolean FlattenAllCubes = false;
		  private String UseMDXFor = "";
		  private int SAPParallelGetMemberThreshhold = 10000;
		  private int SAPMaxParallelGetMember = 5;
		  private int SAPParallelGetMemberBatchSize = 5000;
		  private int maxCacheSize = 100000;
		  /**
		   * Stored exactly as written in the file; no format check is made here.
		   */
		  private String flushSchedule = "0000"; //default
		  private String queryCacheFile = "../temp/MCServer.qrs";
		  private int QueryCacheTimeout = 20;
		  private boolean EncryptQueryCache = true;

		  public MCSConfiguration(String configFileName){
		    this.configFileName = configFileName;
		  }

		  /**
		   * Walks the direct children of one provider section in document order, so if a name
		   * appears twice the later value wins. Integer settings go through Integer.valueOf, which
		   * accepts an optional sign but no spaces or decimals. A NumberFormatException becomes an
		   * Exception carrying the MCS-CFG-00004 text with the parameter name filled in.
		   */
		  private void parseParameters(NodeList elements) throws Exception{

		    for( int i = 0;  i < elements.getLength(); i++){

		      // Skip comments and text sections
		      if( Node.ELEMENT_NODE != elements.item(i).getNodeType()) continue;

		      // Only is set for parameters
		      if( 0 != elements.item(i).getNodeName().compareTo(PARAMETER_ELEMENT_NAME)) continue;

		      // Both attributes are looked up by name; the element's own text content is not read.
		      Node name = elements.item(i).getAttributes().getNamedItem(PARAMETER_ATTR_NAME);
		      Node value = elements.item(i).getAttributes().getNamedItem(PARAMETER_ATTR_VALUE);

		      if( 0 == name.getNodeValue().compareTo(PARAM_SERVICE_PORT)){
		          try {
		            ServicePort = Integer.valueOf(value.getNodeValue()).intValue();
		          } catch (NumberFormatException nfe) {
		            throw new Exception(ConfigErrorMessage.MCS_CONFIGERROR_PARAM_VALUE_ERROR.toString(PARAM_SERVICE_PORT));
		          }
		      } else if( 0 == name.getNodeValue().compareTo(PARAM_ENCRYPT)){
		            // Boolean settings become true only for a case-insensitive "true"; any other
		            // text, such as "yes" or "1", gives false.
		            Encrypt = ( 0 == value.getNodeValue().compareToIgnoreCase("true"));
		      } else if( 0 == name.getNodeValue().compareTo(PARAM_USE_MDX_FOR)){
		        // String settings are taken verbatim, including an empty value attribute.
		        UseMDXFor = value.getNodeValue();
		      } else if( 0 == name.getNodeValue().compareTo(PARAM_FLATTEN_ALL_CUBES)){
		            FlattenAllCubes = ( 0 == value.getNodeValue().compareToIgnoreCase("true"));
		      } else if( 0 == name.getNodeValue().compareTo(PARAM_SAP_GET_MEMBER_MAX_THREAD)){
		          try {
		            SAPMaxParallelGetMember = Integer.valueOf(value.getNodeValue()).intValue();
					// Values below 3 are raised to 3, e.g. a configured 1 becomes 3; larger values
					// are kept as given.
					if (SAPMaxParallelGetMember < 3) {
						SAPMaxParallelGetMember = 3;
					}
		          } catch (NumberFormatException nfe) {
		            throw new Exception(ConfigErrorMessage.MCS_CONFIGERROR_PARAM_VALUE_ERROR.toString(PARAM_SAP_GET_MEMBER_MAX_THREAD));
		          }
		      } else if( 0 == name.getNodeValue().compareTo(PARAM_SAP_GET_MEMBER_BATCH_SIZE)){
		          try {
		            // This and the other integer settings have no range check, so zero or negative
		            // values are stored as given.
		            SAPParallelGetMemberBatchSize = Integer.valueOf(value.getNodeValue()).intValue();
		          } catch (NumberFormatException nfe) {
		            throw new Exception(ConfigErrorMessage.MCS_CONFIGERROR_PARAM_VALUE_ERROR.toString(PARAM_SAP_GET_MEMBER_BATCH_SIZE));
		          }
		      } else if( 0 == name.getNodeValue().compareTo(PARAM_SAP_GET_MEMBER_THRESHOLD)){
		          try {
		            SAPParallelGetMemberThreshhold = Integer.valueOf(value.getNodeValue()).intValue();
		          } catch (NumberFormatException nfe) {
		            throw new Exception(ConfigErrorMessage.MCS_CONFIGERROR_PARAM_VALUE_ERROR.toString(PARAM_SAP_GET_MEMBER_THRESHOLD));
		          }
			  } else if( 0 == name.getNodeValue().compareTo(PARAM_MAX_CACHE_SIZE)){
				  try {
					  maxCacheSize = Integer.valueOf(value.getNodeValue()).intValue();
				  } catch (NumberFormatException nfe) {
					  throw new Exception(ConfigErrorMessage.MCS_CONFIGERROR_PARAM_VALUE_ERROR.toString(PARAM_MAX_CACHE_SIZE));
				  }
			  } else if( 0 == name.getNodeValue().compareTo(PARAM_FLUSH_SCHEDULE)){
			  	flushSchedule = value.getNodeValue();
			  } else if( 0 == name.getNodeValue().compareTo(PARAM_QUERY_CACHE_FILE)){
			  	queryCacheFile = value.getNodeValue();
			  } else if( 0 == name.getNodeValue().compareTo(PARAM_QUERY_CACHE_TIMEOUT)) {
				  try {
					  QueryCacheTimeout = Integer.valueOf(value.getNodeValue()).intValue();
				  } catch (NumberFormatException nfe) {
					  throw new Exception(ConfigErrorMessage.MCS_CONFIGERROR_PARAM_VALUE_ERROR.toString(PARAM_QUERY_CACHE_TIMEOUT));
				  }
			  } else if( 0 == name.getNodeValue().compareTo(PARAM_ENCRYPT_QUERY_CACHE)){
				  EncryptQueryCache = ( 0 == value.getNodeValue().compareToIgnoreCase("true"));
			  }
		    }
		  }

		  /**
		   * Must run before the getters reflect the file. A missing or zero-length file is not an
		   * error: defaults stay in place and the method returns without logging the settings.
		   * Each failure is logged, then rethrown as a plain Exception whose message is the
		   * matching MCS-CFG text; the parser's own detail goes only to the log.
		   */
		  public void initialize() throws Exception {
		      try{
		        File configFile = new File(configFileName);

		        if (!configFile.exists() || 0 == configFile.length()){
		          MCServer.getLogger().info("MCSConfiguration.initialize", "Missing or empty configuration file - using default values");
		          return;
		        }
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		        // Comments are dropped and CDATA is merged into the adjacent text, so child lists
		        // hold only element and text nodes.
		        factory.setIgnoringComments(true);
		        factory.setCoalescing(true);
		        // Do not resolve external entities or DTDs
		        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        // If the underlying parser does not support one of these features, setFeature
		        // throws ParserConfigurationException, which surfaces as MCS-CFG-00002.
		        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		        DocumentBuilder builder = factory.newDocumentBuilder();
		        // Malformed XML raises SAXParseException, reported as MCS-CFG-00001; read failures
		        // raise IOException, reported as MCS-CFG-00003.
		        Document configDOM = builder.parse(configFile);

		        // getElementsByTagName searches the whole document, so provider elements at any
		        // depth are found, in document order.
		        NodeList sections = configDOM.getElementsByTagName(PROVIDER_SECTION_NAME);

		        for( int i = 0;  i < sections.getLength(); i++){
		          Node section = sections.item(i);
		          NamedNodeMap attrs =  section.getAttributes();
		          // Only the first attribute in the map is compared, whatever its name, and
		          // sections with no attributes are skipped. When several sections match, each is
		          // parsed, and later ones override earlier values.
		          if ((attrs.getLength() != 0) && (0 == attrs.item(0).getNodeValue().compareTo(SBWODP_PROVIDER_NAME))) {
		            parseParameters(section.getChildNodes());
		          }
		        }
		        // Reached only when every matching section parsed without an exception.
		        logConfigSettings();
		      } catch(SAXParseException spe){
		        MCServer.getLogger().error("MCSConfiguration.initialize",ConfigErrorMessage.MCS_CONFIGERROR_FILE_PARSE_ERROR.toString() + ": " + spe.getMessage());
		        // Uses the no-argument form, so the @parameter token remains in the thrown text.
		        throw new Exception(ConfigErrorMessage.MCS_CONFIGERROR_FILE_PARSE_ERROR.toString());
		      } catch (ParserConfigurationException pce){
		        MCServer.getLogger().error("MCSConfiguration.initialize",ConfigErrorMessage.MCS_CONFIGERROR_PARSER_ERROR.toString() + ": " + pce.getMessage());
		        throw new Exception(ConfigErrorMessage.MCS_CONFIGERROR_PARSER_ERROR.toString());
		      } catch (IOException ioe){
		        MCServer.getLogger().error("MCSConfiguration.initialize",ConfigErrorMessage.MCS_CONFIGERROR_CONFIG_FILE_ERROR.toString() + ": " + ioe.getMessage());
		        throw new Exception(ConfigErrorMessage.MCS_CONFIGERROR_CONFIG_FILE_ERROR.toString());
		  }
		  catch(Exception e){
		     // Handles what the handlers above do not, chiefly the MCS-CFG-00004 exceptions from
		     // parseParameters; it logs their message and rethrows the same object. Exceptions
		     // thrown inside the sibling handlers above do not pass through here.
		     MCServer.getLogger().error("MCSConfiguration.initialize", e.getMessage());
		     throw e;
		  }
		}


	  /**
	   * Writes one info line per setting. It returns early when no logger is available and writes
	   * nothing when info level is off. The threshold and batch-size labels are literal strings
	   * rather than the PARAM_ constants.
	   */
	  public void logConfigSettings() {
		MCSLogger logger = MCServer.getLogger();
	    if (logger == null) {
	      return;
	    }
	    if (logger.isInfoEnabled()) {
	      logger.info("MCSConfiguration", PARAM_SERVICE_PORT + ": " + String.valueOf(ServicePort));
	      logger.info("MCSConfiguration", PARAM_ENCRYPT + ": " + ((Encrypt == true) ? "true" : "false"));
	      logger.info("MCSConfiguration", "MCSParallelGetMemberThreshhold: " + String.valueOf(SAPParallelGetMemberThreshhold));
	      logger.info("MCSConfiguration", PARAM_SAP_GET_MEMBER_MAX_THREAD + ": " + String.valueOf(SAPMaxParallelGetMember));
	      logger.info("MCSConfiguration", "MCSGetMemeberMaxBatchSize: " + String.valueOf(SAPParallelGetMemberBatchSize));
	      logger.info("MCSConfiguration", PARAM_MAX_CACHE_SIZE + ": " + String.valueOf(maxCacheSize));
	      logger.info("MCSConfiguration", PARAM_FLUSH_SCHEDULE + ": (" + flushSchedule + ")");
	      logger.info("MCSConfiguration", PARAM_QUERY_CACHE_FILE + ": " + queryCacheFile);
	      logger.info("MCSConfiguration", PARAM_QUERY_CACHE_TIMEOUT + ": " + String.valueOf(QueryCacheTimeout));
	      logger.info("MCSConfiguration", PARAM_ENCRYPT_QUERY_CACHE + ": " + ((EncryptQueryCache == true) ? "true" : "false"));
	      logger.info("MCSConfiguration", PARAM_USE_MDX_FOR + ": (" + UseMDXFor + ")");
	      logger.info("MCSConfiguration", PARAM_FLATTEN_ALL_CUBES + ": " + ((FlattenAllCubes == true) ? "true" : "false"));
	    }
	  }

		  public int getSAPParallelGetMemberThreshhold() {
		     return SAPParallelGetMemberThreshhold;
		  }

		  /**
		   * Never below 3 once set from the file; otherwise the default of 5 applies.
		   */
		  public int getSAPMaxParallelGetMember() {
		     return SAPMaxParallelGetMember;
		  }

		  public int getSAPParallelGetMemberBatchSize() {
		    return SAPParallelGetMemberBatchSize;
		  }

	    public int getServicePort(){
	      return ServicePort;
	    }

	    /**
	     * True by default; after parsing, true only if the file gave "true" in any letter case.
	     */
	    public boolean getEncrypt(){
	      return Encrypt;
	    }

	    public boolean getFlattenAllCubes() {
	      return FlattenAllCubes;
	    }

	   public int getMaxCacheSize() {
			  return maxCacheSize;
	   }
	  
	   /**
	    * Returns the raw text from the file, or the default, without parsing it.
	    */
	   public String getFlushSchedule() {
		  return flushSchedule;
	   }

	   public String getUseMDXFor() {
	      return UseMDXFor;
	   }

	   public String getQueryCacheFile() {
	      return queryCacheFile;
	   }

	   public int getQueryCacheTimeout() {
	      return QueryCacheTimeout;
	   }

	   public boolean getEncryptQueryCache() {
	      return EncryptQueryCache;
	   }

}
