/*
 * Lets the user copy the start and end times of one project track's entries onto another track's
 * entries, position by position. The static entry point builds a private panel, shows it in an
 * OK/Cancel dialog and then reads the two combo-box selections. The source track's times are first
 * gathered into a list of start/end pairs. These are then written onto the target's entries in
 * order, until either side runs out. Afterwards the project is marked modified and the target
 * track is reloaded through the view switcher.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import modelobjects.layout.PartitionLayout;
import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.ProjectTrack;

/**
  * Dialog panel that lets the user pick a source and a target track and copies
  * the start and end times of the source track's entries, in order, onto the
  * target track's entries. Comment entries of caption tracks are skipped.
  */
public class TimecodesCopier extends JPanel
{
  public static boolean copyTimecodes(Captionator captionator)
  {
    TimecodesCopier copier = new TimecodesCopier(captionator);
    // With no current track, the constructor skips addComponents and both combo boxes stay null,
    // so the dialog is never shown and nothing changes.
    if (copier.currentTrack == null)
      return false;

    int code = JOptionPane.showConfirmDialog(captionator.getMainWindow(), copier, "Copy Timecodes",
                 JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);

    // Cancel or closing the dialog gives a code other than OK_OPTION, which leaves both tracks
    // null and returns false below.
    ProjectTrack sourceTrack = code != JOptionPane.OK_OPTION ? null : (ProjectTrack)copier.sourceTrackChoices.getSelectedItem();
    ProjectTrack targetTrack = code != JOptionPane.OK_OPTION ? null : (ProjectTrack)copier.targetTrackChoices.getSelectedItem();

    if (sourceTrack == null || targetTrack == null)
      return false;

    // Copying a track onto itself would change nothing, so the user only gets a beep and the
    // method returns false.
    if (sourceTrack == targetTrack)
    {
      copier.getToolkit().beep();
      return false;
    }

    // The times are gathered into track-neutral pairs, so a caption track can feed an audio track
    // and the other way round.
    ArrayList trackEntries = collectSourceTimes(sourceTrack);

    copyTimesToTrack(targetTrack, trackEntries);
    // The view switcher's loadNewTrack stops editing in the current view before showing the
    // target, so the table shows the copied times.
    captionator.setProjectModified();
    captionator.viewSwitcher.loadNewTrack(targetTrack);

    return true;
  }

  public static Action makeTimecodesCopierAction(Captionator captionator)
  {
    return new TimecodesCopierAction(captionator);
  }

  private Captionator captionator;
  private ProjectTrack currentTrack;
  private Vector allTracks;
  private JComboBox sourceTrackChoices;
  private JComboBox targetTrackChoices;

  private TimecodesCopier(Captionator captionator)
  {
    this.captionator = captionator;
    collectTracks();
    if (currentTrack != null)
      addComponents();
  }

  private void collectTracks()
  {
    MagpieProject project = captionator.getCurrentProject();
    currentTrack = captionator.viewSwitcher.getCurrentTrack();
    allTracks = new Vector();
    if (project != null)
    {
      Iterator tracks = project.getTracks().iterator();
      while (tracks.hasNext())
      {
        ProjectTrack track = (ProjectTrack)tracks.next();                                               
        allTracks.add(track);
      }
    }
  }

