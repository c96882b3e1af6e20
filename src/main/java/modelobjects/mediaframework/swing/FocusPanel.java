package modelobjects.mediaframework.swing;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A panel that shows one border while the keyboard focus is inside it and another otherwise, so
 * the user can see which part of the window has the focus.
 */
public class FocusPanel extends JPanel implements PropertyChangeListener
{
  private final Border focusBorder;
  private final Border nonFocusBorder;

  public FocusPanel(Border focusBorder, Border nonFocusBorder)
  {
    this(focusBorder, nonFocusBorder, false);
  }

  /**
   * @param focusable whether the panel itself takes the focus, besides its children
   */
  public FocusPanel(Border focusBorder, Border nonFocusBorder, boolean focusable)
  {
    this.focusBorder = focusBorder;
    this.nonFocusBorder = nonFocusBorder;
    setFocusable(focusable);
    setBorder(nonFocusBorder);
  }

  public void addNotify()
  {
    super.addNotify();
    KeyboardFocusManager.getCurrentKeyboardFocusManager()
      .addPropertyChangeListener("permanentFocusOwner", this);
  }

  public void removeNotify()
  {
    KeyboardFocusManager.getCurrentKeyboardFocusManager()
      .removePropertyChangeListener("permanentFocusOwner", this);
    super.removeNotify();
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    Component owner = (Component)event.getNewValue();
    // A focus owner outside every window (null) leaves the border as it is.
    if (owner != null)
      setBorder(SwingUtilities.isDescendingFrom(owner, this) ? focusBorder : nonFocusBorder);
  }
}
