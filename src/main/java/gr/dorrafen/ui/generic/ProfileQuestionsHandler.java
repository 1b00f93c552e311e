/*
 * Callback that lets a profile question ask its handler for options.
 */
package gr.dorrafen.ui.generic;

import gr.dorrafen.profile.ProfileQuestion;

public interface ProfileQuestionsHandler
{
  void profileQuestionsFragmentRequestForOptions(ProfileQuestion question);
}
