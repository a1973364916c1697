/*
 * Holds the options for turning a HAR file into a JMX test plan and passes them to one HAR2JMX
 * worker, which this element keeps for its whole life. getHttpDomainsList splits a full path into
 * a directory and a file name, sets both on the worker and returns the worker's domain list.
 * generateJMX copies the domain and resource-type lists and a fixed header and status policy into
 * the worker's lists, then starts the worker's own generateJMX. Both methods use the same worker,
 * so the file path set by a domain lookup is still in place when generation runs later.
 */
package mivadex;

import java.util.ArrayList;
import java.util.List;

import org.apache.jmeter.control.GenericController;
import org.apache.jmeter.testelement.NonTestElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HARtoJMX extends GenericController implements NonTestElement {

	private static final long serialVersionUID	= 240L;
	
	private static final Logger log = LoggerFactory.getLogger(HARtoJMX.class);

	/**
	 * Filled by the GUI before generateJMX; lstResourceTypes holds resource types to leave out.
	 */
	public List<String> lstIncludedDomains;
	public List<String> lstResourceTypes;

	public Boolean isUserAgentCommon;
	public Boolean isExcludeHttp3XX;

	public String txnNameHeader;

	private HAR2JMX har2jmx = new HAR2JMX();

	public HARtoJMX() {
		lstIncludedDomains = new ArrayList<String>();
		lstResourceTypes = new ArrayList<String>();
		isUserAgentCommon = true;
		isExcludeHttp3XX = true;
	}

	public List<String> getHttpDomainsList(String harFile, char separatorChar) {
		// harFile must contain separatorChar, or substring(0, -1) throws. Example with '/':
		// "/data/run.har" gives filePath "/data" and fileName "run.har".
		String filePath = harFile.substring(0, harFile.lastIndexOf(separatorChar));
		String fileName = harFile.substring(harFile.lastIndexOf(separatorChar) + 1);

		har2jmx.harFilePath = filePath;
		har2jmx.harFileName = fileName;
		List<String> domains = har2jmx.getHttpDomainsList();

		log.info("HAR file path: " + filePath);
		log.info("HAR file name: " + fileName);

		return domains;
	}

	public void generateJMX() {
		// These are reference assignments, so the worker reads the very list objects this element
		// holds.
		har2jmx.listHttpDomains = lstIncludedDomains;
		har2jmx.listExcludeHttpResourceType = lstResourceTypes;
		
		// Clearing first keeps repeated runs from piling up duplicate entries.
		har2jmx.listExcludeHttpHeaders.clear();
		
		// HTTP/2 pseudo-headers are left out of the generated per-request headers.
		har2jmx.listExcludeHttpHeaders.add(":method");
		har2jmx.listExcludeHttpHeaders.add(":authority");
		har2jmx.listExcludeHttpHeaders.add(":scheme");
		har2jmx.listExcludeHttpHeaders.add(":path");
		
		har2jmx.listExcludeHttpHeaders.add("content-length");
		har2jmx.listExcludeHttpHeaders.add("pragma");
		har2jmx.listExcludeHttpHeaders.add("cache-control");
		har2jmx.listExcludeHttpHeaders.add("adrum");
		har2jmx.listExcludeHttpHeaders.add("cookie");
		
		har2jmx.listExcludeHttpHeaders.add("sec-fetch-site");
		har2jmx.listExcludeHttpHeaders.add("sec-fetch-mode");
		har2jmx.listExcludeHttpHeaders.add("sec-fetch-dest");
		har2jmx.listExcludeHttpHeaders.add("sec-fetch-user");
		
		har2jmx.listExcludeHttpHeaders.add("sec-ch-ua");
		har2jmx.listExcludeHttpHeaders.add("sec-ch-ua-mobile");
		har2jmx.listExcludeHttpHeaders.add("sec-ch-ua-platform");
		
		// When set, user-agent goes into the common list and is also excluded per request, so it
		// appears only once.
		if (isUserAgentCommon) {
			har2jmx.listCommonHttpHeaders.clear();
			har2jmx.listCommonHttpHeaders.add("user-agent");
			har2jmx.listExcludeHttpHeaders.add("user-agent");
		} else {
			har2jmx.listCommonHttpHeaders.clear();
		}

		// Only 301 and 302 are listed; other 3xx codes are kept.
		if (isExcludeHttp3XX) {
			har2jmx.listExcludeHttpStatus.clear();
			har2jmx.listExcludeHttpStatus.add("301");
			har2jmx.listExcludeHttpStatus.add("302");
		} else {
			har2jmx.listExcludeHttpStatus.clear();
		}

		// txnNameHeader must be non-null here or isEmpty throws. The header goes into the exclude
		// list after the clear above, so it is added once per run; an empty name turns the lookup
		// off.
		if (!txnNameHeader.isEmpty()) {
			har2jmx.txnNameHeader = txnNameHeader;
			har2jmx.listExcludeHttpHeaders.add(txnNameHeader);
		} else {
			har2jmx.txnNameHeader = null;
		}

		har2jmx.generateJMX();
	}
}
