/*
 * Catalogue of signing failures; each constant pairs a numeric error code with a user-facing
 * message and the JAX-RS HTTP status to answer with. SignException holds one constant and reads
 * its message and status through the getters. The numeric codes repeat across constants, and the
 * same number can carry different statuses, so only the constant itself identifies a case.
 */
package com.torvenor.offlinesign.errrors;

import javax.ws.rs.core.Response;

public enum SignErrorCodes {
	
	//system errors
	SYSTEM_ERROR(1001,"System Error has occured",Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * PRECONDITION_FAILED (412) marks a missing or failing device setup, as opposed to the 500 of
	 * SYSTEM_ERROR.
	 */
	DRIVER_NOT_FOUND(1002,"Driver not found",Response.Status.PRECONDITION_FAILED),
	DRIVER_INSTALL_FAILED(1003,"Driver install failed",Response.Status.PRECONDITION_FAILED),
	NO_DEVICE_CONNECTED(1004,"No supported device found.Please insert Smartcard.If problem still persists try after restarting TorvenorSmartClient",Response.Status.PRECONDITION_FAILED),
	/**
	 * Shares 1004 with NO_DEVICE_CONNECTED but answers 403 instead of 412, so the code number
	 * alone does not determine the status.
	 */
	OS_DEVICE_INCOMPATIBLE(1004,"The device connected and Operating system are not compatible",Response.Status.FORBIDDEN),

	//Init errors
	INIT_NOT_DONE(2001,"You are not authorised to take this action.Please re-login and try again",Response.Status.UNAUTHORIZED),
	/**
	 * Answers 500, unlike the 401 of PASSWORD_NOT_PROVIDED.
	 */
	PRIVATE_KEY_LOAD_FAILED(2002,"Private key not present or corrupted.Please insert/re-insert the token",Response.Status.INTERNAL_SERVER_ERROR),
	PASSWORD_NOT_PROVIDED(2003,"Password not provided",Response.Status.UNAUTHORIZED),
	KEY_LOAD_FAILURE(2004,"Please try entering a valid password or try loading a proper private key into the Smartcard",Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * Uses the same code, 2004, as KEY_LOAD_FAILURE; only the message and meaning differ.
	 */
	SIGN_FAILED(2004,"Signing failed",Response.Status.INTERNAL_SERVER_ERROR),
	CERTICATE_EXPIRED(2005,"Certificate date expired",Response.Status.UNAUTHORIZED),
	SESSION_INALID(2006,"Session Invalid.Please login again",Response.Status.UNAUTHORIZED),
	UNAUTHORIZED_ACCESS(2007,"You are not authorized to take this action!",Response.Status.FORBIDDEN),
	UNAUTHORIZED_OPERATION(2008,"You are not authorized to perform this operation!",Response.Status.FORBIDDEN),
	DOMAIN_REGISTRATION_FAILED(2009,"Error while registering the domain. Please check your key.",Response.Status.BAD_REQUEST),
	CERTIFICATE_DETAILS_MISMATCH(2010,"Signer Certificate data mismatches with currently connected device / Trying to sign with no device connected after login",Response.Status.UNAUTHORIZED),
	CERTIFICATE_DETAILS_MISSING(2011,"Signer certificate details missing",Response.Status.UNAUTHORIZED),
	CERTIFICATE_ORG_DETAILS_INVALID(2012,"Organisation unauthorised to sign",Response.Status.UNAUTHORIZED),
	CERTIFICATE_CLASS_INVALID(2013,"Invalid signing certificate class",Response.Status.INTERNAL_SERVER_ERROR),
	/**
	 * Shares 2013 with CERTIFICATE_CLASS_INVALID but answers 401 rather than 500.
	 */
	CCA_SIGNATURE_VERIFICATION_FAILED(2013,"CCA root Signature verification failed",Response.Status.UNAUTHORIZED),

	INVALID_CERTIFICATE_ISSUER(2014,"Signer certificate issuer is not known",Response.Status.UNAUTHORIZED),

	//Licence errors
	INVALID_LICENSE(2007,"Your license is either expired or not valid for this domain",Response.Status.FORBIDDEN),
	/**
	 * Shares 2008 with UNAUTHORIZED_OPERATION, which answers 403 where this constant answers 401.
	 */
	SIGNER_NAME_MISMATCH(2008,"Signer name not matching with name on certificate",Response.Status.UNAUTHORIZED),
	INVALID_DOMAIN(2007,"Request domain is invalid or empty",Response.Status.FORBIDDEN),
	SIGNATURE_PLACE_HOLDER_NOT_FOUND(2007,"Signature place holder not found in document",Response.Status.BAD_REQUEST);

	private String message;
	private Response.Status httpStatusCode;
	private int errorCode;

	/**
	 * In the two-argument form the status defaults to BAD_REQUEST (400).
	 */
	SignErrorCodes(int errorCode,String message){
		this.message=message;
		this.httpStatusCode=Response.Status.BAD_REQUEST;
		this.errorCode=errorCode;
	}

	/**
	 * Every constant above passes three arguments, so each one carries an explicit status.
	 */
	SignErrorCodes(int errorCode,String message,Response.Status httpCode){
		this.errorCode=errorCode;
		this.message=message;
		this.httpStatusCode=httpCode;		
	}

	public String getMessage() {
		return message;
	}
	/**
	 * SignException.getHttpStatusCode reads the status through this getter.
	 */
	public Response.Status getHttpStatusCode() {
		return httpStatusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
