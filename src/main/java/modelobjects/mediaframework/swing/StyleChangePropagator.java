package modelobjects.mediaframework.swing;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import modelobjects.mediaframework.project.CaptionInfo;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.CaptionTrackEntry;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.ProjectTrack;
import modelobjects.util.TagLanguageParser;

/**
 * Propagates style changes through HTML-rich captions
 * of a MagpieProject.
 */
public class StyleChangePropagator
{

    public StyleChangePropagator( Captionator captionator )
    {
        this.captionator = captionator;
        htmlTranslator = new SimpleHtmlTranslator();
    }
    
    /**
     * Apply style changes throughout all caption tracks
     * of the current project.
     */
    public void applyStyleChanges( AttributeSet oldCaptionStyles,
                                   AttributeSet newCaptionStyles,
                                   AttributeSet oldSpeakerStyles,
                                   AttributeSet newSpeakerStyles )
    {
        // A current project is required. Tracks that are not caption tracks are skipped.
        MagpieProject project = 
            captionator.getCurrentProject();
        List tracks = project.getTracks();
        for ( int i = 0, n = tracks.size();  i < n;  ++i )
        {
            ProjectTrack track = ( ProjectTrack ) tracks.get( i );
            if ( track instanceof CaptionTrack )
                applyStyleChanges
                    ( (CaptionTrack) track,
                      oldCaptionStyles, newCaptionStyles,
                      oldSpeakerStyles, newSpeakerStyles );
        }
    }

    /**
     * Apply style changes throughout the caption track.
     */
    public void applyStyleChanges( CaptionTrack track,
                                   AttributeSet oldCaptionStyles,
                                   AttributeSet newCaptionStyles,
                                   AttributeSet oldSpeakerStyles,
                                   AttributeSet newSpeakerStyles )
    {
        List entries = track.getTrackEntries();
        for ( int i = 0, numEntries = entries.size();  
              i < numEntries;  ++i )
        {

            CaptionTrackEntry captionTrackEntry = 
                ( CaptionTrackEntry ) entries.get( i );
            // The entry's own text goes through the CaptionInfo overload, then each of its
            // segments. A null segment list means the entry has no segments.
            applyStyleChanges
                ( captionTrackEntry,
                  oldCaptionStyles, newCaptionStyles,
                  oldSpeakerStyles, newSpeakerStyles );
            List segments = captionTrackEntry.getCaptionSegments();
            if ( segments != null )
            {
                for ( int j = 0, numSegs = segments.size(); 
                      j < numSegs;  ++j )
                {
                    CaptionInfo captionSegment = (CaptionInfo)
                        segments.get( j );
                    applyStyleChanges
                        ( captionSegment,
                          oldCaptionStyles, newCaptionStyles,
                          oldSpeakerStyles, newSpeakerStyles );
                }
            }
        }
    }

    /**
     * Apply style changes to a caption segment.
     */
    void applyStyleChanges( CaptionInfo captionInfo,
                            AttributeSet oldCaptionStyles,
                            AttributeSet newCaptionStyles,
                            AttributeSet oldSpeakerStyles,
                            AttributeSet newSpeakerStyles )
    {
        // Both are converted before either is stored. If one fails with an IO or tag-format
        // error, the error is printed and the speaker and caption are left as they were.
        try
        {
            String convertedSpeaker =  applyChanges
                ( captionInfo.getHtmlStyledSpeaker(),
                  oldSpeakerStyles,  newSpeakerStyles );
            String convertedCaption = applyChanges
                ( captionInfo.getHtmlStyledCaption(),
                  oldCaptionStyles, newCaptionStyles );
            captionInfo.setHtmlStyledSpeaker( convertedSpeaker );
            captionInfo.setHtmlStyledCaption( convertedCaption );
        }
        catch ( IOException ioe )
        {
            System.out.println( "Error applying style changes: " + ioe );
        }
        catch ( TagLanguageParser.TagFormatException tagException )
        {
            System.out.println( "Error applying style changes: " + tagException );
        }
    }

