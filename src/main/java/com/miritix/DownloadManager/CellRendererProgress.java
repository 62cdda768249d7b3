package com.miritix.DownloadManager;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a download's Float progress (0 to 100) as a progress bar.
 */
class CellRendererProgress extends JProgressBar implements TableCellRenderer {
	public CellRendererProgress(int min, int max) {
		super(min, max);
	}
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The progress is NaN until the download's size is known, which shows as 0.
		float progress = ((Float)value).floatValue();
		setValue(Float.isNaN(progress) ? 0 : (int)progress);
		return this;
	}
}
