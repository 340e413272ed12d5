/*
 * Lists the app's error kinds. Each constant carries a numeric code, an identifier string, a
 * dialog title, a user message and a flag that tells ErrorManager.error whether to call
 * reportError. Each constant also holds mutable state: title, message, log message, root exception
 * and HTTP status, changed through the setters. Enum constants are single shared instances, so a
 * value set by one caller stays visible to every later use of that constant until it is
 * overwritten. ErrorManager reads these fields when it logs or displays an error, and
 * getErrorFromCode maps a numeric code back to a constant.
 */
package com.veltarex.shopandgive.util.error;

public enum TGMError {
	ERR_SERVICE_CONN_FAILED(701, "ERR_SERVICE_CONN_FAILED", "Error", "Failed to connect to the server, please try again.", false),
	ERR_SERVICE_CONN_TIMED_OUT(702, "ERR_SERVICE_CONN_TIMED_OUT", "Error", "The connection timed out, please try again.", false),
	ERR_SERVICE_NO_DATA_RETURNED(703, "ERR_SERVICE_NO_DATA_RETURNED", "Error", "Please try again", true),
	ERR_SERVICE_GENERIC_ERROR(704, "ERR_SERVICE_GENERIC_ERROR", "Error", "An error occurred preforming your request.  Please try again", true),
	ERR_SERVICE_HTTP_CODE_ERROR(705, "ERR_SERVICE_HTTP_CODE_ERROR", "Error", "An error occurred contacting the server, please try again", true),
	ERR_SERVICE_BEARER_TOKEN_RESPONSE_INVALID(706, "ERR_SERVICE_BEARER_TOKEN_RESPONSE_INVALID", "Error", "A server response error occurred.  Please try again", true),
	ERR_SERVICE_500(707, "ERR_SERVICE_500", "Error", "A server error has occurred.  Please try again", true),
	ERR_SERVICE_REGISTER_PROFILE_RESPONSE_INVALID(708, "ERR_SERVICE_REGISTER_PROFILE_RESPONSE_INVALID", "Error", "Failed to load user profile.  Please try again.", true),
	ERR_SERVICE_LOGIN_PROFILE_RESPONSE_INVALID(709, "ERR_SERVICE_LOGIN_PROFILE_RESPONSE_INVALID", "Error", "Failed to load user profile.  Please try again.", true),
	ERR_SERVICE_REGISTER_FED_PROFILE_RESPONSE_INVALID(710, "ERR_SERVICE_REGISTER_FED_PROFILE_RESPONSE_INVALID", "Error", "Failed to load user profile.  Please try again.", true),
	ERR_SERVICE_LOGIN_FED_PROFILE_RESPONSE_INVALID(711, "ERR_SERVICE_LOGIN_FED_PROFILE_RESPONSE_INVALID", "Error", "Failed to load user profile.  Please try again.", true),
	ERR_SERVICE_MERCHANT_LIST_RESPONSE_INVALID(712, "ERR_SERVICE_MERCHANT_LIST_RESPONSE_INVALID", "Error", "Failed to load merchants", true),
	ERR_SERVICE_PROFILE_RESPONSE_INVALID(713, "ERR_SERVICE_PROFILE_RESPONSE_INVALID", "Error", "Failed to parse user profile", true),
	ERR_SERVICE_WELCOME_GET_MERCHANT_LIST_FAILED(714, "ERR_SERVICE_WELCOME_GET_MERCHANT_LIST_FAILED", "Error", "Failed to obtain merchant data.  Please try again.", true),
	ERR_SERVICE_CREATE_CLICKOUT_INVALID(715, "ERR_SERVICE_CREATE_CLICKOUT_INVALID", "Error", "An unexpected error occurred.  Please try again", true),
	ERR_SERVICE_GIVERS_MERCHANTS_RESPONSE_INVALID(716, "ERR_SERVICE_GIVERS_MERCHANTS_RESPONSE_INVALID", "Error", "Failed to retrieve your merchants.  Please try again.", true),
	ERR_SERVICE_POPULAR_MERCHANTS_RESPONSE_INVALID(717, "ERR_SERVICE_POPULAR_MERCHANTS_RESPONSE_INVALID", "Error", "Failed to retrieve popular merchants.  Please try again.", true),
	ERR_SERVICE_RECOMMENDED_MERCHANTS_RESPONSE_INVALID(718, "ERR_SERVICE_RECOMMENDED_MERCHANTS_RESPONSE_INVALID", "Error", "Failed to retrieve recommended merchants.  Please try again.", true),
	ERR_SERVICE_POPULAR_FAILED_GENERIC(719, "ERR_SERVICE_POPULAR_FAILED_GENERIC", "Error", "Failed to retrieve popular merchants.  Please try again", false),
	ERR_SERVICE_RECOMMENDED_FAILED_GENERIC(720, "ERR_SERVICE_RECOMMENDED_FAILED_GENERIC", "Error", "Failed to retrieve featured merchants.  Please try again", false),
	ERR_SERVICE_ACHIEVEMENTS_RESPONSE_INVALID(721, "ERR_SERVICE_ACHIEVEMENTS_RESPONSE_INVALID", "Error", "Failed to refresh your achievements.  Please try again.", true),
	ERR_SERVICE_ACHIEVEMENTS_FAILED_GENERIC(722, "ERR_SERVICE_ACHIEVEMENTS_FAILED_GENERIC", "Error", "Failed to retrieve your achievements.  Please try again", false),
	/**
	 * Uses code 716, the same as ERR_SERVICE_GIVERS_MERCHANTS_RESPONSE_INVALID, so
	 * getErrorFromCode(716) returns that earlier constant and never this one.
	 */
	ERR_SERVICE_DONATIONS_RESPONSE_INVALID(716, "ERR_SERVICE_DONATIONS_RESPONSE_INVALID", "Error", "Failed to retrieve your donation history.  Please try again.", true),
	/**
	 * Uses code 717, the same as ERR_SERVICE_POPULAR_MERCHANTS_RESPONSE_INVALID, which
	 * getErrorFromCode finds first.
	 */
	ERR_SERVICE_DONATIONS_FAILED_GENERIC(717, "ERR_SERVICE_DONATIONS_FAILED_GENERIC", "Error", "Failed to obtain your donation history.  Please try again.", false),
	
