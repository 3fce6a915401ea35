/*
 * Holds the fixed codes used when talking to SAP BW multidimensional BAPIs: message return types,
 * server kinds, tree-operation bit flags, BAPI table names, BAPI function names and handler
 * execution states. Each nested class exposes its codes as public static final constants, and
 * callers read those constants directly, such as SAPProvider comparing a handler status against
 * ExecuteStatus.SUCCESSFULLY_EXECUTED. Each nested class also has a private constructor and a
 * toString that returns the wrapped value, but no code here creates an instance.
 */
package com.norbevia.sapbw.mcs.sap;

/**
 * The outer class only serves as a namespace, so its nested classes are reached as
 * SAPMDParameters.X.
 */
public class SAPMDParameters {
	public SAPMDParameters(){
	}
	
	/**
	 * One-letter message type codes as they appear in a BAPI return structure, such as "E" for
	 * error or "A" for abort.
	 */
	public class SAPReturnType {
		public static final String SUCCESS = "S";
		public static final String ERROR = "E";
		public static final String WARNING = "W";
		public static final String INFO = "I";
		public static final String NULL = "";
		public static final String ABORT = "A";
		

		/**
		 * Holds the wrapped code that toString returns unchanged.
		 */
		private String string;

		private SAPReturnType(String string) {
			this.string = string;
		}
		public String toString() {
			return this.string;
		}
	}
	
	/**
	 * Distinguishes a direct application-server logon from a logon through a message server;
	 * UNKNOWN covers anything else.
	 */
	public class SAPServerType {
		public static final String APPLICATION_SERVER = "APPLICATION_SERVER";
		public static final String MESSAGE_SERVER = "MESSAGE_SERVER";
		public static final String UNKNOWN = "UNKNOWN";

		private String stringValue;

		private SAPServerType(String stringValue) {
			this.stringValue = stringValue;
		}
		public String toString() {
			return stringValue;
		}
	}
	
	/**
	 * Bit flags that can be OR-ed together to choose which members relative to a start member a
	 * tree query returns.
	 */
	public class SAPMDTREEOP {
		public static final long MDTREEOP_CHILDREN         = 0x00000001;
		public static final long MDTREEOP_SIBLINGS         = 0x00000002;
		public static final long MDTREEOP_PARENT           = 0x00000004;
		public static final long MDTREEOP_SELF             = 0x00000008;
		public static final long MDTREEOP_DESCENDANTS      = 0x00000010;
		public static final long MDTREEOP_ANCESTORS        = 0x00000020;
		/**
		 * A value of zero sets no bit, so it asks for no relative, and toString renders it as an
		 * empty string.
		 */
		public static final long MDTREEOP_SELF_FOR_EMPTY   = 0x00000000;
		/**
		 * Combines SELF (8) and ANCESTORS (32) into 40, which selects the member together with all
		 * members above it.
		 */
		public static final long MDTREEOP_ANCESTORS_SELF   = MDTREEOP_SELF | MDTREEOP_ANCESTORS;
		
		protected long treeOp;
		private SAPMDTREEOP(long treeop){
			this.treeOp = treeop;
		}
		public String toString() {
			// Zero means no flag is set and yields an empty string; any other mask is rendered in
			// decimal, so ANCESTORS_SELF becomes "40" rather than "0x28".
			if ( 0 == treeOp ){
				return "";
			}
			else{
				return String.valueOf(treeOp);
			}
		}	
	}

	/**
	 * Names of the table parameters that the BAPIs read or fill, used to look those tables up by
	 * name on a function call.
	 */
	public class SAPBapiTables {
		public static final String BAPI_MDPROVIDER_SELECTED_PROPERTIES = "SELECTED_PROPERTIES";
		public static final String BAPI_MDPROVIDER_RESTRICTIONS = "RESTRICTIONS";
		public static final String BAPI_MDPROVIDER_COMMAND_TEXT = "COMMAND_TEXT";
		public static final String BAPI_MDPROVIDER_MEMBERS = "MEMBERS";
		public static final String BAPI_MDPROVIDER_OPTIONAL_PROPERTIES = "OPTIONAL_PROPERTIES";
		public static final String BAPI_MDPROVIDER_AXIS_INFO = "AXIS_INFO";
		public static final String BAPI_MDPROVIDER_AXIS_DIMENSIONS = "AXIS_DIMENSIONS";
		public static final String BAPI_MDPROVIDER_AXIS_LEVELS = "AXIS_LEVELS";
		public static final String BAPI_MDPROVIDER_DIM_PRPTYS = "DIM_PRPTYS";
		public static final String BAPI_MDPROVIDER_FLTCOL_INFO = "FLTCOLINFO";
		public static final String BAPI_MDPROVIDER_MNDTRY_PRPTYS = "MNDTRY_PRPTYS";
		public static final String BAPI_MDPROVIDER_OPTION_PRPTYS_KEYS = "OPTION_PRPTYS_KEYS";
		public static final String BAPI_MDPROVIDER_OPTION_PRPTYS_VALS = "OPTION_PRPTYS_VALS";
		public static final String BAPI_MDPROVIDER_CELL_DATA = "CELL_DATA";
		public static final String BAPI_MDPROVIDER_CELL_PROPS = "CELL_PROPS";
		public static final String BAPI_MDPROVIDER_CELL_PROP_NAMES = "CELL_PROP_NAMES";

		
		private String stringValue;

