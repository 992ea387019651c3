/*
 * Base holder for the error code and description that the response parsers fill from the server's
 * XML; the code starts at -1 until one is parsed.
 */
package net.dallania.gadget.bhnlib.http.response;

import net.dallania.gadget.bhnlib.utils.LibUtils;

/**
 * For internal use only
 */
public class CommonResponse {
	// ========================================================================
	// Fields
	// ========================================================================
	/**
	 * Error number
	 */
	int errorcode = -1;
	/**
	 * Error description
	 */
	String errorDesc;
	
	// ========================================================================
	// Getters / Setters
	// ========================================================================
	public int getErrorcode() {
		return errorcode;
	}

	public void setErrorCode(int errorcode) {
		this.errorcode = errorcode;
	}

	public String getErrordesc() {
		// In testing mode the code is prefixed, so code 5 with "Busy" gives " [ 5 ] Busy"; a
		// missing description shows as null.
		if (LibUtils.isTesting()) {
			return " [ " + errorcode + " ] " + errorDesc;
		} else {
			return errorDesc;
		}
	}

	public void setErrorDesc(String errordesc) {
		this.errorDesc = errordesc;
	}
	
}
