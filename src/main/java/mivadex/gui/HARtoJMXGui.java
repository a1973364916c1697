/*
 * Builds the JMeter editor panel for the HAR-to-JMX element: a HAR file chooser, two domain lists
 * with move buttons, resource-type checkboxes, header and status options, and a Generate button.
 * actionPerformed sends each button or checkbox command to a private handler. Browse first reads
 * remembered domains from a text file under JMeter home, then fills the lists from the HAR file,
 * placing remembered domains straight into the include list. Generate writes the remembered set
 * back to that file, then copies the form state onto the HARtoJMX element in har2jmx and starts
 * its generation. That element is set only by createTestElement or modifyTestElement, so one of
 * them must have run before Browse or Generate.
 */
package mivadex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.jmeter.control.gui.LogicControllerGui;
import org.apache.jmeter.gui.JMeterGUIComponent;
import org.apache.jmeter.gui.UnsharedComponent;
import org.apache.jmeter.gui.util.FileDialoger;
import org.apache.jmeter.gui.util.HorizontalPanel;
import org.apache.jmeter.gui.util.VerticalPanel;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mivadex.HARtoJMX;

public class HARtoJMXGui extends LogicControllerGui implements JMeterGUIComponent, ActionListener, UnsharedComponent {

	private static final long serialVersionUID 				= 240L;
	
	private static final Logger log = LoggerFactory.getLogger(HARtoJMXGui.class);

	private JTextField txtHARFile;
	private JTextField txtTxnName;
	private JList<String> lstAllDomains;
	private JList<String> lstIncludeDomains;
	private DefaultListModel<String> dlmAllDomains;
	private DefaultListModel<String> dlmIncludeDomains;
	/**
	 * Domains remembered across runs: loaded from the file on Browse, changed as domains move
	 * between lists, and written out on Generate.
	 */
	private List<String> lstSavedDomains = new ArrayList<String>();
	
	// Placeholder entries shown in the domain lists before a HAR file is loaded
	private final String ALL_DOMAINS 						= "LIST OF DOMAINS FROM HAR FILE";
	private final String INC_DOMAINS 						= "DOMAINS TO INCLUDE";
	
	private JCheckBox chkFetchXhr;
	private JCheckBox chkScript;
	private JCheckBox chkStylesheet;
	private JCheckBox chkImage;
	private JCheckBox chkMedia;
	private JCheckBox chkFont;
	private JCheckBox chkDocument;
	private JCheckBox chkOther;
	private JCheckBox chkUserAgent;
	private JCheckBox chkHttp3xx;
	private JCheckBox chkTxnName;
	
	private JButton btnIncludeDomain;
	private JButton btnExcludeDomain;
	
	/**
	 * The element that receives the form state; set by createTestElement and modifyTestElement.
	 */
	private HARtoJMX har2jmx;

	public HARtoJMXGui() {
		super();
		
		init();
	}
	
	@Override
	public String getLabelResource() {
		return "HAR to JMX Converter";
	}

	@Override
	public String getStaticLabel() {
		return getLabelResource();
	}

	@Override
	public Collection<String> getMenuCategories() {
		// Lists the element under JMeter's non-test elements menu.
		return Arrays.asList(new String[]{"menu_non_test_elements"});
	}
	
	@Override
	public void configure(TestElement el) {
		super.configure(el);
	}
	
	@Override
	public TestElement createTestElement() {
		// The new element goes through modifyTestElement, which stores it in har2jmx and sets its
		// comment.
		har2jmx = makeHARtoJMXControl();
		modifyTestElement(har2jmx);
			
		return har2jmx;
	}
	
	protected HARtoJMX makeHARtoJMXControl() {
		return new HARtoJMX();
	}

	@Override
	public void modifyTestElement(TestElement el) {
		configureTestElement(el);
		// Any other element gets only the base configuration, and har2jmx keeps pointing at its
		// previous element.
		if(el instanceof HARtoJMX) {
			har2jmx = (HARtoJMX) el;
			el.setComment("Works best for HAR files generated thru chromium based browsers (Google Chrome, Microsoft Edge)");
		}
	}
	
