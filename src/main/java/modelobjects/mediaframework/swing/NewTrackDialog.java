/*
 * Runs a modal Swing dialog that collects a track name, a track kind (captions or audio
 * descriptions) and a language, then does one of three jobs: builds new project tracks, imports
 * them from a file in one of several caption formats, or renames and relocalizes an existing
 * track. Each of the three static entry points builds the dialog through the private constructor,
 * starts a background LocaleLoader that fills the language combo box, shows the dialog modally
 * and, once it is hidden, reads the changesApplied flag set by the OK action. The OK action checks
 * the input while the dialog is still open. After it closes, createTracksFromSpecification turns
 * the widget state into tracks, either by cloning entries from a prototype track or by parsing an
 * import file. The item listener on the track-type radio buttons keeps the card layout, the
 * default track name and the enabled import formats in step with the chosen kind.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import modelobjects.mediaframework.export.DFXPImporter;
import modelobjects.mediaframework.export.PlainTextImporter;
import modelobjects.mediaframework.export.QuickTimeTextImporter;
import modelobjects.mediaframework.export.RealTextImporter;
import modelobjects.mediaframework.export.SamiImporter;
import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.AudioTrackEntry;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.ProjectTrack;

/**
 * NewTrackDialog is the modal dialog used to create new captions or audio
 *  description tracks, edit properties associated with existing tracks, or
 *  import a track from a file.
 */
