package gr.dorrafen.ui.generic;

/**
 * Listener to the white board change state events.
 */
public interface WhiteboardListener
{
  /**
   * Notify up that the whiteboard has 0 assets/pictures
   */
  void whiteBoardViewControllerDidLoadEmpty();

  /**
   * Notify the whiteboard is closed
   */
  public void notifyWhiteboardDidHide();
}
