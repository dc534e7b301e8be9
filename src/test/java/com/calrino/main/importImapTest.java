/*
 * Tests importImap against an in-process GreenMail IMAPS server. setUp points the static G_
 * settings at that server and stores four messages, two of them outside a plain one-day,
 * INVENTORY_SCAN_DATA match: one has another subject and one is two days old. Each test then
 * drives the window: startup and setting.ini, getGmail filling the table model, and outputFile
 * writing scan_data.csv in the working directory. The G_ fields are static and shared, so setUp
 * resets them before each test, and tests change them only afterwards.
 */
package com.calrino.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

public class importImapTest {

	/**
	 * The rule starts the mail server before each test and stops it after, so messages stored in
	 * setUp do not carry over between tests.
	 */
	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.IMAPS.dynamicPort());

	private final Date now = new Date();
	/**
	 * Formatted with importImap's own method, so the expected date column matches whatever format
	 * it produces.
	 */
	private final String today = importImap.parseDateToString(now);
	/**
	 * Not final because a test sets it to null to store a message without a sender.
	 */
	private String from = "scanner@example.com";

	@Before
	public void setUp() throws Exception {
		importImap.G_HOST = "localhost";
		importImap.G_USER = "scan";
		importImap.G_PASSWORD = "secret";
		importImap.G_PORT = String.valueOf(greenMail.getImaps().getPort());
		importImap.G_IMPORT_DAYS = "1";
		importImap.G_SUBJECT = "INVENTORY_SCAN_DATA";
		greenMail.setUser("scan@localhost", "scan", "secret");

		// The expected content "no data<p>html</p>" shows that the text of both alternative parts
		// is joined.
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("no data");
		alternative.addBodyPart(text);
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<p>html</p>", "text/html");
		alternative.addBodyPart(html);
		deliver("INVENTORY_SCAN_DATA 1", alternative, now);
		deliver("INVENTORY_SCAN_DATA 2",
				"<SCAN_DATA_START>A1,2<SCAN_DATA_END>\r\n<SCAN_DATA_START>B3<SCAN_DATA_END>", now);
		deliver("QR_SCAN_DATA", "<SCAN_DATA_START>S<SCAN_DATA_END><QR_DATA_START>Q1<QR_DATA_END>", now);
		// 2 * 24 * 3600 * 1000 ms is 172,800,000 ms, two days back, outside the one-day window set
		// by G_IMPORT_DAYS.
		deliver("INVENTORY_SCAN_DATA old", "<SCAN_DATA_START>old<SCAN_DATA_END>",
				new Date(now.getTime() - 2 * 24 * 3600 * 1000L));
	}

	private void deliver(String subject, Object content, Date received) throws Exception {
		// A null session is enough because the message goes straight into the inbox and is never
		// sent.
		MimeMessage message = new MimeMessage((Session) null);
		message.setFrom(from);
		message.setSubject(subject);
		if (content instanceof MimeMultipart) {
			message.setContent((MimeMultipart) content);
		} else {
			message.setText((String) content);
		}
		message.saveChanges();
		// The received date given here becomes the stored message's date, which the date
		// expectations rest on.
		greenMail.getManagers().getImapHostManager()
				.getInbox(greenMail.getManagers().getUserManager().getUser("scan"))
				.appendMessage(message, new Flags(), received);
	}

	@Test
	public void startOpensWindowAndReadsOrWritesSetting() throws Exception {
		File ini = new File("setting.ini");
		// Deleted first so that main must write the default file checked below.
		ini.delete();

		importImap.main(new String[0]);

		importImap frame = null;
		// getFrames also returns frames left from other tests, so only a visible importImap is
		// taken.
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
		// These defaults differ from the values set in setUp, so they prove readFile replaced the
		// statics.
		assertEquals("imap.gmail.com", importImap.G_HOST);
		assertEquals("xxxxx@gmail.com", importImap.G_USER);
		assertEquals("password", importImap.G_PASSWORD);
		assertEquals("993", importImap.G_PORT);
		assertEquals("1", importImap.G_IMPORT_DAYS);
		assertEquals("INVENTORY_SCAN_DATA", importImap.G_SUBJECT);
	}

	@Test
	public void receiveListsRecentMessagesWithSubjectOnce() throws Exception {
		List<String> shown = new ArrayList<>();
		// The override collects messages instead of opening a dialog, so the test can assert on
		// them.
		importImap frame = new importImap() {
			@Override
			public void vMsgBox(String sMessage) {
				shown.add(sMessage);
			}
		};
		// Called twice but still two rows are expected, so a repeated receive must not list a
		// message twice.
		frame.getGmail();
		assertTrue(frame.getGmail());

		assertEquals(2, frame.model.getRowCount());
		Object[][] rows = {
				{ 1L, today, "scanner@example.com", "INVENTORY_SCAN_DATA 1", "no data<p>html</p>" },
				{ 2L, today, "scanner@example.com", "INVENTORY_SCAN_DATA 2",
						"<SCAN_DATA_START>A1,2<SCAN_DATA_END>\r\n<SCAN_DATA_START>B3<SCAN_DATA_END>" } };
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < 5; j++) {
				assertEquals(rows[i][j], frame.model.getValueAt(i, j));
			}
		}
		assertEquals(List.of(), shown);

		// a message without a sender is listed, not the end of the import
		from = null;
		deliver("INVENTORY_SCAN_DATA 5", "<SCAN_DATA_START>C<SCAN_DATA_END>", now);
		assertTrue(frame.getGmail());
		assertEquals(3, frame.model.getRowCount());
		// The missing sender appears as an empty string.
		assertEquals("", frame.model.getValueAt(2, 2));

		// a failed login is shown and returns false
		importImap.G_PASSWORD = "wrong";
		// The wrong password makes getGmail return false and report the exception name once.
		assertFalse(frame.getGmail());
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).contains("AuthenticationFailedException"));
		frame.dispose();
	}

	@Test
	public void outputAppendsOneLinePerScanOrQrBlock() throws Exception {
		File csv = new File("scan_data.csv");
		csv.delete();
		// a row with empty content writes nothing
		deliver("INVENTORY_SCAN_DATA 3", "", now);
		importImap frame = new importImap();
		frame.getGmail();
		frame.outputFile();

		// Only Q1 is expected from this message, not its S scan block. The file is appended to, so
		// it holds the lines from both runs.
		importImap.G_SUBJECT = "QR_SCAN_DATA";
		frame.getGmail();
		frame.outputFile();

		String header = "," + today + ",scanner@example.com,";
		assertEquals(List.of("No.2" + header + "INVENTORY_SCAN_DATA 2,A1,2",
				"No.2" + header + "INVENTORY_SCAN_DATA 2,B3",
				"No.3" + header + "QR_SCAN_DATA,Q1"), Files.readAllLines(csv.toPath()));
		frame.dispose();
	}
}
