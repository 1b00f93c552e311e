/*
 * Declares an empty class with no fields or methods.
 */
package gr.dorrafen.polls;

public class UIFont {
}
