/*
 * Classifies an operation's reply codes as success or internal error, with messages.
 */
package tech.syratia.od.runtime;

public interface IResponseCodes {

	boolean isSuccess(String code);
    String getResponseMessage(String code);
    boolean isInternalError(String code);
}
