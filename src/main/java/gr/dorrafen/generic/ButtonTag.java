/*
 * Immutable pair of an action name and its target, set on a view as its tag.
 */
package gr.dorrafen.generic;

/**
 * View tag naming a button's action and carrying the object it acts on.
 */
public class ButtonTag {
	public final String identity;
	public final Object info;

	public ButtonTag(String identity, Object info) {
		this.identity = identity;
		this.info = info;
	}
}
