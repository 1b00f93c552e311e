/*
 * Receives DiariesManager's UI-thread callbacks when a list update succeeds or fails.
 */
package gr.dorrafen.diaries;

public interface DiariesManagerListener {

    void diariesManagerDidFinishUpdate(DiariesManager diariesManager);

    void diariesManagerDidFailUpdate(DiariesManager diariesManager);    
}