  private void addComponents()
  {
    sourceTrackChoices = new JComboBox(allTracks);
    targetTrackChoices = new JComboBox(allTracks);

    // The source defaults to the first track and the target to the track currently shown.
    sourceTrackChoices.setSelectedIndex(0);
    targetTrackChoices.setSelectedItem(currentTrack);

    JPanel innerPanel = new JPanel();
    innerPanel.setLayout(new PartitionLayout(false,
                                             "p, p"/* columns */, 16 /* gap */));
    innerPanel.add(new JLabel("Copy from:"));
    innerPanel.add(sourceTrackChoices);

    innerPanel.add(new JLabel("Copy to:"));
    innerPanel.add(targetTrackChoices);

    innerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16),
                           BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
                                                              BorderFactory.createEmptyBorder(16, 16, 16, 16))));

    setLayout(new BorderLayout(4, 4));
    add(new JLabel("Copy timecodes from one track to another"), BorderLayout.NORTH);
       add(innerPanel, BorderLayout.SOUTH);
  }

  private static ArrayList collectSourceTimes(ProjectTrack track)
  {
    // A track that is neither a caption nor an audio track gives an empty list, so
    // copyTimesToTrack leaves the target as it was.
    if (track instanceof CaptionTrack)
      return collectCaptionTimes((CaptionTrack)track);

    if (track instanceof AudioTrack)
      return collectAudioTimes((AudioTrack)track);

    return new ArrayList();
  }

  private static ArrayList collectCaptionTimes(CaptionTrack track)
  {
    ArrayList result = new ArrayList();
    Iterator entries = track.getTrackEntries().iterator();
    while (entries.hasNext())
    {
      CaptionTrackEntry entry = (CaptionTrackEntry)entries.next();
      // Comment entries are left out so that the list's positions match the non-comment entries of
      // a caption target.
      if (entry.getIsComment())
        continue;
      result.add(new TrackEntryTimes(entry.getStartTime(), entry.getEndTime()));
    }
    return result;
  }

  private static ArrayList collectAudioTimes(AudioTrack track)
  {
    ArrayList result = new ArrayList();
    Iterator entries = track.getTrackEntries().iterator();
    while (entries.hasNext())
    {
      AudioTrackEntry entry = (AudioTrackEntry)entries.next();
      // Audio entries supply their base-media times, and the same fields receive times when an
      // audio track is the target.
      result.add(new TrackEntryTimes(entry.getBaseMediaStartTime(), entry.getBaseMediaEndTime()));
    }
    return result;
  }

  private static void copyTimesToTrack(ProjectTrack targetTrack, ArrayList sourceTimes)
  {
    if (targetTrack instanceof CaptionTrack)
      copyTimesToCaptionTrack((CaptionTrack)targetTrack, sourceTimes);
    else if (targetTrack instanceof AudioTrack)
      copyTimesToAudioTrack((AudioTrack)targetTrack, sourceTimes);
  }

  private static void copyTimesToCaptionTrack(CaptionTrack targetTrack, ArrayList sourceTimes)
  {
    Iterator entries = targetTrack.getTrackEntries().iterator();
    Iterator entryTimes = sourceTimes.iterator();
    // Entries are paired by position. With 5 source times and 3 target entries, the 3 entries are
    // updated and the last 2 times are ignored. With fewer times than entries, the extra entries
    // keep their old times.
    while (entries.hasNext() && entryTimes.hasNext())
    {
      CaptionTrackEntry entry = (CaptionTrackEntry)entries.next();
      // The comment check comes before entryTimes.next(), so a comment entry uses up no source
      // time and the next real entry receives it.
      if (entry.getIsComment())
        continue;
      TrackEntryTimes times = (TrackEntryTimes)entryTimes.next();
      entry.setStartTime(times.startTime);
      entry.setEndTime(times.endTime);
    }
  }

  private static void copyTimesToAudioTrack(AudioTrack targetTrack, ArrayList sourceTimes)
  {
    Iterator entries = targetTrack.getTrackEntries().iterator();
    Iterator entryTimes = sourceTimes.iterator();
    while (entries.hasNext() && entryTimes.hasNext())
    {
      AudioTrackEntry entry = (AudioTrackEntry)entries.next();
      TrackEntryTimes times = (TrackEntryTimes)entryTimes.next();
      entry.setBaseMediaStartTime(times.startTime);
      entry.setBaseMediaEndTime(times.endTime);
    }
  }

  /**
   * Holds one entry's start and end time between the collecting step and the copying step.
   */
  private static class TrackEntryTimes
  {
    public final double startTime;
    public final double endTime;

    TrackEntryTimes(double startTime, double endTime)
    {
      this.startTime = startTime;
      this.endTime = endTime;
    }
  }

  static class TimecodesCopierAction extends AbstractAction
  {
    private Captionator captionator;

    TimecodesCopierAction(Captionator captionator)
    {
      super("Copy timecodes...");
      this.captionator = captionator;
    }

    public void actionPerformed(ActionEvent event)
    {
      // Editing is stopped before the copy begins, so the copy does not run while a cell is still
      // being edited.
      captionator.stopEditing();
      copyTimecodes(captionator);
    }
  }
}
