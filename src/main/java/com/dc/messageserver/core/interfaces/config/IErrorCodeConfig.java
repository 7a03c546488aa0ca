/*
 * Key names for error-code configuration: the errormessages and errorinfo nodes and their code and
 * msg attributes.
 */
package com.dc.messageserver.core.interfaces.config;

/**
 * 
 * ErrorCode Configuration data
 * 
 * 
 *
 */
public interface IErrorCodeConfig {

	static final String NODE_ERRORMESSAGES = "errormessages";
	static final String NODE_ERRORINFO = "errorinfo";
	static final String ATTR_CODE = "code";
	static final String ATTR_MSG = "msg";

}
