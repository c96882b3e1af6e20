/*
 * Clears the selected segment's end time by setting it to -1.0, which enableRowActions reads as
 * unset, then refreshes the actions, redraws the row and saves the caption.
 */
package modelobjects.mediaframework.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class UnsetEndTimeAction extends AbstractAction
{
	private final SegmentPanel		panel;
	
	UnsetEndTimeAction(SegmentPanel panel, String text)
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
			
			entry.setEndTime(-1.0);
			
			panel.enableRowActions();
			panel.tableModel.rowChanged(row);
			panel.updateCaptionTrackEntry();
		}
	}
}
