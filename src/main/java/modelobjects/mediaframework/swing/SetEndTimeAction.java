package modelobjects.mediaframework.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import modelobjects.mediaframework.MediaController;

/**
 * Sets an end time from the media player.
 */
class SetEndTimeAction extends AbstractAction
{
	private final SegmentPanel		panel;
	
	SetEndTimeAction(SegmentPanel panel, String text)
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
			SegmentEntry	entry;
			int				captionRow;
			
			if(mediaController != null)
			{
				double	time = mediaController.getTimeIndex();
				
				// During playback with row 0 selected and a caption row above 0, the time goes to
				// the caption before it in the caption track view. Otherwise, during playback it goes
				// to the segment before the selected one, clamped at row 0.
				if(row == 0 && panel.captionator.isPlaying() && (captionRow = panel.captionTrackView.table.getSelectedRow()) > 0)
				{ panel.captionTrackView.setRowEndTime(captionRow - 1, time); }
				else
				{
					if(panel.captionator.isPlaying())
					{ row = Math.max(0, row-1); }
					
					entry = panel.getSegmentEntry(row);
					entry.setEndTime(time);
				}
			}
			
			panel.enableRowActions();
			panel.tableModel.rowChanged(row);
			panel.updateCaptionTrackEntry();
		}
	}
}