	private void init() {
		setLayout(new BorderLayout(0, 5));
		setBorder(makeBorder());

		add(makeTitlePanel(), BorderLayout.NORTH);

		JPanel pnlInput = new VerticalPanel();
		
		pnlInput.add(createDomainPanel());
		pnlInput.add(Box.createVerticalStrut(5));
		
		pnlInput.add(createResourceTypePanel());
		pnlInput.add(Box.createVerticalStrut(5));
		
		pnlInput.add(createHttpStatusAndTxnNamePanel());
		pnlInput.add(Box.createVerticalStrut(5));
		
		pnlInput.add(createGeneratePanel());
		
		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(createHARFilePanel(), BorderLayout.NORTH);
		pnlMain.add(pnlInput, BorderLayout.CENTER);

		add(pnlMain, BorderLayout.CENTER);
	}
	
	private JPanel createHARFilePanel() {
		txtHARFile = new JTextField(50);
		
		JLabel labelHARFile = new JLabel("HAR File");
		labelHARFile.setLabelFor(txtHARFile);
		
		// The icon folder follows the toolbar icon size property and falls back to "22x22".
		String iconSize = JMeterUtils.getPropDefault("jmeter.toolbar.icons.size", "22x22");
		ImageIcon browseImage = JMeterUtils.getImage("toolbar/" + iconSize + "/document-open-2.png");
		
		JButton browseHARFile = new JButton("Browse");
		browseHARFile.setIcon(browseImage);
		browseHARFile.addActionListener(this);
		browseHARFile.setActionCommand("btnBrowse");
		browseHARFile.setEnabled(true);
		
		JPanel pnlHARFile = new JPanel();
		pnlHARFile.setBorder(BorderFactory.createTitledBorder("Select HAR File"));
		pnlHARFile.add(labelHARFile, BorderLayout.WEST);
		pnlHARFile.add(txtHARFile);
		pnlHARFile.add(browseHARFile);
		
		return pnlHARFile;
	}
	
	private JPanel createDomainPanel() {
		dlmAllDomains = new DefaultListModel<String>();
		dlmIncludeDomains = new DefaultListModel<String>();

		// The placeholders are real model entries, so saving and generating check for them to tell
		// that no HAR file has been loaded yet.
		dlmAllDomains.addElement(ALL_DOMAINS);
		dlmIncludeDomains.addElement(INC_DOMAINS);
		
		lstAllDomains = new JList<String>(dlmAllDomains);
		lstAllDomains.setEnabled(true);
		lstAllDomains.setFixedCellWidth(450);
		lstAllDomains.setVisibleRowCount(15);
		// Starting with a selection gives the move buttons a row to act on.
		lstAllDomains.setSelectedIndex(0);

		lstIncludeDomains = new JList<String>(dlmIncludeDomains);
		lstIncludeDomains.setEnabled(true);
		lstIncludeDomains.setFixedCellWidth(450);
		lstIncludeDomains.setVisibleRowCount(15);
		lstIncludeDomains.setSelectedIndex(0);
		
		btnIncludeDomain = new JButton(">>");
		btnIncludeDomain.addActionListener(this);
		btnIncludeDomain.setActionCommand("btnIncludeDomain");
		btnIncludeDomain.setEnabled(true);
		
		btnExcludeDomain = new JButton("<<");
		btnExcludeDomain.addActionListener(this);
		btnExcludeDomain.setActionCommand("btnExcludeDomain");
		btnExcludeDomain.setEnabled(true);
		
		JScrollPane jspAllDomains = new JScrollPane(lstAllDomains);
		JPanel pnlAllDomains = new JPanel();
		pnlAllDomains.setBorder(BorderFactory.createTitledBorder("All Domains"));
		pnlAllDomains.add(jspAllDomains, BorderLayout.CENTER);
		
		JScrollPane jspIncludeDomains = new JScrollPane(lstIncludeDomains);
		JPanel pnlIncludeDomains = new JPanel();
		pnlIncludeDomains.setBorder(BorderFactory.createTitledBorder("Domains to INCLUDE"));
		pnlIncludeDomains.add(jspIncludeDomains, BorderLayout.CENTER);
		
		JPanel pnlDomainButton = new VerticalPanel();
		pnlDomainButton.setBorder(BorderFactory.createEmptyBorder());
		pnlDomainButton.add(btnIncludeDomain);
		pnlDomainButton.add(Box.createVerticalStrut(10));
		pnlDomainButton.add(btnExcludeDomain);
		
		JPanel pnlDomains = new JPanel();
		pnlDomains.setBorder(BorderFactory.createEmptyBorder());
		pnlDomains.add(pnlAllDomains);
		pnlDomains.add(Box.createHorizontalStrut(10));
		pnlDomains.add(pnlDomainButton);
		pnlDomains.add(Box.createHorizontalStrut(10));
		pnlDomains.add(pnlIncludeDomains);
		
		return pnlDomains;
	}
	
