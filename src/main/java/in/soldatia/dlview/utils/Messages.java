/*
 * User-facing texts that ask for a phone number and report a network connection problem.
 */
package in.soldatia.dlview.utils;

import org.jetbrains.annotations.NotNull;

public class Messages {
	@NotNull
	public static final String ENTER_PHONE_NO = "Please Enter Phone Number";
	@NotNull
	public static final String NETWORK_ERROR = "Please check your network connection";
}
