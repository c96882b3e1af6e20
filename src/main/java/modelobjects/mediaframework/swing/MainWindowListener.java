package modelobjects.mediaframework.swing;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Closing the main window is File > Exit, whose Cancel keeps the window open.
 */
public class MainWindowListener extends WindowAdapter
{
  private final Captionator captionator;

  public MainWindowListener(Captionator captionator)
  {
    this.captionator = captionator;
    // The window stays up unless the exit action ends the program.
    captionator.getMainWindow().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
  }

  public void windowClosing(WindowEvent e)
  {
    captionator.exitAction.actionPerformed(
      new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "Exit"));
  }
}
