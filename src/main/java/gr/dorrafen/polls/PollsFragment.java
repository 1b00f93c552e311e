/*
 * IndexFragment subclass that adds nothing beyond a default constructor.
 */
package gr.dorrafen.polls;

import gr.dorrafen.ui.generic.IndexFragment;

// Class declaration
public class PollsFragment extends IndexFragment
{
	// Implementation
	
	public PollsFragment()
	{
		super();
	}
}
