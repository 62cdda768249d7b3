package com.miritix.DownloadManager;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.table.TableCellRenderer;

class CellRendererLabel extends JLabel implements TableCellRenderer {
	public CellRendererLabel()
	{
		// This sets the shared manager, so every tooltip in the application appears immediately.
		ToolTipManager.sharedInstance().setInitialDelay(0);
	}
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		String html_value = (value == null ? "null" : value.toString());
		this.setHorizontalAlignment(SwingConstants.LEFT);
		this.setVerticalAlignment(SwingConstants.TOP);
		// Spaces become &nbsp; so the label keeps runs of spaces and doesn't break lines; the
		// tooltip keeps plain spaces.
		this.setText("<html>" + html_value.replace(" ", "&nbsp;") + "</html>");
		this.setToolTipText("<html>"+html_value+"</html>");
		return this;
	}
}