	private JPanel createResourceTypePanel() {
		// Checked means include; generateJMX turns each unchecked box into an exclude entry. By
		// default Fetch/XHR, Doc and Other are on.
		chkFetchXhr = new JCheckBox("Fetch/XHR");
		chkFetchXhr.setSelected(true);
		
		chkScript = new JCheckBox("JS");
		chkScript.setSelected(false);
		
		chkStylesheet = new JCheckBox("CSS");
		chkStylesheet.setSelected(false);
		
		chkImage = new JCheckBox("Image");
		chkImage.setSelected(false);

		chkMedia = new JCheckBox("Media");
		chkMedia.setSelected(false);

		chkFont = new JCheckBox("Font");
		chkFont.setSelected(false);
		
		chkDocument = new JCheckBox("Doc");
		chkDocument.setSelected(true);
		
		chkOther = new JCheckBox("Other");
		chkOther.setSelected(true);
		
		JPanel pnlResourceType = new HorizontalPanel();
		pnlResourceType.setBorder(BorderFactory.createTitledBorder("Resource Type to INCLUDE"));
		
		pnlResourceType.add(chkFetchXhr);
		pnlResourceType.add(Box.createHorizontalStrut(10));

		pnlResourceType.add(chkScript);
		pnlResourceType.add(Box.createHorizontalStrut(10));
		
		pnlResourceType.add(chkStylesheet);
		pnlResourceType.add(Box.createHorizontalStrut(10));
		
		pnlResourceType.add(chkImage);
		pnlResourceType.add(Box.createHorizontalStrut(10));
		
		pnlResourceType.add(chkMedia);
		pnlResourceType.add(Box.createHorizontalStrut(10));
		
		pnlResourceType.add(chkFont);
		pnlResourceType.add(Box.createHorizontalStrut(10));
		
		pnlResourceType.add(chkDocument);
		pnlResourceType.add(Box.createHorizontalStrut(10));
		
		pnlResourceType.add(chkOther);

		return pnlResourceType;
	}
	
