package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.ProjectTrack;

/**
 * This pane displays a list of project tracks, implemented as a JTabbedPane, and
 * an area where one of the tracks will be displayed or edited. It handles
 * switching between the tracks, and anything to do with a track list.
 */
public class ViewSwitcher extends JPanel
{
  /**
   * Each view card is added under a track class name. loadNewTrack shows the card named by the
   * track's runtime class, so only tracks whose class is exactly CaptionTrack or AudioTrack find a
   * view.
   */
  public ViewSwitcher(Captionator aCaptionator, CaptionTrackView captionTrackView, AudioDescriptionPanel audioTrackView)
  {
    captionator = aCaptionator;
    this.captionTrackView = captionTrackView;
    this.audioTrackView = audioTrackView;

    // One row of tabs is labelHeight + 8 pixels tall, and this height is used for all tab sizing.
    labelHeight = (new JLabel("X")).getPreferredSize().height;

    // Track tab pane
    trackTabbedPane = new TabsOnlyTabbedPane(this);
    trackTabbedPane.addChangeListener(new TabSelectHandler());

    // Start with the height of a single row of tabs.
    trackTabbedPane.setPreferredSize(new Dimension(300, labelHeight + 8));
    trackTabbedPane.setMaximumSize(new Dimension(10000, labelHeight + 8));
    // The pane stays disabled until addNewTrack adds a first tab.
    trackTabbedPane.setEnabled(false);

    // Track view area
    viewArea = new JPanel();
    viewAreaLayout = new CardLayout();
    viewArea.setLayout(viewAreaLayout);

    // Each view card is keyed by the class name of the track type it shows.
    viewArea.add(captionTrackView, CaptionTrack.class.getName());

    viewArea.add(audioTrackView, AudioTrack.class.getName());

    // Shown when no track is loaded.
    viewArea.add(new JLabel(""), "empty");

    // The caption view is the first card shown, and currentViewType is set to match it.
    viewAreaLayout.first(viewArea);
    currentViewType = CaptionTrack.class;

    setLayout(new BorderLayout());

    // Put an outline border around the tabbed pane so the boundaries are visible.
    // This panel draws the border around its contents, inside the margin of the
    // entire view switcher.
    JPanel tabbedPaneFocusPanel = new FocusPanel(BorderFactory.createLineBorder(Color.black, 2), BorderFactory.createEmptyBorder(2, 2, 2, 2));
    tabbedPaneFocusPanel.setLayout(new BorderLayout());
    tabbedPaneFocusPanel.add(trackTabbedPane, BorderLayout.NORTH);
    add(tabbedPaneFocusPanel, BorderLayout.NORTH);
    add(viewArea, BorderLayout.CENTER);
  }

  /**
   * Clears both views, all tabs and the track menu items. It then adds one tab and one menu item
   * per project track, in list order. A null or empty project leaves the empty card showing.
   */
  public void loadProject(MagpieProject project)
  {
    captionTrackView.loadCaptionTrack(null);
    audioTrackView.loadAudioTrack(null);
    trackTabbedPane.removeAll();
    trackTabbedPane.setEnabled(false);

    JMenu tracksMenu = captionator.tracksMenu;
    int itemCount = tracksMenu.getItemCount();
    int standardItemCount = captionator.getTrackMenuBaseSize();
    // remove the track items after the standard ones
    for (int i = itemCount - 1; i > standardItemCount - 1; i--)
      tracksMenu.remove(i);

    projectTracks = project == null ? new ArrayList() : project.getTracks();

    int n = projectTracks.size();
    for (int i = 0; i < n; i++)
      addNewTrack((ProjectTrack)projectTracks.get(i));

    if (projectTracks.size() == 0)
      loadNewTrack(null);
  }

  /**
   * The tab index is taken as the track's position, so tracks must be added in the same order as
   * projectTracks. The menu label is "n  name", with n = tabPos + 1.
   */
  public void addNewTrack(ProjectTrack track)
  {
    int tabPos = trackTabbedPane.getTabCount();
    // The tab component must have bounds or some painting of the tab under it becomes confused.
    Dimension tiny = new Dimension(1, 1);
    trackTabbedPane.add(track.getName(), new Box.Filler(tiny, tiny, tiny));
    trackTabbedPane.setEnabled(true);

    JMenu tracksMenu = captionator.tracksMenu;
    tracksMenu.getItemCount();

    JMenuItem trackMenuItem = new JMenuItem(new TrackMenuItemAction(this, track.getName(), tabPos));
    // The mnemonic is the label's first character, its leading digit; tabPos 2 gives "3  Name" and
    // mnemonic '3'.
    if (tabPos < 10)
      trackMenuItem.setMnemonic(trackMenuItem.getText().charAt(0));
    tracksMenu.add(trackMenuItem);

    // Setting the current bounds again runs the overridden setBounds, which revalidates if the
    // tabs now wrap onto a different number of rows.
    trackTabbedPane.setBounds(trackTabbedPane.getBounds());
  }