	//Generic Error
	ERR_GENERIC_NO_NETWORK(901, "ERR_GENERIC_NO_NETWORK", "No Network", "You are currently not connected to the internet, to get full use of the app connect to the internet.", false),
	ERR_CACHE_SERVICE_RESULT_FAILED(902, "ERR_CACHE_SERVICE_RESULT_FAILED", "Error", "Failed to cache service result", true),
	
	ERR_INVALID_URL(618, "ERR_INVALID_URL", "Error", "Unable to load content, the URL is invalid.", true),
	
	//Sign Up/Sign in
	ERR_SIGNUP_FAILED(501, "ERR_SIGNUP_FAILED", "Sign Up Failed", "Please check the account does not already exist.", false),
	ERR_SIGNUP_ACCOUNT_EXISTS(502, "ERR_SIGNUP_ACCOUNT_EXISTS", "Sign Up Failed", "An account with that email address already exists.  Please use the Sign In function instead.", true),
	ERR_SIGNIN_FAILED(503, "ERR_SIGNIN_FAILED", "Sign In Failed", "Please check your username and password and try again.", false),
	ERR_SIGNUP_FACEBOOK_FAILED(504, "ERR_SIGNUP_FACEBOOK_FAILED", "Facebook Login Failed", "Failed to login to facebook.  Please try again or use the email password option below.", true),
	/**
	 * Uses code 504, the same as ERR_SIGNUP_FACEBOOK_FAILED, so a lookup of 504 returns the
	 * sign-up constant.
	 */
	ERR_SIGNIN_FACEBOOK_FAILED(504, "ERR_SIGNIN_FACEBOOK_FAILED", "Facebook Login Failed", "Failed to login to facebook.  Please try again.", true),
	ERR_FACEBOOK_RETRIEVE_EMAIL_FAILED(505, "ERR_SIGNIN_FACEBOOK_FAILED", "Facebook Login Failed", "Failed to authenticate with Facebook.  Please try again.", true),
	
	//Merchant Click out
	ERR_CREATE_CLICKOUT_GENERIC(100, "ERR_CREATE_CLICKOUT_GENERIC", "Error", "Failed to process your request.  Please try again", false);
	
	
	/**
	 * Only the code is final. The other fields can be changed and are shared across all users of
	 * the constant.
	 */
	private final int code;
	private String title;
	private String message;
	private String logMessage;
	private boolean report;
	private String identifier;
	
	/**
	 * Read by ErrorManager.logError when the caller passes no exception of its own.
	 */
	private Throwable rootException;
	
	/**
	 * -1 means no HTTP status has been recorded, and logError leaves the status line out for it.
	 */
	private int httpStatusCode = -1;

	private TGMError(int code, String identifier, String title, String message, boolean report) {
		this.code = code;
		this.title = title;
		this.message = message;
		this.report = report;
		this.identifier = identifier;
	}
	
	/**
	 * Scans values() in declaration order and returns the first constant whose code matches, so
	 * where codes are shared the earliest declared constant wins.
	 */
	public static TGMError getErrorFromCode(int code){
		for (TGMError error : TGMError.values()){
			if (error.getCode() == code){
				return error;
			}
		}
		
		// Returns null when no constant has the code, so callers must check for null before use.
		return null;
	}

	public boolean isReport() {
		return report;
	}

	public int getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Replaces the title for every later display of this constant, not just the current one.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * A null or empty message here makes ErrorManager.displayError show nothing unless the caller
	 * passes its own message.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * When non-null, logError adds this text to the log entry as an extra line.
	 */
	public void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}

	public String getLogMessage() {
		return logMessage;
	}
	
	/**
	 * Stays set on the shared constant, so a later logError call with no exception will log this
	 * one.
	 */
	public void setRootException(Throwable rootException) {
		this.rootException = rootException;
	}

	public Throwable getRootException() {
		return rootException;
	}

	/**
	 * Persists until set again. Setting it back to -1 stops logError from printing a status.
	 */
	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getIdentifier() {
		return identifier;
	}

}
