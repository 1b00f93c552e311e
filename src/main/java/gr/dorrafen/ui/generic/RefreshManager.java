/*
 * Shared static flags that mark which content sections must reload. They start false, and
 * setAllNeedsRefresh raises all five together.
 */
package gr.dorrafen.ui.generic;

public class RefreshManager
{
  public static boolean pollsManagerNeedsRefresh, roomsManagerNeedsRefresh, homeManagerNeedsRefresh,
      blogsManagerNeedsRefresh, diariesManagerNeedsRefresh;

  public static void setAllNeedsRefresh()
  {
    homeManagerNeedsRefresh = true;
    diariesManagerNeedsRefresh = true;
    blogsManagerNeedsRefresh = true;
    pollsManagerNeedsRefresh = true;
    roomsManagerNeedsRefresh = true;
  }
}
