package gr.dorrafen.polls;

/**
 * The Polls Manager Listener that sends messages when the specified event is called
 */
public interface PollsManagerListener {
    /**
     * Listener pollsManagerDidFinishUpdate
     *
     * @param manager: The Poll manager who calls this function
     */
    void pollsManagerDidFinishUpdate(PollsManager manager);

    /**
     * Listener pollsManagerDidFailUpdate
     *
     * @param manager: The Poll manager who calls this function
     */
    void pollsManagerDidFailUpdate(PollsManager manager);

    /**
     * Listener pollsManagerDidRestoredFromLocal
     *
     * @param manager: The Poll manager who calls this function
     */
    void pollsManagerDidRestoredFromLocal(PollsManager manager);
}
