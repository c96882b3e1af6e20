/*
 * Seeks the media player to the start time of the segment row selected in the panel's table.
 */
package modelobjects.mediaframework.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import modelobjects.mediaframework.MediaController;

class GotoTimeAction extends AbstractAction
{
	private final SegmentPanel		panel;
	
	GotoTimeAction(SegmentPanel panel, String text)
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
			SegmentEntry	entry = panel.getSegmentEntry(row);
			MediaController	mediaController = panel.getMediaController();
			
			if(mediaController != null)
			{
				double	maxTime = (double) mediaController.getFrameCount() / mediaController.getTimeScale();
				double	rowTime = entry.getStartTime();
				// Clamps into [0, frameCount/timeScale]: 300 frames at scale 30 gives 10.0, so a
				// start of 12.5 seeks to 10.0 and an unset start of -1.0 seeks to 0.0.
				double	newTime = Math.max(0.0, Math.min(rowTime, maxTime));
				
				mediaController.setTimeIndex(newTime);
			}
		}
	}
}
