/*
 * Turns a TGMError into a log entry and, if asked, a popup dialog. error() always logs through
 * logError, then calls reportError only when the error's report flag is set, and reportError does
 * nothing. displayAndLogError logs first and then shows the popup. The displayError overloads all
 * lead into the nine-argument version, which fills a missing title, message or positive button
 * from the error or the ok string resource. displayIfStandardError shows network and server
 * failures in one call and tells the caller whether it handled them.
 */
package com.veltarex.shopandgive.util.error;

import android.content.Context;
import android.content.DialogInterface;

import com.veltarex.shopandgive.R;
import com.veltarex.shopandgive.util.Logger;
import com.veltarex.shopandgive.util.Util;

public class ErrorManager {

	private static final String logTag = ErrorManager.class.getSimpleName();

	public ErrorManager() {

	}

	/**
	 * Log Error and display to the user
	 * 
	 * @param context
	 * @param error
	 */
	public static void displayAndLogError(Context context, TGMError error) {
		displayAndLogError(context, error, null, null);
	}

	public static void displayAndLogError(Context context, TGMError error,
			String message, Throwable underlyingException) {
		error(context, error, message, underlyingException);
		displayError(context, error);
	}

	public static void error(Context context, TGMError error) {
		error(context, error, null, null);
	}

	public static void error(Context context, TGMError error, String message) {
		error(context, error, message, null);
	}

	public static void error(Context context, TGMError error,
			Throwable underlyingException) {
		error(context, error, null, underlyingException);
	}

	public static void error(Context context, TGMError error, String message,
			Throwable underlyingException) {
		// Log the error to the console
		ErrorManager.logError(error, message, underlyingException);

		// Check if the error needs reporting
		if (error.isReport()) {
			ErrorManager.reportError(context, error, message);
		}
	}

	public static void reportError(Context context, TGMError error, String message) {
		// Reporting is currently a no-op
	}

	public static void logError(TGMError error, String message,
			Throwable underlyingException) {

		StringBuilder logMessage = new StringBuilder();

		logMessage.append("Error Code : " + error.getCode() + "\n");

		// A status of -1 is TGMError's default until setHttpStatusCode is called, so the status
		// line is left out for errors that never received one.
		if (error.getHttpStatusCode() != -1) {
			logMessage.append("HTTP Status : " + error.getHttpStatusCode()
					+ "\n");
		}

		logMessage.append("Error MSG : " + error.getMessage() + "\n");

		if (error.getLogMessage() != null) {
			logMessage.append("Error : " + error.getLogMessage() + "\n");
		}

		if (message != null) {
			// The caller's message goes last and has no trailing newline.
			logMessage.append(message);
		}

		// Check to see if there is a root exception to log with the message
		if (underlyingException == null) {
			// Falls back to the exception stored on the enum constant, which is null unless
			// setRootException was called.
			underlyingException = error.getRootException();
		}

		Logger.e(logTag, logMessage.toString(), underlyingException);
	}

	/**
	 * Display an error to the user
	 * 
	 * @param context
	 * @param error
	 */
	public static void displayError(Context context, TGMError error) {
		displayError(context, error, true, null);
	}

	public static void displayError(Context context, TGMError error,
			String title, String message, String posButtonString) {
		displayError(context, error, title, message, posButtonString, null,
				null, true, null);
	}

	public static void displayError(Context context, TGMError error,
			boolean isCancellable, DialogInterface.OnClickListener messageInterface) {
		displayError(context, error, null, null, null, null, null,
				isCancellable, messageInterface);
	}

	public static void displayError(Context context, TGMError error,
			String title, String message, String positiveButton,
			String negativeButtion, String neutralButton,
			boolean isCancellable, DialogInterface.OnClickListener messageInterface) {

		// Nothing is shown without a context, or when both the passed message and the error's own
		// message are null or empty.
		if (context != null
				&& (!Util.isNullOrEmpty(message) || !Util.isNullOrEmpty(error
						.getMessage()))) {

			// Each empty argument is replaced by the error's value. For example,
			// displayError(context, ERR_GENERIC_NO_NETWORK) shows the title "No Network", that
			// constant's message and the ok string button, and the dialog is cancellable.
			Util.showPopupMessage(
					context,
					Util.isNullOrEmpty(title) ? error.getTitle() : title,
					Util.isNullOrEmpty(message) ? error.getMessage()
							: message,
					Util.isNullOrEmpty(positiveButton) ? context.getString(R.string.ok) : positiveButton, 
							negativeButtion, neutralButton, isCancellable, false, 
							messageInterface);
		}
	}

	/**
	 * Displays an error if it matched one of the "Standard" errors to show, i.e network
	 * errors, server errors
	 * 
	 * @param context
	 * @param error
	 * @return
	 */
	public static boolean displayIfStandardError(Context context, TGMError error) {
		boolean isStandard = false;

		if (error != null) {
			switch (error) {
			// Falls through with the cases below, so every listed error takes the same display
			// branch.
			case ERR_GENERIC_NO_NETWORK:

			case ERR_SERVICE_CONN_FAILED:
			case ERR_SERVICE_CONN_TIMED_OUT:
			case ERR_SERVICE_BEARER_TOKEN_RESPONSE_INVALID:
			case ERR_SERVICE_500:
				displayError(context, error);
				isStandard = true;
				break;
			default:
				break;
			}
		}

		// Returns false for null or unlisted errors, so the caller must handle those itself.
		return isStandard;
	}

}
