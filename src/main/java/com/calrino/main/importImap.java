/*
 * Fetches recent messages from an IMAP inbox whose subject contains a configured text, shows them
 * in a five-column Swing table, and appends the scan records in their bodies to scan_data.csv in
 * the working directory. readFile loads six settings from setting.ini into static fields, or
 * writes a template file when it is missing. getGmail and writeScanData read those statics, so
 * they must be loaded before Receive or Output is pressed. getGmail rebuilds the table model, and
 * outputFile walks the table rows and hands each to writeScanData, which cuts the body at start
 * markers and writes one line per record.
 */
package com.calrino.main;

import com.sun.net.ssl.internal.ssl.Provider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class importImap extends JFrame {

	JTable table;
	JScrollPane scroll;
	DefaultTableModel model;
	JButton button;
	JButton button_out;

	/**
	 * Row index for the next setValueAt; reset to 0 with the row count so it matches the model's
	 * rows during a receive.
	 */
	int iRows;
	/**
	 * Connection settings shared by the whole program; null until readFile has parsed setting.ini.
	 */
	static String G_HOST;
	static String G_USER;
	static String G_PASSWORD;
	static String G_PORT;
	static String G_IMPORT_DAYS;
	static String G_SUBJECT;

	/**
	 * The absolute form of "." ends in ".", so its parent is the working directory itself.
	 */
	private static final String CURRENT_PATH = new File(".").getAbsoluteFile()
			.getParent();

	public importImap() {
		super();
		setSize(new Dimension(550, 300));
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// model for the table
		model = new DefaultTableModel(0, 5);
		table = new JTable(model);
		// With auto-resize off the preferred widths are kept and the scroll pane scrolls sideways
		// instead of squeezing columns.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		scroll = new JScrollPane(table);
		add(scroll, BorderLayout.CENTER);

		this.setTitle("ImportImap");

		TableColumnModel columnModel = table.getColumnModel();
		TableColumn column = null;

		column = columnModel.getColumn(0);
		column.setHeaderValue("No.");
		column.setPreferredWidth(25);

		column = columnModel.getColumn(1);
		column.setHeaderValue("Received Date");
		column.setPreferredWidth(150);

		column = columnModel.getColumn(2);
		column.setHeaderValue("From Address");
		column.setPreferredWidth(200);

		column = columnModel.getColumn(3);
		column.setHeaderValue("Subject");
		column.setPreferredWidth(155);

		column = columnModel.getColumn(4);
		column.setHeaderValue("Content");
		column.setPreferredWidth(300);

		// button
		button = new JButton("Receive");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				button.setEnabled(false);
				// getGmail runs synchronously in this handler and catches its own exceptions, so
				// the button is re-enabled whether or not it succeeded.
				getGmail();
				button.setEnabled(true);
			}
		});
		add(button, BorderLayout.NORTH);

		// button_out
		button_out = new JButton("Output");
		button_out.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				button_out.setEnabled(false);
				outputFile();
				button_out.setEnabled(true);

				// Shown regardless of outcome; outputFile always returns true, and writeScanData
				// shows its own dialog on a write error.
				vMsgBox("Completed!");
			}
		});
		add(button_out, BorderLayout.SOUTH);

		this.setLocationRelativeTo(null);
	}

	/**
	 * Recursively flattens message content: a String is appended as is, a Multipart is walked part
	 * by part in order and the parts' text concatenated, and any other content type adds nothing.
	 * A plain part followed by an HTML part yields both texts joined.
	 */
	private static String getText(Object content) throws IOException,
			MessagingException {
		StringBuffer sb = new StringBuffer();
		if (content instanceof String) {
			sb.append((String) content);
		} else if (content instanceof Multipart) {
			Multipart mp = (Multipart) content;
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				sb.append(getText(bp.getContent()));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns false after printing and showing the exception if anything in the connect, search or
	 * read fails; the store is closed in finally either way.
	 */
	public boolean getGmail() {

		String HOST = G_HOST;
		String USER = G_USER;
		String PASSWORD = G_PASSWORD;
		String PORT = G_PORT;
		String SUBJECT = G_SUBJECT;

		Properties props = new Properties();
		// Security.addProvider returns -1 and adds nothing when a provider of that name is already
		// installed, so repeated receives do not stack providers.
		Security.addProvider(new Provider());
		props.setProperty("mail.imap.starttls.enable", "true");
		props.setProperty("mail.imap.auth", "true");
		props.setProperty("mail.imap.socketFactory.port", PORT);
		props.setProperty("mail.imap.socketFactory.class",
				"javax.net.ssl.SSLSocketFactory");
		props.setProperty("mail.imap.socketFactory.fallback", "false");
		props.setProperty("mail.store.protocol", "imaps");

		// getDefaultInstance creates the session on its first call and later returns that same
		// session, so the properties of the first receive stay in force.
		Session session = Session.getDefaultInstance(props, null);

		Store store = null;
		try {
			store = session.getStore("imaps");
			// A PORT that is not a number throws NumberFormatException here, which the catch turns
			// into a dialog.
			store.connect(HOST, Integer.parseInt(PORT), USER, PASSWORD);

			Folder folder = store.getFolder("INBOX");
			folder.open(Folder.READ_ONLY);

			Date dtSince = new Date();

			Calendar c = Calendar.getInstance();
			c.setTime(dtSince);
			// IMPORT_DAYS=1 at 10:00 gives a cutoff of 10:00 the day before; GT keeps only
			// messages received after it.
			c.add(Calendar.DATE, -1 * Integer.parseInt(G_IMPORT_DAYS));
			dtSince = c.getTime();

			SearchTerm searchSince = new ReceivedDateTerm(ComparisonTerm.GT, dtSince);

			// Case-sensitive substring match on the subject; a missing subject never matches, nor
			// does one whose read fails.
			SearchTerm searchSubject = new SearchTerm() {
				@Override
				public boolean match(Message message) {
					try {
						String msgSubject = message.getSubject();
						if (msgSubject == null || !msgSubject.contains(SUBJECT)) {
							return false;
						}
						return true;
					} catch (MessagingException ex) {
						ex.printStackTrace();
						return false;
					}
				}
			};

			SearchTerm andTerm = new AndTerm(searchSince, searchSubject);

			Message[] foundMessages = folder.search(andTerm);

			iRows = 0;
			// Clearing rows first makes a second receive replace the table instead of appending to
			// it.
			model.setRowCount(0);
			for (int i = 0; i < foundMessages.length; i++) {
				Message message = foundMessages[i];
				String subject = message.getSubject();
				Date dt = message.getReceivedDate();
				String dtReceive = parseDateToString(dt);
				long messageNumber = message.getMessageNumber();
				String content = getText(message.getContent());

				String sender = "";
				// Only the first From address is shown; with no From header the sender cell stays
				// empty.
				if (message.getFrom() != null) {
					InternetAddress addrFrom = (InternetAddress) (message
							.getFrom()[0]);
					sender = addrFrom.getAddress();
				}
				System.out.println("Found message #" + messageNumber + ": "
						+ subject);

				// DefaultTableModel pads the empty row to five cells, which the setValueAt calls
				// then fill.
				model.addRow(new Vector<String>());
				model.setValueAt(messageNumber, iRows, 0);
				model.setValueAt(dtReceive, iRows, 1);
				model.setValueAt(sender, iRows, 2);
				model.setValueAt(subject, iRows, 3);
				model.setValueAt(content, iRows, 4);

				iRows++;
			}

			folder.close(false);

		} catch (Exception e) {
			e.printStackTrace();
			vMsgBox(e.toString());
			return false;
		} finally {
			try {
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Each row becomes "No.<number>,<date>,<from>,<subject><SPLIT><content>" and is passed to
	 * writeScanData. The file is opened in append mode per row, so earlier contents stay and
	 * running Output twice writes every record twice.
	 */
	public boolean outputFile() {
		String FS = File.separator;

		String sBuff = "";
		String sPath = CURRENT_PATH + FS + "scan_data.csv";

		int rows = table.getRowCount();

		for (int i = 0; i < rows; i++) {
			sBuff = "No." + table.getValueAt(i, 0).toString() + ","
					+ table.getValueAt(i, 1).toString() + ","
					+ table.getValueAt(i, 2).toString() + ","
					+ table.getValueAt(i, 3).toString() + "<SPLIT>"
					+ table.getValueAt(i, 4).toString();
			writeScanData(sPath, sBuff);
		}

		return true;
	}

	/**
	 * Header is the text before the first <SPLIT>, detail the text after it; line breaks are
	 * stripped so markers split across lines still meet. Detail
	 * "x<SCAN_DATA_START>A1,5<SCAN_DATA_END><SCAN_DATA_START>B2,3<SCAN_DATA_END>" with header "H"
	 * splits into "x", "A1,5<SCAN_DATA_END>" and "B2,3<SCAN_DATA_END>"; the first piece is skipped
	 * and the lines "H,A1,5" and "H,B2,3" are written.
	 */
	private boolean writeScanData(String sPath, String sBuff) {

		String sHeader = "";
		String sDetail = "";
		String[] sContent = sBuff.split("<SPLIT>", -1);
		sHeader = sContent[0];
		sDetail = sContent[1];
		sDetail = sDetail.replaceAll("\r\n", "");
		sDetail = sDetail.replaceAll("\n", "");

		String sScandata[];
		try {
			FileWriter filewriter = new FileWriter(sPath, true);
			BufferedWriter bw = new BufferedWriter(filewriter);

			// The subject setting picks the marker pair: QR_SCAN_DATA uses the QR markers, any
			// other subject the SCAN markers.
			if (G_SUBJECT.equals("QR_SCAN_DATA")) {
				sScandata = sDetail.split("<QR_DATA_START>", 0);
			} else {
				sScandata = sDetail.split("<SCAN_DATA_START>", 0);
			}

			for (int i = 0; i < sScandata.length; i++) {
				if (i > 0) {

					if (G_SUBJECT.equals("QR_SCAN_DATA")) {
						filewriter.write(sHeader + ","
								+ sScandata[i].replaceAll("<QR_DATA_END>", "")
								+ "\r\n");
					} else {
						filewriter
								.write(sHeader
										+ ","
										+ sScandata[i].replaceAll(
												"<SCAN_DATA_END>", "") + "\r\n");
					}
					System.out.println(sHeader + "," + sScandata[i] + "\r\n");
				}
			}

			// Closing the buffered wrapper also closes the underlying FileWriter, flushing what
			// was written to it.
			bw.close();

		} catch (IOException e) {
			e.printStackTrace();
			vMsgBox(e.toString());
			return false;
		}
		return true;

	}

	/**
	 * True only for an existing regular file that the process may write.
	 */
	private static boolean checkBeforeWritefile(File file) {
		if (file.exists()) {
			if (file.isFile() && file.canWrite()) {
				return true;
			}
		}

		return false;
	}

	public static boolean readFile() {
		String FS = File.separator;

		System.out.println(CURRENT_PATH);

		try {
			File file = new File(CURRENT_PATH + FS + "setting.ini");
			FileReader filereader = new FileReader(file);

			BufferedReader br = null;
			br = new BufferedReader(filereader);
			String line;
			while ((line = br.readLine()) != null) {

				// The value is the text between the first and any second "="; a key appearing
				// twice keeps its last value.
				String[] sbuff = line.split("=", -1);
				if (sbuff[0].equals("HOST")) {
					G_HOST = sbuff[1];
				}
				if (sbuff[0].equals("USER")) {
					G_USER = sbuff[1];
				}
				if (sbuff[0].equals("PASSWORD")) {
					G_PASSWORD = sbuff[1];
				}
				if (sbuff[0].equals("PORT")) {
					G_PORT = sbuff[1];
				}
				if (sbuff[0].equals("IMPORT_DAYS")) {
					G_IMPORT_DAYS = sbuff[1];
				}
				if (sbuff[0].equals("SUBJECT")) {
					G_SUBJECT = sbuff[1];
				}

				// keep the password out of the console output
				if (!sbuff[0].equals("PASSWORD")) {
					System.out.println(line);
				}
			}
			filereader.close();

		} catch (FileNotFoundException e) {
			// The template is written but the statics stay null, so settings take effect only
			// after the file is edited and the program started again.
			System.out.println(e);
			File file = new File(CURRENT_PATH + FS + "setting.ini");
			try {
				file.createNewFile();
				FileWriter filewriter = new FileWriter(file, true);
				filewriter.write("HOST=imap.gmail.com\r\n");
				filewriter.write("USER=xxxxx@gmail.com\r\n");
				filewriter.write("PASSWORD=password\r\n");
				filewriter.write("PORT=993\r\n");
				filewriter.write("IMPORT_DAYS=1\r\n");
				filewriter.write("SUBJECT=INVENTORY_SCAN_DATA\r\n");

				filewriter.close();
				System.out.println("setting.ini : Created!");
			} catch (IOException e1) {
				System.out.println(e1);
			}
		} catch (IOException e) {
			System.out.println(e);
		}

		return true;
	}

	/**
	 * A null date, such as a message without a received date, gives a null cell.
	 */
	public static String parseDateToString(Date date) {
		String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";
		String str = null;

		if (date == null) {
			str = null;
		} else {
			str = (new SimpleDateFormat(DATE_PATTERN)).format(date);
		}
		return str;
	}

	public void vMsgBox(String sMessage) {
		// A null parent centres the modal dialog on the screen.
		JOptionPane.showMessageDialog(null, sMessage);
	}

	public static void main(String[] args) {

		new importImap().setVisible(true);

		// Runs after the window is shown, so the settings are loaded only once the frame is
		// visible.
		readFile();
	}

}
