package modelobjects.mediaframework.swing;

import java.awt.Font;

import javax.swing.table.TableCellEditor;
import javax.swing.text.AttributeSet;

import modelobjects.mediaframework.project.MagpieProject;

/**
 * This is the editor for speaker rows of a CaptionTrackView. 
 */
public class SpeakerCellEditor extends CaptionCellEditor implements TableCellEditor {

//==============================================================================
public SpeakerCellEditor(CaptionTrackView captionTrackView, StyleBar stylebar)
{
   super(captionTrackView, stylebar);
}

//------------------------------------------------------------------------------
protected AttributeSet getDefaultStyles()
{
   // Speaker rows take their default styles from the project's speaker settings.
   MagpieProject		project = getProject();

   return project.getDefaultSpeakerStyles();
}

//------------------------------------------------------------------------------
protected Font getDefaultFont()
{
   // Speaker rows take their default font from the project's speaker settings.
   return getProject().getDefaultSpeakerFont();
}
//------------------------------------------------------------------------------
// For this type of editor, the row height stays fixed, unlike the other editors
protected void adjustRowHeight()
{
}

} // end SpeakerCellEditor class