		private SAPBapiTables(String stringValue) {
			this.stringValue = stringValue;
		}
		public String toString() {
			return this.stringValue;
		}
		
	}
	
	/**
	 * Names of the remote-enabled BW functions the handlers call; each handler passes one of these
	 * to its superclass constructor to pick the function it runs.
	 */
	public class SAPBapiMDDataProviderBW {
		public static final String BAPI_MDPROVIDER_GET_CATALOGS = "BAPI_MDPROVIDER_GET_CATALOGS";
		public static final String BAPI_MDPROVIDER_GET_CUBES = "BAPI_MDPROVIDER_GET_CUBES";
		public static final String BAPI_MDPROVIDER_GET_DIMENSIONS = "BAPI_MDPROVIDER_GET_DIMENSIONS";
		public static final String BAPI_MDPROVIDER_GET_HIERARCHYS = "BAPI_MDPROVIDER_GET_HIERARCHYS";
		public static final String BAPI_MDPROVIDER_GET_LEVELS = "BAPI_MDPROVIDER_GET_LEVELS";
		public static final String BAPI_MDPROVIDER_GET_MEASURES = "BAPI_MDPROVIDER_GET_MEASURES";
		public static final String BAPI_MDPROVIDER_GET_MEMBERS = "BAPI_MDPROVIDER_GET_MEMBERS";
		public static final String BAPI_MDPROVIDER_GET_PROPERTIES = "BAPI_MDPROVIDER_GET_PROPERTIES";
		public static final String BAPI_MDPROVIDER_GET_VARIABLES = "BAPI_MDPROVIDER_GET_VARIABLES";
		public static final String BAPI_MDPROVIDER_RESOLVE_NAMES = "BAPI_MDPROVIDER_RESOLVE_NAMES";
		/**
		 * The MDDATASET functions work on a data set object created by CREATE_OBJECT, whose ID is
		 * passed to the later calls such as SELECT_DATA and is released with DELETE_OBJECT.
		 */
		public static final String BAPI_MDPROVIDER_MDDATASET_CREATE_OBJECT = "BAPI_MDDATASET_CREATE_OBJECT";
		public static final String BAPI_MDPROVIDER_MDDATASET_CHECK_SYNTAX = "BAPI_MDDATASET_CHECK_SYNTAX";
		public static final String BAPI_MDPROVIDER_MDDATASET_SELECT_DATA = "BAPI_MDDATASET_SELECT_DATA";
		public static final String BAPI_MDPROVIDER_MDDATASET_GET_AXIS_INFO = "BAPI_MDDATASET_GET_AXIS_INFO";
		public static final String BAPI_MDPROVIDER_MDDATASET_GET_AXIS_DATA = "BAPI_MDDATASET_GET_AXIS_DATA";
		public static final String BAPI_MDPROVIDER_MDDATASET_GET_CELL_INFO = "BAPI_MDDATASET_GET_CELL_INFO";
		public static final String BAPI_MDPROVIDER_MDDATASET_GET_CELL_DATA = "BAPI_MDDATASET_GET_CELL_DATA";
		public static final String BAPI_MDPROVIDER_MDDATASET_DELETE_OBJECT = "BAPI_MDDATASET_DELETE_OBJECT";
		public static final String BAPI_MDPROVIDER_MDDATASET_FIND_CELL = "BAPI_MDDATASET_FIND_CELL";
		public static final String BAPI_MDPROVIDER_MDDATASET_FIND_TUPLE = "BAPI_MDDATASET_FIND_TUPLE";
		public static final String BAPI_MDPROVIDER_REFRESH = "BAPI_MDPROVIDER_REFRESH";

		
		private String stringValue;

		private SAPBapiMDDataProviderBW(String stringValue) {
			this.stringValue = stringValue;
		}
	
		public String toString() {
			return this.stringValue;
		}
	}

	/**
	 * Lifecycle of a handler call: a handler sets EXECUTING when it starts and
	 * SUCCESSFULLY_EXECUTED when it finishes. Callers test the status with == or !=, which matches
	 * only because these compile-time constant strings are interned and the handlers assign the
	 * same constants.
	 */
	public class ExecuteStatus {
		public static final String NOT_EXECUTED = "NOT_EXECUTED";
		public static final String EXECUTING = "EXECUTING";
		public static final String SUCCESSFULLY_EXECUTED = "SUCCESSFULLY_EXECUTED";
		public static final String FAILED_EXECUTION = "FAILED_EXECUTION";

		private String string;

		private ExecuteStatus(String string) {
			this.string = string;
		}
	
		public String toString() {
			return this.string;
		}
	}
	
}
