/*
 * Empty class; inside PollManager, its nested enum of the same name is used instead.
 */
package gr.dorrafen.polls;

class PollManagerState {
}
