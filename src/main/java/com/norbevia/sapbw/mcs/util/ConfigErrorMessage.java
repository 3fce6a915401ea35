/*
 * Pairs a fixed error code with a message template and renders them as "code: message", optionally
 * filling in the @parameter token. The public constants are the errors raised while loading
 * configuration.
 */
package com.norbevia.sapbw.mcs.util;

class ConfigErrorMessage {

		public static final ConfigErrorMessage MCS_CONFIGERROR_FILE_PARSE_ERROR = new ConfigErrorMessage("MCS-CFG-00001", "Error Parsing configFile @parameter");
		public static final ConfigErrorMessage MCS_CONFIGERROR_PARSER_ERROR = new ConfigErrorMessage("MCS-CFG-00002", "Error Creating Config Parser");
		public static final ConfigErrorMessage MCS_CONFIGERROR_CONFIG_FILE_ERROR = new ConfigErrorMessage("MCS-CFG-00003", "Error In Config File");
		public static final ConfigErrorMessage MCS_CONFIGERROR_PARAM_VALUE_ERROR = new ConfigErrorMessage("MCS-CFG-00004", "Error: Non-integer parameter value for @parameter");

		private static final String PARAM = "@parameter";

		private String errorCode;
		private String errorMessage;

		public ConfigErrorMessage(String errorCode, String errorMessage) {
			super();
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		public String toString(String param) {
			String message = errorMessage;
			message = message.replace(PARAM, param);
			return errorCode + ": " + message;
		}

		public String toString() {
			return errorCode + ": " + errorMessage;
		}
}