public class NewTrackDialog extends JDialog implements ItemListener
    {
    // Data collected from the dialog
    Captionator captionator;
    /**
     * Project whose tracks fill the two prototype combo boxes and are scanned by the duplicate
     * check; the constructor accepts null here, in which case both prototype lists start empty.
     */
    MagpieProject project;
    
    /**
     * Makes the caption and audio buttons exclusive. Which one is selected decides the card shown,
     * the default name, the import options and the kind of track built.
     */
    ButtonGroup trackTypeButtonGroup;
    JRadioButton captionTrackRadioButton;
    JRadioButton audioTrackRadioButton;
    
    JTextField trackNameField;
    /**
     * Starts with one placeholder string and later receives a model of LocaleWrapper items from
     * LocaleLoader; until that happens getTrackLocale falls back to the default locale.
     */
    JComboBox localeField;
  /**
   * Locale of the track being edited; it stays null for new or imported tracks, which makes
   * LocaleLoader preselect the default locale instead.
   */
  Locale trackLocale;
  // The track that editTrack opened the dialog for, which is no duplicate of itself
  ProjectTrack editedTrack;
    
    /**
     * Groups the five import format buttons so at most one is selected; plain text is preselected
     * in the constructor and is what createTracksFromSpecification sees if the user changes
     * nothing.
     */
    ButtonGroup importTypeButtonGroup;
    JRadioButton importPlainTextRadioButton;
    JRadioButton importRealTextRadioButton;
    JRadioButton importQtTextRadioButton;
    JRadioButton importSamiTextRadioButton;
    JRadioButton importDFXPTextRadioButton;
    
    /**
     * Switches detailsPanel between the cards named Caption, Audio and import; these names must
     * match the ones passed to show in the constructor and in itemStateChanged.
     */
    CardLayout cardLayout;
    JPanel detailsPanel;
    CaptionTrackDetailsPanel captionTrackPanel;
    AudioTrackDetailsPanel audioTrackPanel;
    ImportTrackPanel importTrackPanel;

    /**
     * when this is true, the user wants to import data
     */
    boolean doImport;

    /**
     * when this is true, the user clicked the "apply" button, so we
     * should apply changes, else user clicked "cancel"
     */
    boolean changesApplied;

    
    /**
     * convenience method for opening up the dialog
     */
    static public ProjectTrack[] createNewProjectTracks(Captionator captionator,
                                                        MagpieProject project) {
        // The last two arguments mark a new track (type buttons enabled, details panel shown)
        // without import, so the caption and audio cards with their cloning options apply.
        NewTrackDialog dlg = new NewTrackDialog(captionator.getMainWindow(),
                                                "Create New Project Track",
                                                true,
                                                captionator, project,
                                                true, false);
        // launch a thread to load all locales
        new LocaleLoader(dlg).start();
        // addNotify makes the dialog displayable so that validate can lay out the components and
        // getPreferredSize reports a real size; the 400 by 300 bounds are only a starting size
        // that the preferred size then replaces.
        dlg.addNotify();
        dlg.setBounds(0, 0, 400, 300);
        dlg.validate();
        dlg.setSize(dlg.getPreferredSize());
        dlg.setLocationRelativeTo(captionator.getMainWindow());
        // setVisible on this modal dialog blocks until popDown hides it, so the flag read below
        // already holds the outcome of OK or Cancel.
        dlg.setVisible(true);

        // changesApplied is set only by the OK action, after its checks pass; Cancel or Escape
        // leaves it false and the method returns null. Even after OK the returned array can be
        // null, for instance when reading the import file fails.
        if (dlg.changesApplied) {
            return dlg.createTracksFromSpecification();
            }

        return null;
    }
    
    /**
     * convenience method for opening up the dialog
     */
    static public ProjectTrack[] importNewProjectTracks(Captionator captionator,
                                                        MagpieProject project) {
        // Same sequence as createNewProjectTracks, but doImport is true, so the import card is
        // shown and the tracks come from parsing a file chosen on that card.
        NewTrackDialog dlg = new NewTrackDialog(captionator.getMainWindow(),
                                                "Import New Project Track",
                                                true,
                                                captionator, project,
                                                true, true);
        new LocaleLoader(dlg).start();
        dlg.addNotify();
        dlg.setBounds(0, 0, 400, 300);
        dlg.validate();
        dlg.setSize(dlg.getPreferredSize());
        dlg.setLocationRelativeTo(captionator.getMainWindow());
        dlg.setVisible(true);

        if (dlg.changesApplied) {
            return dlg.createTracksFromSpecification();
            }

        return null;
    }
    
    static public boolean editTrack(Captionator captionator, MagpieProject project,
                                    ProjectTrack track) {
        // newTrack false disables the type buttons and leaves the details panel out of the layout,
        // so only the name and the language can be changed; doImport is false.
        NewTrackDialog dlg = new NewTrackDialog(captionator.getMainWindow(),
                                                "Edit Project Track Properties",
                                                true,
                                                captionator, project,
                                                false, false);

        // LocaleLoader reads trackLocale to choose its initial selection, so it starts only now.
        dlg.trackLocale = track.getLocale();
        // Set before the dialog is shown, because the OK action's duplicate check reads it while
        // the dialog is open.
        dlg.editedTrack = track;
        new LocaleLoader(dlg).start();

    dlg.captionTrackRadioButton.setSelected(track instanceof CaptionTrack);
    dlg.trackNameField.setText(track.getTrackName());
    // At this point localeField may still hold only the placeholder; LocaleLoader, started above,
    // reads trackLocale and selects the matching wrapper once its model is installed.
    dlg.localeField.setSelectedItem(track.getLocale());

        dlg.addNotify();
        dlg.setBounds(0, 0, 400, 300);
        dlg.validate();
        dlg.setSize(dlg.getPreferredSize());
        dlg.setLocationRelativeTo(captionator.getMainWindow());

    // Selecting through the group makes the chosen button the only selected one, and
    // itemStateChanged runs for any change. The field already holds the track's own name, so the
    // listener rewrites it only if it is empty or one of the two default titles.
    if (track instanceof CaptionTrack) {
      dlg.trackTypeButtonGroup.setSelected(dlg.captionTrackRadioButton.getModel(), true);
        }
    else {
      dlg.trackTypeButtonGroup.setSelected(dlg.audioTrackRadioButton.getModel(), true);
        }

        dlg.setVisible(true);

        // Only the name and the locale are written back; the track's kind cannot change here
        // because its buttons are disabled. Returns true when the track was modified and false
        // after Cancel.
        if (dlg.changesApplied) {
            String trackName = dlg.trackNameField.getText();
      Locale locale = dlg.getTrackLocale();
            
            track.setTrackName(trackName);
            track.setLocale(locale);
      
            return true;
            }

        return false;
    }
    
  /**
   * Returns true when another project track has the same locale, the same kind and the same name
   * as the current entries. Kind is only caption or not caption, so an existing audio track named
   * Captions in en_US does not clash with a new caption track named Captions in en_US, while a
   * second caption track with that name and locale does. Names are compared exactly, untrimmed and
   * case-sensitive, and the edited track itself is skipped.
   */
  private boolean isDuplicateTrack() {
    Locale locale = getTrackLocale();
    String trackName = trackNameField.getText();
    boolean isCaptions = captionTrackRadioButton.isSelected();

    ProjectTrack[] tracks = project.getTracksArray();
    for (int i = 0, n = tracks.length;  i < n;  ++i) {
      ProjectTrack track = tracks[i];

      if (track != editedTrack && track.getLocale().equals(locale) &&
          ((isCaptions == (track instanceof CaptionTrack)) &&
           track.getTrackName().equals(trackName))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the locale of the selected LocaleWrapper. It returns the default locale while the
   * combo box still shows the placeholder string, or when the selected item is not a
   * LocaleWrapper.
   */
  private Locale getTrackLocale() {
    Locale locale = Locale.getDefault();
    Object localeSelection = localeField.getSelectedItem();
    
    if (localeSelection instanceof LocaleWrapper) {
      locale = ((LocaleWrapper)localeSelection).getLocale();
    }

    return locale;
  }
  
    /**
     * Turns the dialog state into one or more tracks. It returns null when the name is empty, when
     * the import file is missing, when no import branch matches or when reading fails. The entry
     * points call it only after the modal wait, once the OK action has closed the dialog.
     */
    private ProjectTrack[] createTracksFromSpecification() {
        String trackName = trackNameField.getText();
    Locale locale = getTrackLocale();
        
    // A second guard on the inputs; returning null here makes the entry points hand back no
    // tracks.
    if (locale == null ||
        trackName == null || trackName.length() == 0) {
            return null;
        }
        
        if (doImport) {
            String filename = importTrackPanel.filenameField.getText();
            File importFile = new File(filename);
            // Checked again here because this method runs after the OK check and reads the file
            // itself.
            if (!importFile.exists()) {
                return null;
            }
            
            // The format branches are tried in order; the button group keeps at most one format
            // selected, and the final else covers the case where none is.
            if (importRealTextRadioButton.isSelected()) {
                try {
                    // The RealText and QtText importers return a list of caption entries, which
                    // are copied into one new track named and localized from the dialog.
                    List entries = RealTextImporter.importRealText(importFile);
                    CaptionTrack track = new CaptionTrack(trackName, locale);
                    for (int i = 0, n = entries.size();  i < n;  ++i) {
                        track.addCaptionTrackEntry((CaptionTrackEntry)entries.get(i));
             }
                    
                    return new ProjectTrack[] { track };
                }
                catch (IOException ioe) {
                    showMessage("Import Track Error",
                                "Error reading file: \n" + ioe.getMessage());
                    return null;
                }
            }
            else if (importQtTextRadioButton.isSelected()) {
                try {
                    List entries = QuickTimeTextImporter.importQtText(importFile);
                    CaptionTrack track = new CaptionTrack(trackName, locale);
                    for (int i = 0, n = entries.size();  i < n;  ++i) {
                        track.addCaptionTrackEntry((CaptionTrackEntry)entries.get(i));
                    }
                    
                    return new ProjectTrack[] { track };
                }
                catch (IOException ioe) {
                    showMessage("Import Track Error",
                                "Error reading file: \n" + ioe.getMessage());
                    return null;
                }
            }
            else if (importSamiTextRadioButton.isSelected()) {
                try {
                    // SAMI files can hold several tracks, so every returned track is kept, renamed
                    // with the dialog's name as a prefix and given the dialog's locale; a file
                    // track called en with the name Main becomes Main.en. The captionator's
                    // current project is passed to the importer, not the project field.
                    MagpieProject project = captionator.getCurrentProject();
                    Collection tracksColl = SamiImporter.importSami(project, importFile);
                    ArrayList tracksList = new ArrayList(tracksColl);
                    CaptionTrack[] tracks = new CaptionTrack[tracksList.size()];
                    for (int i = 0, n = tracksList.size();  i < n;  ++i) {
                        CaptionTrack track = (CaptionTrack)tracksList.get(i);
                        track.setTrackName(trackName + "." + track.getTrackName());
                        track.setLocale(locale);
                        tracks[i] = track;
                    }
                    
                    return tracks;
                }
                catch (IOException ioe) {
                    showMessage("Import Track Error",
                                "Error reading file: \n" + ioe.getMessage());
                    return null;
                }
            }
            else if (importDFXPTextRadioButton.isSelected()) {
                // Handled the same way as SAMI, with the same name prefix and locale override; the
                // button for this format is disabled in the constructor.
                try {
                    MagpieProject project = captionator.getCurrentProject();
                    Collection tracksColl = DFXPImporter.importDFXP(project, importFile);
                    ArrayList tracksList = new ArrayList(tracksColl);
                    CaptionTrack[] tracks = new CaptionTrack[tracksList.size()];
                    for (int i = 0, n = tracksList.size();  i < n;  ++i) {
                        CaptionTrack track = (CaptionTrack)tracksList.get(i);
                        track.setTrackName(trackName + "." + track.getTrackName());
                        track.setLocale(locale);
                        tracks[i] = track;
                    }
                    
                    return tracks;
                }
                catch (IOException ioe) {
                    showMessage("Import Track Error",
                                "Error reading file: \n" + ioe.getMessage());
                    return null;
                }
            }
            else if (importPlainTextRadioButton.isSelected()) {
                // Plain text is the only format that can produce an audio track; the caption or
                // audio type button picks which PlainTextImporter method parses the file.
                if (captionTrackRadioButton.isSelected()) {
                    try {
                        List entries =
                            PlainTextImporter.importCaptionTrack(importFile);
                        CaptionTrack track = new CaptionTrack(trackName, locale);
                        for (int i = 0, n = entries.size();  i < n;  ++i) {
                            track.addCaptionTrackEntry((CaptionTrackEntry)entries.get(i));
                        }
                        
                        return new ProjectTrack[] { track };
                    }
                    catch (IOException ioe) {
                        showMessage("Import Track Error",
                                    "Error reading file: \n" + ioe.getMessage());
                        return null;
                    }
                }
                else {
                    try {
                        List entries =
                            PlainTextImporter.importAudioTrack(importFile);
                        AudioTrack track = new AudioTrack(trackName, locale);
                        for (int i = 0, n = entries.size();  i < n;  ++i) {
                            track.addAudioTrackEntry((AudioTrackEntry)entries.get(i));
                        }

                        return new ProjectTrack[] { track };
                    }
                    catch (IOException ioe) {
                        // This branch prints the exception to standard output and returns null
                        // without showing a message dialog, unlike the caption branches.
                        System.out.println(ioe);
                        return null;
                    }
                }
            }
            else {
                return null;
            }
        }
        else {
            // Not importing: build a new track of the chosen kind, either blank or cloned from a
            // prototype.
            if (captionTrackRadioButton.isSelected()) {
                CaptionTrack track = new CaptionTrack(trackName, locale);
                // A new caption track starts with an empty speaker list before any entries are
                // added.
                track.setSpeakers(new ArrayList());
                
                // see if we need to clone another track
                if (captionTrackPanel.cloneOtherTrackCheckBox.isSelected()) {
                    boolean cloneStartTimes = captionTrackPanel.cloneStartTimesCheckBox.isSelected();
                    boolean cloneSpeakers = captionTrackPanel.cloneSpeakersCheckBox.isSelected();
                    boolean cloneCaptions = captionTrackPanel.cloneCaptionsCheckBox.isSelected();
                    CaptionTrack prototype = (CaptionTrack)captionTrackPanel.basedOnTrackChoice.getSelectedItem();
                    System.out.println("cloning track " + prototype);
                    
                    cloneCaptionTrack(track, prototype,
                                      cloneStartTimes, cloneSpeakers, cloneCaptions);
                }
                else {
                    // Without a prototype the track gets a single empty entry.
                    track.addTrackEntry(new CaptionTrackEntry());
                }
                
                return new ProjectTrack[] { track };
            }
            else {
                AudioTrack track = new AudioTrack(trackName, locale);
                
                // see if we need to clone another track
                if (audioTrackPanel.cloneOtherTrackCheckBox.isSelected()) {
                    boolean cloneStartTimes = audioTrackPanel.cloneStartTimesCheckBox.isSelected();
                    boolean cloneAudioResources = audioTrackPanel.cloneAudioResourcesCheckBox.isSelected();
                    boolean cloneTranscriptions = audioTrackPanel.cloneTranscriptionsCheckBox.isSelected();
                    AudioTrack prototype = (AudioTrack)audioTrackPanel.basedOnTrackChoice.getSelectedItem();
                    System.out.println("cloning track " + prototype);
                    
                    cloneAudioTrack(track, prototype,
                                    cloneStartTimes, cloneAudioResources, cloneTranscriptions);
                }
                else {
                    // Without a prototype the audio track also gets a single empty entry.
                    track.addTrackEntry(new AudioTrackEntry());
                }
                
                return new ProjectTrack[] { track };
            }
        }
    }
    
    /**
     * Constructor is private because dialog is only displayed
     * using convenience methods above.
     *
     * @param newTrack true if creating a new track, false if editing an
     * existing track
     * @param doImport true if user should import file, otherwise create or edit track
     */
    private NewTrackDialog(JFrame mainWindow, String title, boolean modal,
                           Captionator captionator, MagpieProject project,
                           boolean newTrack, boolean doImport) {
        // Builds every widget, nests the panels in BorderLayouts and registers the listeners. The
        // final setSelected call triggers itemStateChanged, which sets the first card and the
        // default name.
        super(mainWindow, title, modal);
        
        this.captionator = captionator;
        this.project = project;
        this.doImport = doImport;
        
        // get lists of existing captions and audiodescription tracks
        Vector captionTracks = new Vector();
        Vector audioTracks = new Vector();
        // Tracks are sorted into the two prototype lists by their type constant; a track of any
        // other type goes into neither list.
        if (project != null) {
            for (Iterator tracks = project.getTracks().iterator(); tracks.hasNext(); ) {
                ProjectTrack track = (ProjectTrack)tracks.next();
                if (track.getTrackType() == CaptionTrack.TRACK_TYPE) {
                    captionTracks.add(track);
                }
                else if (track.getTrackType() == AudioTrack.TRACK_TYPE) {
                    audioTracks.add(track);
                }
            }
        }
        
        // create import format options
        importTypeButtonGroup = new ButtonGroup();
        // The import buttons are dialog fields because ImportTrackPanel lays them out while
        // itemStateChanged and createTracksFromSpecification read them, so they must exist before
        // that panel is built below.
        importPlainTextRadioButton = new JRadioButton("Plain text entries separated by blank lines");
        importRealTextRadioButton = new JRadioButton("RealPlayer format (RealText)");
        importQtTextRadioButton = new JRadioButton("QuickTime format (QtText)");
        importSamiTextRadioButton = new JRadioButton("SAMI format (SAMI XML)");
        // the DFXP import option is shown but disabled
        JRadioButton myJRB = new JRadioButton("W3C DFXP format (Adobe Flash)");
        myJRB.setEnabled(false);
        importDFXPTextRadioButton = myJRB; 
        importTypeButtonGroup.add(importPlainTextRadioButton);
        importTypeButtonGroup.add(importRealTextRadioButton);
        importTypeButtonGroup.add(importQtTextRadioButton);
        importTypeButtonGroup.add(importSamiTextRadioButton);
        importTypeButtonGroup.add(importDFXPTextRadioButton);
        importTypeButtonGroup.setSelected(importPlainTextRadioButton.getModel(), true);
        
        // create panel with details for creating new track
        captionTrackPanel = new CaptionTrackDetailsPanel(this, captionTracks);
        audioTrackPanel = new AudioTrackDetailsPanel(this, audioTracks);
        importTrackPanel = new ImportTrackPanel(this);
        
        // construct radio buttons for chosing what sort of track we're making
    trackTypeButtonGroup = new ButtonGroup();
    captionTrackRadioButton = new JRadioButton("Captions");
    audioTrackRadioButton = new JRadioButton("Audio Descriptions");
    
    trackTypeButtonGroup.add(captionTrackRadioButton);
    trackTypeButtonGroup.add(audioTrackRadioButton);
    // When editing, both type buttons are disabled so the track's kind stays fixed.
    captionTrackRadioButton.setEnabled(newTrack);
    audioTrackRadioButton.setEnabled(newTrack);
        
        JPanel radioButtonPanel = new JPanel();
        radioButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        radioButtonPanel.add(captionTrackRadioButton);
        radioButtonPanel.add(audioTrackRadioButton);
        radioButtonPanel.setBorder(BorderFactory.
                                   createTitledBorder(BorderFactory.createEtchedBorder(), " Track Type "));
        
        // gather name, language/locale
        JPanel trackNamePanel = new JPanel();
        trackNameField = new JTextField(20);
    trackNamePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    trackNamePanel.add(new JLabel("Track Name: "));
    trackNamePanel.add(trackNameField);
        
        JPanel localePanel = new JPanel();
        String[] fakeContents = { "   loading language choices...       " };
        localeField = new JComboBox(fakeContents);
    localePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    localePanel.add(new JLabel("Language: "));
    localePanel.add(localeField);

        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BorderLayout());
    infoPanel.add(trackNamePanel, BorderLayout.NORTH);
    infoPanel.add(localePanel, BorderLayout.SOUTH);
        
        // put header panels at top
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.add(radioButtonPanel, BorderLayout.NORTH);
        topPanel.add(infoPanel, BorderLayout.SOUTH);
        
        // create details panels - caption, audio, and import
        detailsPanel = new JPanel();
        cardLayout = new CardLayout();
        detailsPanel.setLayout(cardLayout);
        detailsPanel.add(captionTrackPanel, "Caption");
        detailsPanel.add(audioTrackPanel, "Audio");
        detailsPanel.add(importTrackPanel, "import");
        // The import card is shown from the start, and itemStateChanged shows it again on every
        // type change while doImport holds.
        if (doImport) {
            cardLayout.show(detailsPanel, "import");
        }
        
        // put buttons for action at bottom
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new FlowLayout());
        
        Action applyChangesAction = new ApplyChangesAction(this);
        JButton applyButton = new JButton(applyChangesAction);
        applyButton.setMnemonic('o');
        bottomPanel.add(applyButton);
        
        Action cancelChangesAction = new CancelChangesAction(this);
        JButton cancelButton = new JButton(cancelChangesAction);
        cancelButton.setMnemonic('c');
        bottomPanel.add(cancelButton);

        // Escape and Enter are bound in the WHEN_IN_FOCUSED_WINDOW maps of the two buttons, so
        // they trigger Cancel or OK wherever the focus is in the dialog.
        KeyStroke cancelKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        InputMap inputMap = cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = cancelButton.getActionMap();
        if (inputMap != null && actionMap != null) {
            inputMap.put(cancelKeyStroke, "cancel");
            actionMap.put("cancel", cancelChangesAction);
            }
        KeyStroke enterKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        inputMap = applyButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        actionMap = applyButton.getActionMap();
        if (inputMap != null && actionMap != null) {
            inputMap.put(enterKeyStroke, "apply");
            actionMap.put("apply", applyChangesAction);
            }
        
        // the main panel holding everything
        JPanel mainPanel = new JPanel();
        
        mainPanel.setLayout(new BorderLayout(8, 8));
        mainPanel.add(topPanel, BorderLayout.NORTH);
        // add the "body" only to create new track window (otherwise nothing)
        if (newTrack) {
            mainPanel.add(detailsPanel, BorderLayout.CENTER);
        }
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        
        // used to keep details panel and  import options in sync
        // with caption/audio selection
        audioTrackRadioButton.addItemListener(this);
        captionTrackRadioButton.addItemListener(this);
        // Caption is the default kind; this fires itemStateChanged, which writes the default
        // caption name into the empty field and shows the caption card, or the import card when
        // importing.
        captionTrackRadioButton.setSelected(true);
        }
    
    /**
     * Runs for both the select and deselect events of the two type buttons, so one switch can call
     * it twice; the body only reads the current state, so a repeat gives the same result. A name
     * that is empty or still the other kind's default title is swapped: switching to audio turns
     * Captions into AudioDescriptions, while a name such as Intro is kept.
     */
    public void itemStateChanged(ItemEvent event) {
        final String DEFAULT_CAPTION_TITLE = "Captions";
        final String DEFAULT_AUDIO_TITLE = "AudioDescriptions";
        String trackName = trackNameField.getText();
        
        // change details panel
        if (doImport) {
            cardLayout.show(detailsPanel, "import");
        }
        else {
            if (captionTrackRadioButton.isSelected()) {
                cardLayout.show(detailsPanel, "Caption");
                // only change track name if it's the default
                if (trackName.equals("") || trackName.equals(DEFAULT_AUDIO_TITLE)) {
                    trackNameField.setText(DEFAULT_CAPTION_TITLE);
                }
            }
            else {
                cardLayout.show(detailsPanel, "Audio");
                // only change track name if it's the default
                if (trackName.equals("") || trackName.equals(DEFAULT_CAPTION_TITLE)) {
                    trackNameField.setText(DEFAULT_AUDIO_TITLE);
                }
            }
        }
        
        // If we're dealing with an audio track, the user has no
        // control over how the track is imported.
        if (audioTrackRadioButton.isSelected()) {
            // Plain text is forced because the RealText and QtText options are disabled next; the
            // SAMI and DFXP buttons are not touched here.
            importTypeButtonGroup.setSelected(importPlainTextRadioButton.getModel(), true);
            importRealTextRadioButton.setEnabled(false);
            importQtTextRadioButton.setEnabled(false);
            repaint();
        }
        else {
            importRealTextRadioButton.setEnabled(true);
            importQtTextRadioButton.setEnabled(true);
        }
    }
    
    /**
     * go away
     */
    void popDown() {
        // Hiding the modal dialog releases the setVisible call in whichever entry point opened it.
        this.setVisible(false);
    }
    
    /*
     * show a message - convenience method for invalid user input
     */
    void showMessage(String title, String message) {
        // Shows a blocking message box parented to this dialog; the dialog itself stays open, so
        // the user can correct the input.
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.OK_OPTION);
    }
    
    /**
     * Appends one new entry to track for each prototype entry, in the prototype's order, copying
     * only the field groups whose flags are set; with every flag false the new track gets as many
     * blank entries as the prototype has. Copying speakers also copies the comment flag, and
     * copying captions takes both the plain and the HTML-styled text.
     */
    void cloneCaptionTrack(CaptionTrack track,
                           CaptionTrack prototype,
                           boolean cloneStartTimes,
                           boolean cloneSpeakers,
                           boolean cloneCaptions) {
        for (Iterator entries = prototype.getTrackEntries().iterator(); entries.hasNext(); ) {
            CaptionTrackEntry protoEntry = (CaptionTrackEntry)entries.next();
            CaptionTrackEntry newEntry = new CaptionTrackEntry();
            
            if (cloneStartTimes) {
                newEntry.setStartTime(protoEntry.getStartTime());
            }
            if (cloneSpeakers) {
                newEntry.setPlainTextSpeaker(protoEntry.getPlainTextSpeaker());
                newEntry.setHtmlStyledSpeaker(protoEntry.getHtmlStyledSpeaker());
                newEntry.setIsComment(protoEntry.getIsComment());
            }
            if (cloneCaptions) {
                newEntry.setPlainTextCaption(protoEntry.getPlainTextCaption());
                newEntry.setHtmlStyledCaption(protoEntry.getHtmlStyledCaption());
            }
            
            track.addTrackEntry(newEntry);
            }
        }
    
    /**
     * Same pattern for audio tracks, with one new entry per prototype entry: the resources flag
     * copies the resource name together with its clip start and end times, and the transcriptions
     * flag copies the transcription text.
     */
    void cloneAudioTrack(AudioTrack track,
                         AudioTrack prototype,
                         boolean cloneStartTimes,
                         boolean cloneAudioResources,
                         boolean cloneTranscriptions) {
        for (Iterator entries = prototype.getTrackEntries().iterator(); entries.hasNext(); ) {
            AudioTrackEntry protoEntry = (AudioTrackEntry)entries.next();
            AudioTrackEntry newEntry = new AudioTrackEntry();
            
            if (cloneStartTimes) {
                newEntry.setBaseMediaStartTime(protoEntry.getBaseMediaStartTime());
            }
            if (cloneAudioResources) {
                newEntry.setAudioResourceName(protoEntry.getAudioResourceName());
                newEntry.setAudioClipStartTime(protoEntry.getAudioClipStartTime());
                newEntry.setAudioClipEndTime(protoEntry.getAudioClipEndTime());
            }
            if (cloneTranscriptions) {
                newEntry.setTranscriptionText(protoEntry.getTranscriptionText());
            }
            
            track.addTrackEntry(newEntry);
        }
    }

    /**
     * CaptionTrackDetailsPanel lets users describe caption-specific
     * track properties
     */
    static class CaptionTrackDetailsPanel extends JPanel implements ItemListener {
        JComboBox basedOnTrackChoice;
        JCheckBox cloneOtherTrackCheckBox;
        JCheckBox cloneStartTimesCheckBox;
        JCheckBox cloneSpeakersCheckBox;
        JCheckBox cloneCaptionsCheckBox;
        
        private final NewTrackDialog owner;
        
        /**
         * When the project has no caption tracks, nothing is added, which leaves an empty card.
         * The clone checkbox then cannot be checked, so the new track gets one blank entry.
         */
        CaptionTrackDetailsPanel(NewTrackDialog dialog, Vector otherCaptionTracks) {
            owner = dialog;
            
            cloneOtherTrackCheckBox = new JCheckBox("Use existing caption track as prototype");
            basedOnTrackChoice = new JComboBox(otherCaptionTracks);
            cloneStartTimesCheckBox = new JCheckBox("Copy start times from other track");
            cloneSpeakersCheckBox = new JCheckBox("Copy speakers from other track");
            cloneCaptionsCheckBox = new JCheckBox("Copy captions from other track");
            
            // only need these widgets when there *are* other tracks to clone
            if (otherCaptionTracks.size() > 0) {
                setLayout(new GridLayout(5, 1, 8, 8));
                add(cloneOtherTrackCheckBox);
                add(basedOnTrackChoice);
                add(cloneStartTimesCheckBox);
                add(cloneSpeakersCheckBox);
                add(cloneCaptionsCheckBox);
                
                // Start times and speakers are checked as the default copy choice; captions start
                // unchecked.
                cloneStartTimesCheckBox.setSelected(true);
                cloneSpeakersCheckBox.setSelected(true);
                
                cloneOtherTrackCheckBox.addItemListener(this);
                cloneOtherTrackCheckBox.setSelected(false);
                }
            }
        
        /**
         * Runs on each toggle of the clone checkbox and enables the prototype choice and the copy
         * options only while cloning is on. The start-time checkbox is disabled on every toggle,
         * so its checked value from the constructor stays in force.
         */
        public void itemStateChanged(ItemEvent event) {
            boolean doClone = cloneOtherTrackCheckBox.isSelected();
            basedOnTrackChoice.setEnabled(doClone);
            cloneStartTimesCheckBox.setEnabled(false);
            cloneSpeakersCheckBox.setEnabled(doClone);
            cloneCaptionsCheckBox.setEnabled(doClone);
            }
        }

    /**
     * AudioTrackDetailsPanel lets users specify audio
     * description -specific information about new tracks
     */
    static class AudioTrackDetailsPanel extends JPanel implements ItemListener {
        JComboBox basedOnTrackChoice;
        JCheckBox cloneOtherTrackCheckBox;
        JCheckBox cloneStartTimesCheckBox;
        JCheckBox cloneAudioResourcesCheckBox;
        JCheckBox cloneTranscriptionsCheckBox;
        
        private final NewTrackDialog owner;
        
        /**
         * Mirrors the caption panel: the cloning widgets are added only when the project already
         * holds audio tracks, otherwise the card is empty.
         */
        AudioTrackDetailsPanel(NewTrackDialog dialog, Vector otherAudioTracks) {
            owner = dialog;
            
            cloneOtherTrackCheckBox = new JCheckBox("Use existing audio track as prototype");
            basedOnTrackChoice = new JComboBox(otherAudioTracks);
            cloneStartTimesCheckBox = new JCheckBox("Copy start times from other track");
            cloneAudioResourcesCheckBox = new JCheckBox("Copy audio resources from other track");
            cloneTranscriptionsCheckBox = new JCheckBox("Copy transcriptions from other track");
            
            // only need these widgets when there *are* other tracks to clone
            if (otherAudioTracks.size() > 0) {
                setLayout(new GridLayout(5, 1, 8, 8));
                add(cloneOtherTrackCheckBox);
                add(basedOnTrackChoice);
                add(cloneStartTimesCheckBox);
                add(cloneAudioResourcesCheckBox);
                add(cloneTranscriptionsCheckBox);
                
                // Only start times are checked by default for audio cloning; resources and
                // transcriptions start unchecked.
                cloneStartTimesCheckBox.setSelected(true);
                
                cloneOtherTrackCheckBox.addItemListener(this);
                cloneOtherTrackCheckBox.setSelected(false);
            }
        }
        
        /**
         * Same toggle rule as the caption panel: the prototype choice, resources and
         * transcriptions follow the clone checkbox, and start times are disabled.
         */
        public void itemStateChanged(ItemEvent event) {
            boolean doClone = cloneOtherTrackCheckBox.isSelected();
            basedOnTrackChoice.setEnabled(doClone);
            cloneStartTimesCheckBox.setEnabled(false);
            cloneAudioResourcesCheckBox.setEnabled(doClone);
            cloneTranscriptionsCheckBox.setEnabled(doClone);
            }
        }

    /**
     * ImportTrackPanel lets users specify import-specific information
     * about a new track
     */
    static class ImportTrackPanel extends JPanel implements ActionListener {
        /**
         * Holds the path typed by the user or filled in by Browse; the OK action's file check and
         * createTracksFromSpecification both read it.
         */
        JTextField filenameField;
        JButton browseButton;
        
        private final NewTrackDialog owner;
        
        /**
         * Reuses the dialog's import radio buttons, so the dialog must create them before this
         * constructor runs.
         */
        ImportTrackPanel(NewTrackDialog dialog) {
            owner = dialog;
            
            filenameField = new JTextField(30);
            
            browseButton = new JButton("Browse...");
            browseButton.addActionListener(this);
            
            // the import format options panel
            JPanel outer = new JPanel();
            outer.setLayout(new BorderLayout());
            
            // put radio buttons above the filename field
            JPanel importTypePanel = new JPanel();
            importTypePanel.setLayout(new GridLayout(0, 1));
            importTypePanel.add(dialog.importPlainTextRadioButton);
            importTypePanel.add(dialog.importRealTextRadioButton);
            importTypePanel.add(dialog.importQtTextRadioButton);
            importTypePanel.add(dialog.importSamiTextRadioButton);
            importTypePanel.add(dialog.importDFXPTextRadioButton);
            importTypePanel.setBorder(BorderFactory.
                                      createTitledBorder(BorderFactory.createEtchedBorder(),
                                                         " Imported file content format "));
            outer.add(importTypePanel, BorderLayout.NORTH);
            
            // within panel add "import from" and text field...
            JPanel top = new JPanel();
            top.add(new JLabel("Import from: "));
            top.add(filenameField);
            
            // ...and browse button
            JPanel bottom = new JPanel();
            bottom.add(browseButton);
            
            outer.add(top, BorderLayout.CENTER);
            outer.add(bottom, BorderLayout.SOUTH);
            
            // install "fill" panel that sticks to top
            setLayout(new BorderLayout());
            add(outer, BorderLayout.NORTH);
        }
        
        /**
         * User clicked "Browse..." button
         */
        public void actionPerformed(ActionEvent event) {
            // display the standard file chooser
            JFileChooser fileChooser = new JFileChooser(owner.captionator.getCurrentDirectory());
            // The chooser opens in the captionator's current directory. On approval the full path
            // goes into the field, and the file's parent becomes the new current directory for
            // later browsing.
            int rc = fileChooser.showOpenDialog(owner);
            if (rc == JFileChooser.APPROVE_OPTION) {
                File importFile = fileChooser.getSelectedFile();
                filenameField.setText(importFile.getPath());
                owner.captionator.setCurrentDirectory(importFile.getParent());
            }
        }
    }

    /**
     * Action performed by "OK" button
     */
    static class ApplyChangesAction extends AbstractAction {
        private final NewTrackDialog owner;
        
        ApplyChangesAction(NewTrackDialog dialog) {
            super("OK");
            
            owner = dialog;
        }
        
        /**
         * The checks run in order and stop at the first failure, which shows a message and leaves
         * the dialog open: first a name that is blank after trimming, then a duplicate of name,
         * locale and kind, then, for imports only, a missing file. Only when all of them pass is
         * changesApplied set and the dialog hidden.
         */
        public void actionPerformed(ActionEvent event) {
            String trackName = owner.trackNameField.getText();
            
            if (trackName == null ||
                trackName.trim().length() == 0) {
                owner.showMessage("Required information",
                                  "Track Name field is required.");
            }
            else if (owner.isDuplicateTrack()) {
              owner.showMessage("Duplicate Track",
                                "Track with that name and locale already exists.");
            }
            else if (owner.doImport && !goodImportFile()) {
                owner.showMessage("Required information",
                                  "Import file not specified or not found.");
            }
            else {
                owner.changesApplied = true;
                owner.popDown();
            }
        }

        /**
         * Reports whether the typed path names something that exists; the text is used exactly as
         * typed, without trimming.
         */
        boolean goodImportFile() {
            String filename = owner.importTrackPanel.filenameField.getText();

            if (filename == null) {
                return false;
            }

            File importFile = new File(filename);
            return importFile.exists();
        }
    }
    
    /**
     * Action performed by "Cancel" button
     */
    static class CancelChangesAction extends AbstractAction {
        private final NewTrackDialog owner;
        
        CancelChangesAction(NewTrackDialog dialog) {
            super("Cancel");
            
            owner = dialog;
            }

        public void actionPerformed(ActionEvent event) {
            // Hides the dialog without setting changesApplied, so the entry points return null or
            // false.
            owner.popDown();
            }
        }

  /**
   * loads and organizes Locale data in the background and lets
   * the user continue with input
   */
  static class LocaleLoader extends Thread {
    private final NewTrackDialog owner;

    LocaleLoader(NewTrackDialog dialog) {
      super("LocaleLoader");

      owner = dialog;
      // Priority 3 is below Thread.NORM_PRIORITY, which is 5, so the loading runs at a lower
      // priority than normal threads while the user types.
      setPriority(3);
    }

    /**
     * Wraps every available locale, sorts the wrappers by display name through the TreeSet and
     * hands a finished model to the combo box on the event thread. Because compareTo looks only at
     * the display name, the TreeSet keeps a single wrapper per name, the first one added.
     */
    public void run() {
      Locale[] locales = Locale.getAvailableLocales();
      Locale initialLocale = owner.trackLocale != null ? owner.trackLocale : Locale.getDefault();
      TreeSet collectedLocaleWrappers = new TreeSet();
      LocaleWrapper initialSelection = null;

      // organize locales
      for (int i = 0, n = locales.length;  i < n;  ++i) {
        Locale locale = locales[i];
        LocaleWrapper wrapper = new LocaleWrapper(locale);
        collectedLocaleWrappers.add(wrapper);

        // The first locale equal to the initial one is remembered. If the TreeSet kept another
        // wrapper with the same display name instead, the selection still finds it, because
        // LocaleWrapper equality also compares display names only.
        if (initialSelection == null && locale.equals(initialLocale)) {
          initialSelection = wrapper;
        }
      }

      // put locales into model
      LocaleWrapper[] wrappers = new LocaleWrapper[collectedLocaleWrappers.size()];
      collectedLocaleWrappers.toArray(wrappers);
      // Final copies let the anonymous Runnable capture the model and the chosen selection.
      final DefaultComboBoxModel model = new DefaultComboBoxModel(wrappers);
      final LocaleWrapper selection = initialSelection;
      // The combo box is changed on the event thread, where the user works with it.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // Replacing the whole model drops the placeholder string, after which getTrackLocale
          // returns the selected wrapper's locale.
          owner.localeField.setModel(model);

          // select appropriate initial selection
          owner.localeField.setSelectedItem(selection);
        }
      });
    }
  }

  /**
   * LocaleWrapper provides a human-readable description of a Locale
   * instance.
   */
  static class LocaleWrapper implements Comparable {
    /**
     * The wrapped locale; it is returned by getLocale but plays no part in ordering or equality.
     */
    Locale locale;
    /**
     * Fixed at construction, this name drives sorting, equality and the text shown in the combo
     * box.
     */
    String displayName;
    
    LocaleWrapper(Locale locale) {
      this.locale = locale;
      
      // The format is the language followed by the country in parentheses, for example English
      // (United States) for a US English locale under an English default locale; a locale without
      // a country shows the language alone, such as English.
      String country = locale.getDisplayCountry();
      if (country != null && country.length() > 0) {
        displayName = locale.getDisplayLanguage() + " (" + country + ")";
      }
      else {
        displayName = locale.getDisplayLanguage();
      }
    }
    
    /**
     * Wrappers compare by String.compareTo of their display names, so ordering follows character
     * codes, with uppercase letters before lowercase ones.
     */
    public int compareTo(Object other) {
      // put non-locale wrappers at the end
      if (other instanceof LocaleWrapper) {
        LocaleWrapper that = (LocaleWrapper)other;
        return displayName.compareTo(that.displayName);
      }
      else {
        return 1;
      }
    }
    
    public String toString() {
      return displayName;
    }
    
    public Locale getLocale() {
      return locale;
    }
    
    /**
     * Consistent with compareTo: two wrappers with equal display names are equal, whatever their
     * locale objects are.
     */
    public boolean equals(Object other) {
      if (other instanceof LocaleWrapper) {
        LocaleWrapper that = (LocaleWrapper)other;
        return displayName.equals(that.displayName);
      }
      
      return false;
    }
  }
  }
