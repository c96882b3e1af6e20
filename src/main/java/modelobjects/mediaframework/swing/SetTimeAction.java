/*
 * Stamps the media player's current time as the start of the selected segment; for segment 0 the
 * caption's own time is set as well, and its row in the track view is redrawn. With or without a
 * controller, it then refreshes the actions, redraws the row and writes the caption back.
 */
package modelobjects.mediaframework.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import modelobjects.mediaframework.MediaController;

class SetTimeAction extends AbstractAction
{
	private final SegmentPanel		panel;
	
	SetTimeAction(SegmentPanel panel, String text)
	{
		super(text);
		this.panel = panel;
	}
	
	public void
	actionPerformed(ActionEvent event)
	{
		int	row = panel.table.getSelectedRow();
		
		if(row != -1)
		{
			MediaController	mediaController = panel.getMediaController();
			SegmentEntry	entry = panel.getSegmentEntry(row);
			
			if(mediaController != null)
			{
				double	time = mediaController.getTimeIndex();
				entry.setStartTime(time);
			
				if(row == 0 && panel.activeCaptionEntry != null)
				{
					panel.activeCaptionEntry.setTime(time);
					int	captionRow = panel.captionTrackView.table.getSelectedRow();
					panel.captionTrackView.tableModel.rowChanged(captionRow);
				}
			}
			
			panel.enableRowActions();
			panel.tableModel.rowChanged(row);
			panel.updateCaptionTrackEntry();
		}
	}
}
