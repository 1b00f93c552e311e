/*
 * Declares an empty class with no fields or methods.
 */
package gr.dorrafen.user;

public class UserInfoView {
}
