package com.calrino.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.Test;

public class importImapTest {

	@Test
	public void startOpensWindowAndReadsOrWritesSetting() throws Exception {
		File ini = new File("setting.ini");
		ini.delete();

		importImap.main(new String[0]);

		importImap frame = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof importImap && f.isVisible()) {
				frame = (importImap) f;
			}
		}
		assertEquals("ImportImap", frame.getTitle());
		String[] headers = { "No.", "Received Date", "From Address", "Subject", "Content" };
		for (int i = 0; i < headers.length; i++) {
			assertEquals(headers[i], frame.table.getColumnModel().getColumn(i).getHeaderValue());
		}
		BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
		assertEquals("Receive", ((JButton) layout.getLayoutComponent(BorderLayout.NORTH)).getText());
		assertEquals("Output", ((JButton) layout.getLayoutComponent(BorderLayout.SOUTH)).getText());
		frame.dispose();

		assertTrue(Files.readString(ini.toPath()).startsWith("HOST=imap.gmail.com\r\n"));

		// a second start reads the file that the first one wrote
		importImap.readFile();
		assertEquals("imap.gmail.com", importImap.G_HOST);
		assertEquals("xxxxx@gmail.com", importImap.G_USER);
		assertEquals("password", importImap.G_PASSWORD);
		assertEquals("993", importImap.G_PORT);
		assertEquals("1", importImap.G_IMPORT_DAYS);
		assertEquals("INVENTORY_SCAN_DATA", importImap.G_SUBJECT);
	}
}