  /**
   * Removes the track, its tab and its menu item, then shows a neighbouring track or the empty
   * view.
   */
  public void removeTrack(ProjectTrack track)
  {
    int N = captionator.getTrackMenuBaseSize();
    int trackPos = projectTracks.indexOf(track);
    JMenu tracksMenu = captionator.tracksMenu;

    // Rebuild the menu.
    if (trackPos != -1)
    {
      projectTracks.remove(trackPos);
      // Menu items from the removed one onwards are dropped and re-added with new numbers. With
      // base 5 and four tracks, removing track 1 drops indices 6 to 8 and re-adds the old tracks 2
      // and 3 as "2" and "3".
      while (tracksMenu.getItemCount() > trackPos + N)
        tracksMenu.remove(trackPos + N);
      for (int i = trackPos; i < projectTracks.size(); i++)
      {
        ProjectTrack t = (ProjectTrack)projectTracks.get(i);
        JMenuItem trackMenuItem = new JMenuItem(new TrackMenuItemAction(this, t.getName(), i));
        if (i < 10)
          trackMenuItem.setMnemonic(trackMenuItem.getText().charAt(0));
        tracksMenu.add(trackMenuItem);
      }

      trackTabbedPane.remove(trackPos);
      trackTabbedPane.setEnabled(trackTabbedPane.getTabCount() > 0);
    }

    trackTabbedPane.setBounds(trackTabbedPane.getBounds());

    ProjectTrack switchTo = null;
    // After removal the following track has moved into trackPos, so it is preferred over the
    // previous one.
    if (trackPos < trackTabbedPane.getTabCount())      // there's a next one
      switchTo = (ProjectTrack)projectTracks.get(trackPos);
    else if (trackPos > 0)      // there's a previous one
      switchTo = (ProjectTrack)projectTracks.get(trackPos - 1);
    // otherwise switchTo stays null and the empty view is shown
    System.out.println("Switching to track = " + switchTo);
    loadNewTrack(switchTo);
  }

  // Specify track to show it. No action for the track if track not found.
  public void showTrack(ProjectTrack track)
  {
    int trackNum = projectTracks.indexOf(track);
    if (trackNum != -1)
      trackTabbedPane.setSelectedIndex(trackNum);
    repaint();
  }

  // Stop editing in the caption view, or else in the audio view.
  public EditState stopEditing()
  {
    // The audio view is asked only when the caption view returns null.
    EditState result = captionTrackView.stopEditing();
    if (result == null)
      result = audioTrackView.stopEditing();
    return result;
  }

  public CaptionTrackView getCaptionTrackView()
  {
    return captionTrackView;
  }

  public AudioDescriptionPanel getAudioTrackView()
  {
    return audioTrackView;
  }

  // =============================================================================
  // Switching views

  // The track can be null, in which case the empty view is shown
  void loadNewTrack(ProjectTrack track)
  {
    // Must run before currentTrack changes, since saveChanges uses currentTrack to decide which
    // view to stop.
    saveChanges();
    if (track == null)
    {
      viewAreaLayout.show(viewArea, "empty");
      currentViewType = null;
    }
    else
    {
      Class trackType = track.getClass();
      // Card names match the class names registered in the constructor.
      viewAreaLayout.show(viewArea, trackType.getName());
      currentViewType = trackType;
    }
    boolean isTrackSwitch = track != null;

    captionator.captionTrackMenu.setEnabled(track instanceof CaptionTrack);
    captionator.audioTrackMenu.setEnabled(track instanceof AudioTrack);

    if (track instanceof CaptionTrack)
    {
      captionTrackView.loadCaptionTrack((CaptionTrack)track);
      currentTrack = track;
    }
    else if (track instanceof AudioTrack)
    {
      audioTrackView.loadAudioTrack((AudioTrack)track);
      currentTrack = track;
    }
    else
    {
      currentTrack = null;
    }

    // Playback is started only when a track is shown, never for the empty view.
    if (isTrackSwitch)
      captionator.playProjectAction.actionPerformed(null);
  }

  // Ask current view to save its state
  public void saveChanges()
  {
    // First, record the old track view
    ProjectTrack prevTrack = currentTrack;
    if (prevTrack != null)
    {
      // Signal the current editor to save final changes.
      if (prevTrack instanceof CaptionTrack)
        captionTrackView.stopEditing();
      else if (prevTrack instanceof AudioTrack)
        audioTrackView.stopEditing();
      else
        System.out.println("Unexpected track type: " + prevTrack.getClass());
    }
  }

  // =============================================================================
  // Keeping track list up to date

