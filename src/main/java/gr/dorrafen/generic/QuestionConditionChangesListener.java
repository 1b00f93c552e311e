/*
 * No arguments are passed, so the receiver works out for itself which questions to update.
 */
package gr.dorrafen.generic;

/**
 * Told when an answer changed that other questions' visibility depends on.
 */
public interface QuestionConditionChangesListener {
	void generalQuestionViewUpdateComponents();
}
