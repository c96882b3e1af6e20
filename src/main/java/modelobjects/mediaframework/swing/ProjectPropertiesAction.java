/*
 * Edits the current project's properties in an OK/Cancel dialog and writes them back on OK.
 * actionPerformed first ends any cell edit, then builds a PropertiesPanel. The panel loads the
 * base media name, the layout and the default caption and speaker styles into its fields and into
 * two sample text panes edited through a StyleBar. On OK, apply stores these values as project
 * properties and clears the project's cached default styles. It then passes the old and new styles
 * to the Captionator so the tracks show the change.
 */
package modelobjects.mediaframework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.project.MagpieProject;

/**
 * File > Properties: the base media file, the video and caption area sizes, and the default
 * caption and speaker styles of the current project.
 */
class ProjectPropertiesAction extends AbstractAction
{
    private final Captionator captionator;

    ProjectPropertiesAction(Captionator captionator, String name)
    {
        super(name);
        this.captionator = captionator;
    }

    public void actionPerformed(ActionEvent e)
    {
        // With no project open, the action does nothing.
        if( captionator.getCurrentProject() == null )
            return;
        // Ends any cell edit in progress before the project is read and changed.
        captionator.stopEditing();
        PropertiesPanel panel = new PropertiesPanel(captionator);
        int rc = JOptionPane.showConfirmDialog(captionator.getMainWindow(), panel,
            "Project Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Only OK calls apply; on Cancel the panel is dropped and apply's writes never happen.
        if( rc == JOptionPane.OK_OPTION )
            panel.apply();
    }

    static class PropertiesPanel extends JPanel
    {
        final Captionator captionator;
        final MagpieProject project;
        final JTextField baseMediaField = new JTextField(30);
        final LayoutPropertiesPanel layoutPanel = new LayoutPropertiesPanel();
        final StyleBar styleBar = new StyleBar();
        /**
         * Each sample pane shows styled sample text; the attributes of its first character and
         * paragraph are later read back as the chosen style.
         */
        final JTextPane captionSample = styleBar.makeSampleTextPane();
        final JTextPane speakerSample = styleBar.makeSampleTextPane();

        PropertiesPanel(Captionator captionator)
        {
            this.captionator = captionator;
            this.project = captionator.getCurrentProject();
            baseMediaField.setText(project.getBaseMediaResourceName());
            layoutPanel.setProject(project);
            showStyles(captionSample, project.getDefaultCaptionStyles());
            showStyles(speakerSample, project.getDefaultSpeakerStyles());

            JButton browseButton = new JButton("Browse...");
            // Browsing relies on the media player's file prompt, so the button is disabled when
            // there is no player.
            browseButton.setEnabled(captionator.mediaPlayer != null);
            browseButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    String media = PropertiesPanel.this.captionator.mediaPlayer
                        .promptForMovieFilename(PropertiesPanel.this.captionator.getMainWindow());
                    if( media != null )
                    {
                        // A file in the project folder is named by its name alone.
                        File mediaFile = new File(media);
                        File dir = project.getProjectDirectory();
                        baseMediaField.setText(mediaFile.getParentFile().equals(dir)
                            ? mediaFile.getName() : mediaFile.getPath());
                    }
                }
            });
            JPanel mediaPanel = new JPanel(new BorderLayout(4, 4));
            mediaPanel.add(new JLabel("Base media file:"), BorderLayout.WEST);
            mediaPanel.add(baseMediaField, BorderLayout.CENTER);
            mediaPanel.add(browseButton, BorderLayout.EAST);

            JPanel samples = new JPanel(new GridLayout(2, 2, 4, 4));
            samples.add(new JLabel("Default caption style:"));
            samples.add(styleBar.makeSampleArea(captionSample));
            samples.add(new JLabel("Default speaker style:"));
            samples.add(styleBar.makeSampleArea(speakerSample));
            JPanel stylePanel = new JPanel(new BorderLayout(4, 4));
            stylePanel.add(styleBar, BorderLayout.NORTH);
            stylePanel.add(samples, BorderLayout.CENTER);
            stylePanel.setBorder(BorderFactory.createEtchedBorder());