  class TabSelectHandler implements ChangeListener
  {
    public void stateChanged(ChangeEvent event)
    {
      // The tab index is used directly as an index into projectTracks. It is -1 once no tab is
      // left, and in that case currentTrack is not changed.
      int trackNum = ViewSwitcher.this.trackTabbedPane.getSelectedIndex();
      if (trackNum != -1)
        ViewSwitcher.this.loadNewTrack((ProjectTrack)projectTracks.get(trackNum));
      else
        ViewSwitcher.this.viewAreaLayout.show(ViewSwitcher.this.viewArea, "empty");
    }
  }

  ProjectTrack getCurrentTrack()
  {
    return currentTrack;
  }

  JTable getTrackTable()
  {
    if (currentTrack instanceof CaptionTrack)
      return captionTrackView.table;
    else if (currentTrack instanceof AudioTrack)
      return audioTrackView.table;

    return null;
  }

  // Updates the name of the track on the track menu and in the GUI 
  void updateTrackName()
  {
    if (currentTrack != null)
    {
      int tab = trackTabbedPane.getSelectedIndex();
      trackTabbedPane.setTitleAt(tab, currentTrack.getName());
      int N = captionator.getTrackMenuBaseSize();
      JMenu tracksMenu = captionator.tracksMenu;
      // Track menu items follow the base items, so tab t is menu item t + base size.
      JMenuItem trackMenuItem = tracksMenu.getItem(tab + N);

      // A throwaway item builds the "n  name" label in the same way; only its text is used.
      JMenuItem tempItem = new JMenuItem(new TrackMenuItemAction(this, currentTrack.getName(), tab));
      trackMenuItem.setText(tempItem.getText());
      if (tab < 10)
        trackMenuItem.setMnemonic(trackMenuItem.getText().charAt(0));
    }
  }

  // Removes the current track, if there is one
  void removeCurrentTrack()
  {
    if (currentTrack != null)
      removeTrack(currentTrack);
  }

  void setStartTime()
  {
    if (currentTrack instanceof CaptionTrack)
    {
      // Moving to the next row lets repeated use stamp start times on consecutive rows; setEndTime
      // does not advance.
      captionTrackView.commonSetTimeAction.actionPerformed(null);
      captionTrackView.selectNextRow();
    }
    else if (currentTrack instanceof AudioTrack)
    {
      audioTrackView.setBaseMediaTimeAction.actionPerformed(null);
      audioTrackView.selectNextRow();
    }
  }

  void setEndTime()
  {
    if (currentTrack instanceof CaptionTrack)
      captionTrackView.commonSetEndTimeAction.actionPerformed(null);
    else if (currentTrack instanceof AudioTrack)
      audioTrackView.setBaseMediaEndTimeAction.actionPerformed(null);
  }

  static class TrackMenuItemAction extends AbstractAction
  {
    TrackMenuItemAction(ViewSwitcher switcher, String trackDesc, int tabPosition)
    {
      super(new StringBuffer().append(tabPosition + 1).append("  ").append(trackDesc).toString());
      this.viewSwitcher = switcher;
      this.tabPos = tabPosition;
    }
    public void actionPerformed(ActionEvent event)
    {
      viewSwitcher.trackTabbedPane.setSelectedIndex(tabPos);
    }
    private int tabPos;
    private final ViewSwitcher viewSwitcher;
  }

  static class TabsOnlyTabbedPane extends JTabbedPane
  {
    TabsOnlyTabbedPane(ViewSwitcher switcher)
    {
      this.viewSwitcher = switcher;
    }

    // Call revalidate on the parent if we wrap to a new line.
    public void setBounds(int x, int y, int width, int height)
    {
      int oldTabRunCount = getTabRunCount();
      super.setBounds(x, y, width, height);
      validate();
      if (oldTabRunCount != getTabRunCount())
        viewSwitcher.revalidate();
    }

    // We always want to be tall enough to show all the tabs.
    public Dimension getPreferredSize()
    {
      Dimension d = super.getPreferredSize();
      int numRows = Math.max(0, getTabRunCount());
      return new Dimension(d.width, numRows * (viewSwitcher.labelHeight + 8));
    }
    public Dimension getMaximumSize()
    {
      Dimension d = super.getMaximumSize();
      int numRows = Math.max(0, getTabRunCount());
      return new Dimension(d.width, numRows * (viewSwitcher.labelHeight + 8));
    }
    private final ViewSwitcher viewSwitcher;
  }

  protected static final int STANDARD_MENU_COUNT = 5;
  protected Captionator captionator;
  protected CaptionTrackView captionTrackView;
  protected AudioDescriptionPanel audioTrackView;
  protected JTabbedPane trackTabbedPane;
  protected JPanel viewArea;
  protected CardLayout viewAreaLayout;
  protected Class currentViewType;
  protected List projectTracks;
  protected ProjectTrack currentTrack;
  protected int labelHeight;
}