	private JPanel createHttpStatusAndTxnNamePanel() {
		chkUserAgent = new JCheckBox("Add User-Agent to common HTTP Header Manager");
		chkUserAgent.setSelected(true);
		
		chkHttp3xx = new JCheckBox("Exclude requests with HTTP 3XX Status Code");
		chkHttp3xx.setSelected(true);

		chkTxnName = new JCheckBox("Transaction Header Name");
		chkTxnName.setSelected(true);
		// The checkbox's action command makes actionPerformed call toggleTxnName, which enables or
		// disables the text field.
		chkTxnName.addActionListener(this);
		chkTxnName.setActionCommand("chkTxnName");
		
		txtTxnName = new JTextField("TxnName", 45);
		Dimension txnNamePreferredSize = txtTxnName.getPreferredSize();
		// Caps the width at 75% of the preferred width, rounded; a preferred width of 500 gives
		// 375.
		txtTxnName.setMaximumSize(new Dimension((int) Math.round(txnNamePreferredSize.width * 0.75), txnNamePreferredSize.height));
		
		JLabel lblTxnName = new JLabel("( Custom request header added to store transaction name while recording. )");
		lblTxnName.setLabelFor(txtTxnName);
		txtTxnName.setToolTipText("Use browser extension to add custom header, ex. ModHeader");
		
		JPanel pnlHttpStatusHeader1 = new HorizontalPanel();
		pnlHttpStatusHeader1.setBorder(BorderFactory.createEmptyBorder());
		pnlHttpStatusHeader1.add(chkUserAgent);
		pnlHttpStatusHeader1.add(Box.createHorizontalStrut(10));
		pnlHttpStatusHeader1.add(chkHttp3xx);
		
		JPanel pnlHttpStatusHeader2 = new HorizontalPanel();
		pnlHttpStatusHeader2.setBorder(BorderFactory.createEmptyBorder());
		pnlHttpStatusHeader2.add(chkTxnName);
		pnlHttpStatusHeader2.add(txtTxnName);
		pnlHttpStatusHeader2.add(lblTxnName);
		
		JPanel pnlStatusAndTxnName = new VerticalPanel();
		pnlStatusAndTxnName.setBorder(BorderFactory.createEmptyBorder());
		pnlStatusAndTxnName.add(pnlHttpStatusHeader1);
		pnlStatusAndTxnName.add(Box.createVerticalStrut(10));
		pnlStatusAndTxnName.add(pnlHttpStatusHeader2);
		pnlStatusAndTxnName.add(Box.createVerticalStrut(10));
		
		return pnlStatusAndTxnName;
	}
	
	private JPanel createGeneratePanel() {
		String iconSize = JMeterUtils.getPropDefault("jmeter.toolbar.icons.size", "22x22");

		JButton generate = new JButton("Generate");
		ImageIcon startImage = JMeterUtils.getImage("toolbar/" + iconSize + "/arrow-right-3.png");
		generate.setIcon(startImage);
		generate.addActionListener(this);
		generate.setActionCommand("btnGenerate");
		generate.setEnabled(true);
		
		JPanel pnlGenerate = new JPanel();
		pnlGenerate.setBorder(BorderFactory.createTitledBorder("Generate JMX File"));
		pnlGenerate.add(generate);
		
		return pnlGenerate;
	}
	
	/**
	 * Returns "" when the dialog is cancelled or no file is chosen; actionPerformed skips loading
	 * in that case.
	 */
	private String browseAndGetFilePath() {
		String path="";
		String[] ext = {".har"};
		JFileChooser chooser= FileDialoger.promptToOpenFile(ext);
		if (chooser !=null ) {
			File file= chooser.getSelectedFile();
			if(file != null){
				path=file.getPath();
			}
		}
		
		return path;
	}
	
	/**
	 * If the lookup throws, listDomains stays empty, so both lists end up empty and the
	 * placeholders are gone too. Otherwise each domain found in lstSavedDomains goes to the
	 * include list and every other domain goes to the all-domains list.
	 */
	private void populateDomainsList(String harFile, char separatorChar) {
		List<String> listDomains = new ArrayList<String>();
		
		try {
			listDomains = har2jmx.getHttpDomainsList(harFile, separatorChar);
		} catch (Exception e) {
			log.error("Unable to get domains list. " + e.getMessage());
		}

		dlmAllDomains.removeAllElements();
		dlmIncludeDomains.removeAllElements();
		
		if (!listDomains.isEmpty()) {
			for(String domain: listDomains) {
				if(lstSavedDomains.contains(domain)) {
					dlmIncludeDomains.addElement(domain);
				} else {
					dlmAllDomains.addElement(domain);
				}
			}
		}
	}
	