            setLayout(new BorderLayout(8, 8));
            add(mediaPanel, BorderLayout.NORTH);
            add(layoutPanel, BorderLayout.CENTER);
            add(stylePanel, BorderLayout.SOUTH);
        }

        static void showStyles(JTextPane sample, AttributeSet styles)
        {
            StyledDocument doc = sample.getStyledDocument();
            // Character attributes replace the pane's own (true), while paragraph attributes such
            // as alignment are merged into what the pane already has (false).
            doc.setCharacterAttributes(0, doc.getLength(), styles, true);
            doc.setParagraphAttributes(0, doc.getLength(), styles, false);
        }

        /**
         * Writes the dialog's values into the project's properties, then shows the new styles
         * in every caption track.
         */
        void apply()
        {
            // The old styles are captured before any property changes, so applyStyleChanges can
            // compare them with the new ones.
            AttributeSet oldCaptionStyles = project.getDefaultCaptionStyles();
            AttributeSet oldSpeakerStyles = project.getDefaultSpeakerStyles();
            String baseMedia = baseMediaField.getText().trim();
            // An empty field, or one that repeats the current name, leaves the base media as it
            // is; only a new name is stored and later restarts playback.
            boolean newMedia = baseMedia.length() > 0 &&
                !baseMedia.equals(project.getBaseMediaResourceName());
            if( newMedia )
                project.setBaseMediaResourceName(baseMedia);
            layoutPanel.applyLayoutChanges();
            writeStyles("caption.", captionSample);
            writeStyles("speaker.", speakerSample);
            // Runs only after both writeStyles calls and before the new default styles are fetched
            // for applyStyleChanges.
            project.decacheDefaultStyles();
            captionator.applyStyleChanges(oldCaptionStyles, project.getDefaultCaptionStyles(),
                                          oldSpeakerStyles, project.getDefaultSpeakerStyles());
            captionator.setProjectModified();
            captionator.enableProjectActions();
            // Playback restarts only when the media name changed and a media player exists.
            if( newMedia && captionator.mediaPlayer != null )
                captionator.playBaseMedia();
        }

        /**
         * Each style the sample defines becomes a property in the form MagpieProject reads.
         */
        void writeStyles(String prefix, JTextPane sample)
        {
            StyledDocument doc = sample.getStyledDocument();
            // Only the first character run and the first paragraph are read, so the style is taken
            // from the start of the sample.
            AttributeSet attrs = doc.getCharacterElement(0).getAttributes();
            AttributeSet para = doc.getParagraphElement(0).getAttributes();
            // A property is written only when its attribute is set on that run; an unset attribute
            // leaves the project's existing property untouched.
            if( attrs.getAttribute(StyleConstants.FontFamily) != null )
                project.setProperty(prefix + "fontFamily", StyleConstants.getFontFamily(attrs));
            if( attrs.getAttribute(StyleConstants.FontSize) != null )
                project.setProperty(prefix + "fontSize",
                                    Integer.toString(StyleConstants.getFontSize(attrs)));
            if( attrs.getAttribute(StyleConstants.Foreground) != null )
                project.setProperty(prefix + "textColor", colorString(StyleConstants.getForeground(attrs)));
            if( attrs.getAttribute(StyleConstants.Background) != null )
                project.setProperty(prefix + "textBackground", colorString(StyleConstants.getBackground(attrs)));
            if( attrs.getAttribute(StyleConstants.Bold) != null )
                project.setProperty(prefix + "bold", String.valueOf(StyleConstants.isBold(attrs)));
            if( attrs.getAttribute(StyleConstants.Italic) != null )
                project.setProperty(prefix + "italic", String.valueOf(StyleConstants.isItalic(attrs)));
            if( attrs.getAttribute(StyleConstants.Underline) != null )
                project.setProperty(prefix + "underline", String.valueOf(StyleConstants.isUnderline(attrs)));
            if( para.getAttribute(StyleConstants.Alignment) != null )
            {
                // Any alignment other than right or center, including justified, is stored as
                // left.
                int alignment = StyleConstants.getAlignment(para);
                project.setProperty(prefix + "alignment",
                    alignment == StyleConstants.ALIGN_RIGHT ? "right" :
                    alignment == StyleConstants.ALIGN_CENTER ? "center" : "left");
            }
        }

        static String colorString(Color c)
        {
            // Gives lower-case six-digit hex of the RGB bits with alpha masked off; opaque red
            // (0xFFFF0000) becomes #ff0000.
            return String.format("#%06x", Integer.valueOf(c.getRGB() & 0xFFFFFF));
        }
    }
}
