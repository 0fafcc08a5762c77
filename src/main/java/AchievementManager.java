/*
 * Unlocks achievements one at a time and announces each one in a panel. isAchievementUnlocked
 * checks the conditions in a fixed order and stops at the first achievement that tryUnlock newly
 * records as a bit in unlockedMask. tryUnlock then builds the panel through showAchievementPanel
 * and layoutAchievement and refreshes the screen. setCanvas must run before any unlock, because
 * both of these steps use the stored canvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AchievementManager
{
  private static GameConfig canvas;
  public static int unlockedMask;

  public static final void setCanvas(GameConfig config)
  {
    canvas = config;
  }

  /**
   * Unlocks at most one achievement per call and returns true when it does, which leaves later
   * conditions for the next call. Achievements 0 and 1 have no condition, so the first two calls
   * unlock them in turn.
   */
  public static final boolean isAchievementUnlocked(int gameMode, LevelMap level)
  {
    if(tryUnlock(0))
      return true;
    if(tryUnlock(1))
      return true;
    if(gameMode == 1 && tryUnlock(2))
      return true;
    if(gameMode == 4 && tryUnlock(3))
      return true;
    if(gameMode == 2 && tryUnlock(4))
      return true;
    if(gameMode == 3 && tryUnlock(5))
      return true;
    if(level != null)
    {
      // Object types 19 to 23 map to achievements 8 to 12; for example, type 21 maps to
      // achievement 10.
      for(int i = 0; i < 5; i++)
        if(level.findObject(0, 19 + i) >= 0 && tryUnlock(8 + i))
          return true;
      if(level.bonusFound && tryUnlock(6))
        return true;
      if(level.secretFound && tryUnlock(7))
        return true;
    }
    return false;
  }

  private static void showAchievementPanel(int achievement)
  {
    Gradient panel = new Gradient();
    canvas.panels[17] = panel;
    panel.setMode(1, 2, 0);
    panel.setSpacing(1, 0);
    // achievementTexts holds pairs, with the title at the even index and the description at the
    // following odd one.
    panel.setTitle(GameConfig.achievementTexts[achievement * 2], null, 1);
    layoutAchievement(panel, 0, achievement);
    GameConfig.showPanel(panel);
  }

  public static final void layoutAchievement(Gradient panel, int row, int achievement)
  {
    // Achievements 8 and up keep this default, so achievement 10 uses image 24 within 22 by 22.
    // The switch sets the index and the limits for achievements 0 to 7.
    int iconIndex = achievement - 8 + 22;
    int maxWidth = 22;
    int maxHeight = 22;
    switch(achievement)
    {
    case 0:
    case 1:
    case 2:
      iconIndex = 6;
      maxWidth = 26;
      maxHeight = 26;
      break;
    case 3:
      iconIndex = 28;
      maxWidth = 20;
      maxHeight = 25;
      break;
    case 4:
      iconIndex = 7;
      maxWidth = 26;
      maxHeight = 26;
      break;
    case 5:
      iconIndex = 8;
      maxWidth = 26;
      maxHeight = 26;
      break;
    case 6:
      iconIndex = 17;
      maxWidth = 18;
      maxHeight = 18;
      break;
    case 7:
      iconIndex = 21;
      maxWidth = 20;
      maxHeight = 20;
      break;
    }
    Image[] icons = null;
    if(iconIndex >= 0 && Renderer.images[iconIndex] != null)
    {
      Image icon;
      if(((maxWidth <= 0) || (Renderer.images[iconIndex].getWidth() <= maxWidth)) && ((maxHeight <= 0) || (Renderer.images[iconIndex].getHeight() <= maxHeight)))
      {
        icon = Renderer.images[iconIndex];
      }
      else
      {
        // Oversized icons are cropped into a framed white box.
        icon = Image.createImage(maxWidth + 4, maxHeight + 4);
        // The box adds a 1-pixel black border and a 2-pixel inset, and the clip keeps only the
        // image's top-left maxWidth by maxHeight area.
        Graphics g = icon.getGraphics();
        g.setColor(16777215);
        g.fillRect(0, 0, maxWidth + 4, maxHeight + 4);
        g.setColor(0);
        g.drawRect(0, 0, maxWidth + 4 - 1, maxHeight + 4 - 1);
        g.setClip(2, 2, maxWidth, maxHeight);
        g.drawImage(Renderer.images[iconIndex], 2, 2, 0);
      }
      icons = new Image[] {
        icon
      };
    }
    String description = GameConfig.achievementTexts[achievement * 2 + 1];
    if(description == null)
      return;
    panel.addItem(row, 1, description, icons, 0);
  }

  // Each bit of unlockedMask marks one achievement as already unlocked.
  private static final boolean tryUnlock(int achievement)
  {
    // Example: achievement 3 tests bit 8, and while that bit stays set its panel is not shown
    // again.
    if((unlockedMask & 1 << achievement) == 0)
    {
      unlockedMask |= 1 << achievement;
      showAchievementPanel(achievement);
      canvas.refreshScreen();
      return true;
    }
    return false;
  }
}