    /**
     * Convert an HTML-rich string based on style changes.
     * Generate an equivalent but revised HTML string that
     * incorporates the changes.
     *
     * @param originalHtml the original String containing
     *        simple HTML markup.
     * @param oldStyles the collection of styles to be changed.
     * @param newStyles the set of new styles intended to replace
     *        the old ones.
     * @return a new HTML string that is equivalent to originalHtml,
     *        but using the new styles instead of the old.
     * @throws IOException
     *    if the HTML cannot be read.
     * @throws TagFormatException 
     *    if there is a problem with the format of an HTML tag
     *    in originalHtml.
     */
    String applyChanges( String originalHtml,
                         AttributeSet oldStyles,
                         AttributeSet newStyles )
        throws IOException, TagLanguageParser.TagFormatException
    {
        StyledDocument doc = htmlTranslator.translateHtml( originalHtml, oldStyles );

        // Translate paragraph alignment
        int docLength = doc.getLength();
        SimpleAttributeSet changes = null;
        // Alignment is rewritten for the whole document only when old and new alignment differ.
        // With replace set to false, other paragraph attributes are kept.
        if ( StyleConstants.getAlignment( oldStyles ) != 
             StyleConstants.getAlignment( newStyles ) )
        {
            changes = new SimpleAttributeSet();
            StyleConstants.setAlignment
                ( changes, StyleConstants.getAlignment( newStyles ) );
            doc.setParagraphAttributes( 0, docLength, changes, false );
        }

        // Translate character-level styles
        Element elem = null;
        // The loop walks character runs, each iteration jumping to the end of the current run. The
        // break stops it if a run would not advance pos, which would otherwise repeat forever.
        for ( int pos = 0;  pos < docLength;  pos = elem.getEndOffset() )
        {
            elem = doc.getCharacterElement( pos );
            if ( ( elem == null ) ||
                 ( elem.getEndOffset() == pos ) )
                break;
            AttributeSet elemAttributes = elem.getAttributes();
            // An attribute of a run is changed only where the run still has the old style's value
            // and the new value differs. Runs styled otherwise keep their own value. For example,
            // with old size 12 and new size 14, a run at 12 becomes 14 and a run at 18 stays 18.
            changes = new SimpleAttributeSet();

            // Assume no changes unless otherwise seen
            boolean changesMade = false;

            // Propagate background color change
            Color background = StyleConstants.getBackground( elemAttributes );
            // StyleConstants getters return a default when an attribute is unset, so these colors
            // and the font family below are never null.
            if ( background.equals( StyleConstants.getBackground( oldStyles ) ) &&
                 !background.equals( StyleConstants.getBackground( newStyles ) ) )
            {
                StyleConstants.setBackground
                    ( changes,
                      StyleConstants.getBackground
                      ( newStyles ) );
                changesMade = true;
            }
                
            // Propagate foreground color change
            Color foreground = StyleConstants.getForeground( elemAttributes );
            if ( foreground.equals( StyleConstants.getForeground( oldStyles ) ) &&
                 !foreground.equals( StyleConstants.getForeground( newStyles ) ) )
            {
                StyleConstants.setForeground( changes, StyleConstants.getForeground
                                              ( newStyles ) );
                changesMade = true;
            }
                
            // Propagate font-family change
            String fontFamily = StyleConstants.getFontFamily( elemAttributes );
            if ( fontFamily.equals( StyleConstants.getFontFamily( oldStyles ) ) &&
                 !fontFamily.equals( StyleConstants.getFontFamily( newStyles ) ) )
            {
                StyleConstants.setFontFamily
                    ( changes, StyleConstants.getFontFamily( newStyles ) );
                changesMade = true;
            }
                
            // Propagate font-size change
            int fontSize = StyleConstants.getFontSize( elemAttributes );
            if ( ( fontSize == StyleConstants.getFontSize( oldStyles ) ) &&
                 ( fontSize != StyleConstants.getFontSize( newStyles ) ) )
            {
                StyleConstants.setFontSize
                    ( changes, StyleConstants.getFontSize( newStyles ) );
                changesMade = true;
            }
                
            // Propagate boldness change
            boolean bold = StyleConstants.isBold( elemAttributes );
            if ( ( bold == StyleConstants.isBold( oldStyles ) ) && 
                 ( bold != StyleConstants.isBold( newStyles ) ) )
            {
                StyleConstants.setBold
                    ( changes, StyleConstants.isBold( newStyles ) );
                changesMade = true;
            }
                
            // Propagate italics change
            boolean italic = StyleConstants.isItalic( elemAttributes );
            if ( ( italic == StyleConstants.isItalic( oldStyles ) ) &&
                 ( italic != StyleConstants.isItalic( newStyles ) ) )
            {
                StyleConstants.setItalic
                    ( changes, StyleConstants.isItalic( newStyles ) );
                changesMade = true;
            }
                
            // Propagate underline change
            boolean underline = StyleConstants.isUnderline( elemAttributes );
            if ( ( underline == StyleConstants.isUnderline( oldStyles ) ) &&
                 ( underline != StyleConstants.isUnderline( newStyles ) ) )
            {
                StyleConstants.setUnderline
                    ( changes, StyleConstants.isUnderline( newStyles ) );
                changesMade = true;
            }
                
            // Only the attributes collected in changes are merged into the run; the rest of its
            // styling is kept.
            if ( changesMade )
                doc.setCharacterAttributes
                    ( elem.getStartOffset(), 
                      elem.getEndOffset() - elem.getStartOffset(), 
                      changes, false );
        }

        // The HTML is always rewritten from the document, even when nothing was changed.
        return CaptionHtmlWriter.writeDocument( doc );
    }

    Captionator captionator;
    SimpleHtmlTranslator htmlTranslator;
}
