/*
 * Holds the base server addresses for login and other API requests.
 */
package gr.dorrafen;

public class StaticVars {

	public static final String login_url 			= 	"https://%service.example/api/user_sessions/save";
	public static final String rawMainServerAddress	= 	"https://%service.example/api/";

}