	/**
	 * Reads one domain per line from lib/ext under JMeter home. It appends without clearing first,
	 * skipping domains the list already holds, so a second Browse adds no duplicates.
	 */
	private void populateSavedDomains() {
		String strSaveDomainsPath = JMeterUtils.getJMeterHome()
									+ File.separatorChar + "lib"
									+ File.separatorChar + "ext"
									+ File.separatorChar + "h2j_saveddomains.txt";
		
		File fileSavedDomains = new File(strSaveDomainsPath);
		
		if (fileSavedDomains.exists()) {
			try {
				FileReader fr = new FileReader(fileSavedDomains);
				BufferedReader br = new BufferedReader(fr);
				
				String line;
				while ((line = br.readLine()) != null) {
					if (!lstSavedDomains.contains(line)) {
						lstSavedDomains.add(line);
					}
				}
				
				fr.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes nothing while either placeholder is still shown or the include list is empty. What
	 * gets written is lstSavedDomains, not the include list: the list is sorted and overwrites the
	 * file with one domain per line.
	 */
	private void saveIncludedDomains() {
		if (!dlmIncludeDomains.isEmpty() 
				&& !dlmIncludeDomains.contains(ALL_DOMAINS)
				&& !dlmIncludeDomains.contains(INC_DOMAINS)) {
		
			String strSaveDomainsPath = JMeterUtils.getJMeterHome()
				+ File.separatorChar + "lib"
				+ File.separatorChar + "ext"
				+ File.separatorChar + "h2j_saveddomains.txt";
			
			if (!lstSavedDomains.isEmpty()) {
				try {
					// Natural string order; for example ["b.com", "a.com"] is written as "a.com"
					// then "b.com".
					lstSavedDomains = lstSavedDomains.stream().sorted().collect(Collectors.toList());
				} catch (Exception e1) {
					log.error("Cannot sort domains list: " + e1.getMessage());
				}
				
				try {
					FileWriter fw = new FileWriter(strSaveDomainsPath);
					
					for(String domain: lstSavedDomains) {
						fw.write(domain + "\n");
					}
					
					fw.close();
				} catch (FileNotFoundException e) {
					log.error("Unable to save domains to file: " + strSaveDomainsPath);
					log.error(e.getMessage());
				} catch (IOException e) {
					log.error("Unable to save domains to file: " + e.getMessage());
				}
			}
		}
	}
	
	private void addToIncludeDomain() {
		// The placeholder shown before a HAR file is loaded is not a domain and stays put.
		if (!dlmAllDomains.isEmpty() && !dlmAllDomains.contains(ALL_DOMAINS)) {
			// With no selection, the first row is moved.
			int selIndex = lstAllDomains.getSelectedIndex();
			
			selIndex = selIndex == -1 ? 0 : selIndex;
			
			String selItem = dlmAllDomains.elementAt(selIndex);
			
			// The domain joins the include list at most once, but it is always removed from the
			// source list.
			if (!dlmIncludeDomains.contains(selItem)) {
				dlmIncludeDomains.addElement(selItem);
			}
			
			dlmAllDomains.remove(selIndex);
			
			// Remembering the domain here means a later Browse places it in the include list on
			// its own.
			if (!lstSavedDomains.contains(selItem)) {
				lstSavedDomains.add(selItem);
			}
			
			if (dlmAllDomains.capacity() != 0) {
				// Reselection after the removal: row 0 stays 0; an index past the last visible row
				// selects that last visible row; any other index is kept and now points at the
				// next item. For example, moving row 3 of 6 selects the former row 4.
				if (selIndex == 0) {
					lstAllDomains.setSelectedIndex(0);
				} else if (selIndex > lstAllDomains.getLastVisibleIndex()) {
					lstAllDomains.setSelectedIndex(lstAllDomains.getLastVisibleIndex());
				} else {
					lstAllDomains.setSelectedIndex(selIndex);
				}
			}
		}
	}
	
	/**
	 * Mirror of addToIncludeDomain: moves the selected include entry back to the all-domains list
	 * and forgets it, so the next Browse leaves it out of the include list.
	 */
	private void addToExcludeDomain() {
		if (!dlmIncludeDomains.isEmpty()) {
			int selIndex = lstIncludeDomains.getSelectedIndex();
			
			selIndex = selIndex == -1 ? 0 : selIndex;
			
			String selItem = dlmIncludeDomains.elementAt(selIndex);
			
			if (!dlmAllDomains.contains(selItem)) {
				dlmAllDomains.addElement(selItem);
			} 
			
			dlmIncludeDomains.remove(selIndex);
			
			if (lstSavedDomains.contains(selItem)) {
				// The list holds each domain once, so this removes it.
				lstSavedDomains.remove(lstSavedDomains.indexOf(selItem));
			}
			
			if (dlmAllDomains.capacity() != 0) {
				if (selIndex == 0) {
					lstIncludeDomains.setSelectedIndex(0);
				} else if (selIndex > lstIncludeDomains.getLastVisibleIndex()) {
					lstIncludeDomains.setSelectedIndex(lstIncludeDomains.getLastVisibleIndex());
				} else {
					lstIncludeDomains.setSelectedIndex(selIndex);
				}
			}
		}
	}

	private void generateJMX() {
		// Generation runs only when the include list holds real domains and no placeholder.
		if (!dlmIncludeDomains.isEmpty() 
				&& !dlmIncludeDomains.contains(ALL_DOMAINS)
				&& !dlmIncludeDomains.contains(INC_DOMAINS)) {
			
			har2jmx.lstIncludedDomains.clear();
			
			// The element's domain list is rebuilt from the include model, one entry per domain.
			int size = lstIncludeDomains.getModel().getSize();
			for(int i = 0; i < size; i++) {
				String domain = lstIncludeDomains.getModel().getElementAt(i);
				
				if (!har2jmx.lstIncludedDomains.contains(domain)) {
					har2jmx.lstIncludedDomains.add(domain);
				}
			}
			
			// Unchecked resource types are passed on as types to exclude
			har2jmx.lstResourceTypes.clear();
		
			if (!chkFetchXhr.isSelected()) {
				har2jmx.lstResourceTypes.add("fetch");
				har2jmx.lstResourceTypes.add("xhr");
			}
			if (!chkScript.isSelected()) {
				har2jmx.lstResourceTypes.add("script");
			}
			if (!chkStylesheet.isSelected()) {
				har2jmx.lstResourceTypes.add("stylesheet");
			}
			if (!chkImage.isSelected()) {
				har2jmx.lstResourceTypes.add("image");
			}
			if (!chkMedia.isSelected()) {
				har2jmx.lstResourceTypes.add("media");
			}
			if (!chkFont.isSelected()) {
				har2jmx.lstResourceTypes.add("font");
			}
			if (!chkDocument.isSelected()) {
				har2jmx.lstResourceTypes.add("document");
			}
			if (!chkOther.isSelected()) {
				har2jmx.lstResourceTypes.add("other");
			}
			
			har2jmx.isUserAgentCommon = chkUserAgent.isSelected();
			
			har2jmx.isExcludeHttp3XX = chkHttp3xx.isSelected();
			
			// The header name is trimmed, written back into the field and lowercased; a blank name
			// or an unchecked box falls back to "txnname". For example, "  TxnName " shows as
			// "TxnName" and is sent as "txnname".
			if (chkTxnName.isSelected()) {
				String txnName = txtTxnName.getText().trim();
				txtTxnName.setText(txnName);
				har2jmx.txnNameHeader = !txnName.isEmpty() ? txnName.toLowerCase() : "txnname";
			} else {
				har2jmx.txnNameHeader = "txnname";
			}
			
			har2jmx.generateJMX();
			
		}
	}
	
	public void toggleTxnName() {
		if (chkTxnName.isSelected()) {
			txtTxnName.setEnabled(true);
		} else {
			txtTxnName.setEnabled(false);
		}
	}
	
	@Override
	public void clearGui() {
		super.clearGui();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		
		if(action.equals("btnBrowse")) {
			String harFile = browseAndGetFilePath();
			
			txtHARFile.setText(harFile);
			
			if (!harFile.isEmpty()) {
				// Remembered domains must be loaded before the lists are filled, so that they land
				// in the include list.
				populateSavedDomains();
				populateDomainsList(harFile, File.separatorChar);
			}
		} else if (action.equals("btnGenerate")) {
			// Saving comes before generation, so the domain file is written even when generation
			// fails.
			saveIncludedDomains();
			generateJMX();
		} else if (action.equals("btnIncludeDomain")) {
			addToIncludeDomain();
		} else if (action.equals("btnExcludeDomain")) {
			addToExcludeDomain();
		} else if (action.equals("chkTxnName")) {
			toggleTxnName();
		}
	}
}
