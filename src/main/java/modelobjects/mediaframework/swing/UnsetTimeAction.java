/*
 * Sets the selected segment's start time to -1.0, which enableRowActions reads as unset, then
 * refreshes the actions, redraws the row and writes the caption back.
 */
package modelobjects.mediaframework.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class UnsetTimeAction extends AbstractAction
{
	private final SegmentPanel		panel;
	
	UnsetTimeAction(SegmentPanel panel, String text)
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
			
			entry.setStartTime(-1.0);
			panel.enableRowActions();
			panel.tableModel.rowChanged(row);
			panel.updateCaptionTrackEntry();
		}
	}
}
