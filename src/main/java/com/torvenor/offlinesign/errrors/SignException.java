/*
 * Checked exception that carries a SignErrorCodes constant and its own message, exposes that
 * constant's HTTP status, and renders the code and message as JSON. Every constructor sets
 * errorCode, so getHttpStatusCode always has a constant to delegate to.
 */
package com.torvenor.offlinesign.errrors;

import com.torvenor.offlinesign.utils.ApplicationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.ws.rs.core.Response;

public class SignException extends Exception {

	private static final long serialVersionUID = 1L;
	public static final String ERROR_CODE_KEY = "code";
	public static final String ERROR_MESSAGE_KEY = "message";

	private static Random random = new Random();
	private SignErrorCodes errorCode;
	/**
	 * Holds the message separately; getMessage below returns this field rather than the text
	 * passed to super.
	 */
	private String message;
	private Integer errorsOccured = null;

	public SignException(String message, SignErrorCodes errorCode) {
		super(message);
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * Takes the message from the error code's default text.
	 */
	public SignException(SignErrorCodes errorCode) {
		this.errorCode = errorCode;
		this.message = errorCode.getMessage();
	}

	/**
	 * super(cause) makes Throwable's message come from the cause, but getMessage returns the error
	 * code's text instead.
	 */
	public SignException(SignErrorCodes errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
		this.message = errorCode.getMessage();

	}

	public SignException(String message, Throwable cause, SignErrorCodes errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * Leaves message null, so getMessage returns null and toJson carries a null message; the code
	 * is SYSTEM_ERROR.
	 */
	public SignException(final Throwable cause) {
		super("", cause);
		this.errorCode = SignErrorCodes.SYSTEM_ERROR;
	}


	/**
	 * Joins the messages with ". " after each one: ["a", "b"] gives "a. b. ", and an empty list
	 * gives an empty message.
	 */
	public SignException(final List<String> errorMessages){
		StringBuilder sb=new StringBuilder("");
		for(String errorMessage:errorMessages){
			sb.append(errorMessage).append(". ");
		}
		this.message=sb.toString();
		this.errorCode=SignErrorCodes.SYSTEM_ERROR;
	}

	public SignErrorCodes getErrorCode() {
		return errorCode;
	}

	public Response.Status getHttpStatusCode() {
		return errorCode.getHttpStatusCode();
	}

	@Override
	public String getMessage(){
		return this.message;
	}

	/**
	 * Builds a map with the keys "code" and "message"; the code is the enum constant itself, and
	 * ApplicationUtils.toJson decides how it is written.
	 */
	public String toJson() {
		Map<String,Object> errorMap = new HashMap<>();
		errorMap.put(ERROR_CODE_KEY, this.errorCode );
		errorMap.put(ERROR_MESSAGE_KEY,this.getMessage());
		return String.valueOf(ApplicationUtils.toJson(errorMap));
	}
}
