/*
 * An Ant task that adds a cookie-checking servlet filter to web applications. For each file
 * matched by the nested fileset, it parses a web.xml, either from inside a .war or from the file
 * itself, and a weblogic.xml, or builds an empty one when none exists. It then edits the web.xml
 * DOM in place. For a war it writes a new war under destdir, with the edited web.xml and four
 * extra files added. For any other file it writes both XML documents under destdir/WEB-INF. Every
 * element insertion goes through updateDocumentWithNode, which takes the element order allowed by
 * the root type from webappParams or weblogicWebappParams. Per-file results are published as
 * system properties once the loop ends.
 */
package com.att.security.webapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileList;
import org.apache.tools.ant.types.FileSet;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Ant calls the attribute setters and addFileSet from the build file before execute. execute needs
 * the fileset, configure needs dtddir and destdir, and the war path also needs all four
 * source-file attributes.
 */
public class ConfigureCSPForWebApp extends Task {

    private String loginpage;
    private String weblogicadmin;
    private FileSet targets;
    private FileList targetList;
    private String cookiename;
    /**
     * Directory the entity resolver searches for DTDs by file name; a document whose DTD is
     * missing there fails to parse.
     */
    private String dtddir;
    /**
     * Local path of the filter jar; buildWar also uses its file name to drop an existing copy from
     * WEB-INF/lib.
     */
    private String cspFilterJar;
    private String userPrincipalFile;
    private String styleSheetFile;
    private String filterUrlPattern;
    private String cspPropsFile;
    private String conffile;
    /**
     * Output directory for rebuilt wars, or the parent of the WEB-INF directory that receives
     * rewritten descriptors.
     */
    private String destdir;
   private static String RUN_AS_ROLE ="CSP_Admin";

    /**
     * Allowed order of web-app children. A new element is placed after every element whose name
     * comes earlier here, and adding a name not in this list throws.
     */
    private String[] webappParams = {
	    "icon",
	    "display-name",
	    "description",
	    "distributable",
	    "context-param",
	    "filter",
	    "filter-mapping",
	    "listener",
	    "servlet",
	    "servlet-mapping",
	    "session-config",
	    "mime-mapping",
	    "welcome-file-list",
	    "error-page",
	    "taglib",
	    "resource-env-ref",
	    "resource-ref",
	    "security-constraint",
	    "login-config",
	    "security-role",
	    "env-entry",
	    "ejb-ref",
		"ejb-local-ref"
	    };

   /**
    * Same ordering rule for documents whose root is weblogic-web-app, chosen by getNodeNamesForDoc
    * from the root element's name.
    */
   private String[] weblogicWebappParams = {
		"description",
	    "weblogic-version",
	    "security-role-assignment",
	    "run-as-role-assignment",
	    "reference-descriptor",
	    "session-descriptor",
	    "jsp-descriptor",
	    "auth-filter",
	    "container-descriptor",
	    "charset-params",
			"virtual-directory-mapping",
	    "url-match-map",
	    "preprocessor",
	    "preprocessor-mapping",
	    "security-permission",
	    "context-root",
		"wl-dispatch-policy",
			"servlet-descriptor",
	    "init-as",
	    "destroy-as"
	    };

	public String getFilterUrlPattern() {
		return filterUrlPattern;
	}

	public void setFilterUrlPattern(String filterUrlPattern) {
		this.filterUrlPattern = filterUrlPattern;
	}

	public String getCspPropsFile() {
		return cspPropsFile;
	}

	public void setCspPropsFile(String cspPropsFile) {
		this.cspPropsFile = cspPropsFile;
	}

	public String getStyleSheetFile() {
		return styleSheetFile;
	}

	public void setStyleSheetFile(String styleSheetFile) {
		this.styleSheetFile = styleSheetFile;
	}

	public String getUserPrincipalFile() {
		return userPrincipalFile;
	}

	public void setUserPrincipalFile(String userPrincipalFile) {
		this.userPrincipalFile = userPrincipalFile;
	}

    public String getConffile() {
	return conffile;
    }

    public void setConffile(String conffile) {
	this.conffile = conffile;
    }

    public String getCspFilterJar() {
	return cspFilterJar;
    }

    public void setCspFilterjar(String cspFilterJar) {
	this.cspFilterJar = cspFilterJar;
    }

    public String getCookiename() {
	return cookiename;
    }

    public void setCookiename(String cookiename) {
	this.cookiename = cookiename;
    }

    public String getLoginpage() {
	return loginpage;
    }

    public void setLoginpage(String loginpage) {
	this.loginpage = loginpage;
    }

    public String getWeblogicadmin() {
	return weblogicadmin;
    }

    public void setWeblogicadmin(String weblogicadmin) {
	this.weblogicadmin = weblogicadmin;
    }

    public String getDtddir() {
	return dtddir;
    }

    public void setDtddir(String dtddir) {
	this.dtddir = dtddir;
    }

    public String getDestdir() {
	return destdir;
    }

    public void setDestdir(String destdir) {
	this.destdir = destdir;
    }

    /**
     * Each included file is handled on its own, and a failure is logged, counted and recorded
     * before the loop moves on. Example: three files where one fails to parse gives wlsx.success
     * "2" and wlsx.fail "1".
     */
    public void execute() {

	String successfulFiles = "";
	String failFiles = "";
	int successCount = 0;
	int failCount = 0;


	log("Starting to configure bridge "+targets);

	// targets is set only by addFileSet, so a task with no nested fileset fails here. The scanner
	// returns paths relative to its base directory.
	DirectoryScanner ds = this.targets.getDirectoryScanner(this.getProject());

	File dir = ds.getBasedir();

	String[] files = ds.getIncludedFiles();
	System.out.println("Files "+files.length);

	for (int i = 0; i < files.length; i++) {
	    File file = null;
	    try {
		// Rebuilds the absolute path from the base directory and the relative name.
		file = new File(dir.getAbsolutePath() + System.getProperty("file.separator") + files[i]);
		if (!file.exists()) {
		    throw new Exception(file.getAbsolutePath() + " does not exist.");
		}

		// Only the name suffix decides the war path. configure checks for ".war" separately when
		// choosing how to read the file.
		if (file.getName().endsWith("war")) {
		    configure(file);
		    successCount++;
		    successfulFiles += file + " ";
		} else {
		    // getWEBXML returns its argument unchanged, so any other included file is handed to
		    // configure and parsed as a web.xml.
		    if (getWEBXML(file).exists()) {
			configure(getWEBXML(file));
			successCount++;
			successfulFiles += file + " ";
		    } else {
			// only .war files or web-app root dirs can be processed
			throw new Exception("config-bridge can only process .war files or WEB-APP root dirs ["+file.getAbsolutePath()+"]");
		    }
		}

	    } catch (Exception e) {
		// Catching Exception here keeps one bad file from stopping the rest. The message goes both
		// to stderr and to the Ant log.
		e.printStackTrace();
		log(e.getMessage());
		failCount++;
		// Each failure is appended as the file followed by its error text in brackets, with no
		// separator between failures.
		failFiles += file + " [" + e.getMessage()+ "]";
	    }
	}
	// These are JVM-wide string properties, set after every file has been tried, so later steps in
	// the same JVM can read the totals.
	System.setProperty("wlsx.success", Integer.toString(successCount));
	System.setProperty("wlsx.fail", Integer.toString(failCount));
	System.setProperty("wlsx.successMessage", successfulFiles);
	System.setProperty("wlsx.failMessage", failFiles);
    }

    /**
     * Callers treat the returned file as the web.xml to parse and write.
     */
    private File getWEBXML(File file) {
	return file;
    }

    /**
     * Only the web.xml DOM is edited here. The weblogic.xml document is parsed or created, and on
     * the non-war path it is written out unchanged. Both documents are fully in memory before any
     * output is opened.
     */
    private void configure(File file) throws Exception {



	System.out.println("Configuring " + file.getAbsolutePath());
	boolean isWar = false;

	Document webXMLdoc = null;
	Document weblogicXMLdoc = null;

	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	DocumentBuilder builder = factory.newDocumentBuilder();
	// Every DOCTYPE reference is resolved locally. The file name after the last '/' of the system
	// id is looked up in dtddir; for example, a system id whose path ends in "/web-app_2_3.dtd"
	// resolves to dtddir + separator + "web-app_2_3.dtd".
	builder.setEntityResolver(new EntityResolver() {

	    public InputSource resolveEntity(String publicId, String systemId)throws SAXException, IOException {

		// A system id with no URL scheme makes this constructor throw MalformedURLException, which
		// is an IOException, and parsing of that document fails.
		URL url = new URL(systemId);
		String dtdName = url.getFile();
		int indexOfLastSlash = dtdName.lastIndexOf('/');
		if (indexOfLastSlash != -1) {
		    dtdName = dtdName.substring(indexOfLastSlash + 1);
		}
		File f = new File(dtddir + File.separator + dtdName);
		if (f.exists()) {
		    return new InputSource(new FileInputStream(f));
		} else {
		    throw new FileNotFoundException(f.getAbsolutePath());
		}
	    }
	});

	if (file.getName().endsWith(".war")) {
	    isWar = true;
	}

	if (isWar) {
	    // try-with-resources closes the source archive before buildWar opens it again. Parsing is
	    // finished by then, so the DOMs no longer depend on the archive.
	    try (ZipFile f = new ZipFile(file)) {
		ZipEntry webXML = f.getEntry("WEB-INF/web.xml");
		if (webXML == null) {
		    log("Unable to locate WEB-INF/web.xml in " + f.getName());
		    throw new Exception("Couldn't locate WEB-INF/web.xml in " + f.getName());
		}

		ZipEntry weblogicXML = f.getEntry("WEB-INF/weblogic.xml");
		if (weblogicXML == null) {
		    // With no weblogic.xml in the war, an empty in-memory document stands in, so later
		    // code always has a document.
		    weblogicXMLdoc = emptyWebLogicXMLDoc(builder);
		} else {
		    weblogicXMLdoc = builder.parse(f.getInputStream(weblogicXML));
		}
		webXMLdoc = builder.parse(f.getInputStream(webXML));
	    }
	} else {
	    // weblogic.xml is looked up next to the given file; for example, app/WEB-INF/web.xml leads
	    // to app/WEB-INF/weblogic.xml.
	    File weblogicXMLFile = new File(file.getParentFile(), "weblogic.xml");
	    if (!weblogicXMLFile.exists()) {
		weblogicXMLdoc = emptyWebLogicXMLDoc(builder);
	    } else {
		weblogicXMLdoc = builder.parse(weblogicXMLFile);
	    }
	    webXMLdoc = builder.parse(file);
	}

	// The edits must be complete before serialization, because both output paths write the DOM as
	// it stands.
	updateWebXML(webXMLdoc);

	//SerializeXMLDocs

	if (isWar) {
	    buildWar(file, webXMLdoc, weblogicXMLdoc);
	} else {
	    // Output goes to destdir/WEB-INF whatever the input's location was. FileOutputStream
	    // creates no directories, so destdir/WEB-INF must already exist.
	    File f = new File(destdir + File.separator + "WEB-INF" + File.separator + "web.xml");
	    XMLSerializer ser = new XMLSerializer();
	    OutputFormat of = new OutputFormat();
	    // The same serializer and format are reused for both files, each time with a fresh stream.
	    of.setIndent(5);
	    ser.setOutputFormat(of);
	    try (FileOutputStream out = new FileOutputStream(f)) {
		ser.setOutputByteStream(out);
		ser.serialize(webXMLdoc);
	    }



	    f = new File(destdir + File.separator + "WEB-INF" + File.separator + "weblogic.xml");
	    try (FileOutputStream out = new FileOutputStream(f)) {
		ser.setOutputByteStream(out);
		ser.serialize(weblogicXMLdoc);
	    }
	}

    }

    /**
     * Builds a document holding only a DOCTYPE and an empty weblogic-web-app root, so the weblogic
     * element order list applies to it.
     */
    private Document emptyWebLogicXMLDoc(DocumentBuilder builder) throws ParserConfigurationException {

	DOMImplementation impl = builder.getDOMImplementation();

	DocumentType dtd = impl.createDocumentType("weblogic-web-app", "-//BEA Systems, Inc.//DTD Web Application 8.1//EN", "http://www.bea.com/servers/wls810/dtd/weblogic810-web-jar.dtd");
	Document doc = impl.createDocument("", "weblogic-web-app", dtd);


	return doc;
    }

    /**
     * Copies the source war entry by entry into a new archive, swapping in the edited web.xml and
     * dropping the entries that the four added files replace.
     */
    private void buildWar(File file, Document webXMLdoc, Document weblogicXMLdoc) throws IOException, ZipException {

	ZipOutputStream zOut = null;
	ZipFile zf = null;
	try {
	    log("Installing CSP filter in " + file);
	    log("Temp Dir " + destdir);

	    // The new war keeps the source file's name but is written inside destdir.
	    File outFile = new File(destdir, file.getName());

	    zOut = new ZipOutputStream(new FileOutputStream(outFile));

	    zf = new ZipFile(file);
	    Enumeration entries = zf.entries();


	    // Only this file's name is used in the loop, to drop an existing copy from WEB-INF/lib.
	    File f = new File(cspFilterJar);

	    while (entries.hasMoreElements()) {
		ZipEntry ze = (ZipEntry) entries.nextElement();
		//write these xml docs to the zip

		if (ze.getName().equals("WEB-INF/web.xml")) {
		    // web.xml is written from the edited DOM through writeNewEntry, so its new size and
		    // CRC are computed rather than taken from the old entry.
		    writeNewEntry(ze, zOut, webXMLdoc);
		} else if (ze.getName().equals("WEB-INF/lib/"+f.getName()) || ze.getName().equals("WEB-INF/lib/CSPCookieFilter142.jar")) {
		    // skipped; replaced by the file added below
		} else if (ze.getName().equals("SetUserPreferredPrincipal.jsp") || ze.getName().equals("bls.css") || ze.getName().equals("WEB-INF/classes/CSPCookies.properties")) {
		    // skipped; replaced by the file added below
		} else if (ze.isDirectory()) {
		    //write into jar
		    ze.setCompressedSize(-1);
		    // Directory entries are copied with no data.
		    zOut.putNextEntry(ze);
		    zOut.closeEntry();
		} else {
		    // The buffer is sized from the entry's recorded uncompressed size, and the loop below
		    // reads until the buffer is full.
		    InputStream in = zf.getInputStream(ze);
		     byte[] fileContents = new byte[(int)ze.getSize()];

		    int bytesRead = 0;
		    while ((bytesRead += in.read(fileContents, bytesRead, fileContents.length - bytesRead)) < fileContents.length);
		    // Reuses the source entry, so its size, CRC and method come from the original archive.
		    // A stored entry keeps the CRC ZipOutputStream needs. The compressed size is dropped, as
		    // compressing again may give another.
		    ze.setCompressedSize(-1);
		    zOut.putNextEntry(ze);
		    zOut.write(fileContents);
		    zOut.closeEntry();
		}
	    }
	    // The four files go in after the copy loop under fixed paths. That is why the loop drops
	    // entries with those paths, since ZipOutputStream rejects a duplicate entry name. The jar
	    // is stored as CSPCookieFilter142.jar whatever cspFilterJar is called.
	    addFileToWar(getCspFilterJar(), "WEB-INF/lib/CSPCookieFilter142.jar", zOut);
	    addFileToWar(getUserPrincipalFile(), "SetUserPreferredPrincipal.jsp", zOut);
	    addFileToWar(getStyleSheetFile(), "bls.css", zOut);
	    addFileToWar(getCspPropsFile(), "WEB-INF/classes/CSPCookies.properties", zOut);
	    // finish writes the archive's central directory. Without it the output is not a readable
	    // zip.
	    zOut.finish();

	} catch (Exception e) {
	    // The error is printed and then rethrown so that execute counts the file as failed.
	    e.printStackTrace();
	    throw e;
	} finally {
	    // Both archives are closed on success and on failure.
	    if (zf != null) {
		zf.close();
	    }
	    if (zOut != null) {
		zOut.close();
	    }
	}
    }

    /**
     * Reads a whole local file into memory, sized by its length, and adds it to the archive as a
     * new entry.
     */
    private void addFileToWar(String fileName, String pathInZip, ZipOutputStream zOut) throws IOException
    {
		File f = new File(fileName);
	    FileInputStream fIn = new FileInputStream(f);
	    byte[] fileContents = new byte[(int) f.length()];
	    int bytesRead = 0;
	    while ((bytesRead += fIn.read(fileContents, bytesRead, fileContents.length - bytesRead)) < fileContents.length);
	    fIn.close();
	    // A new entry uses ZipOutputStream's default DEFLATED method, so the stream computes its
	    // sizes and CRC.
	    ZipEntry ze = new ZipEntry(pathInZip );
	    zOut.putNextEntry(ze);
	    zOut.write(fileContents);
	    zOut.closeEntry();
	}

    /**
     * The entry is rebuilt from the old name only, so no stale size or CRC carries over. This
     * serializer uses default output settings, with no indentation set, unlike the non-war path.
     */
    private void writeNewEntry(ZipEntry ze, ZipOutputStream zOut, Document xmldoc) throws IOException {
	ZipEntry newEntry = new ZipEntry(ze.getName());

	XMLSerializer ser = new XMLSerializer();
	ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	ser.setOutputByteStream(bOut);
	ser.serialize(xmldoc);
	byte[] fileContents = bOut.toByteArray();
	newEntry.setSize(fileContents.length);
	zOut.putNextEntry(newEntry);
	zOut.write(fileContents);
	zOut.closeEntry();
    }

    /**
     * Order matters. getLoginPage must read the form login page before commentAuthMethod turns
     * that login-config into a comment, or the servlet mapping would never be added.
     */
    private void updateWebXML(Document webXMLdoc) throws Exception {
	HashMap m = new HashMap();
	String loginPage = getLoginPage(webXMLdoc);
	String indexPage = getIndexPage(webXMLdoc);
	if (indexPage == null) {
		// With a fallback in place indexPage is never null here, so the servlet is added only when
		// a form login page was found.
		indexPage =  System.getProperty("indexpage", "/jsp/index.jsp");
	}
	if (indexPage != null && loginPage !=null) {

		log("Adding servlet mapping for "+loginPage);
		// Example: form-login-page "/login.jsp" and welcome-file "index.jsp" give a servlet
		// CSPIndexServlet with jsp-file "index.jsp" mapped at "/login.jsp".
		addServletToDoc(webXMLdoc, "CSPIndexServlet",indexPage.trim(), null, null);
		addServletMappingToDoc(webXMLdoc, "CSPIndexServlet", loginPage.trim());
	}
	String configFile = "CSPCookies.properties";
	// These become the filter's init-params. HashMap iteration order decides the order in which
	// they appear.
	m.put("config", configFile);
	m.put("mustAuthenticate", "true");
	m.put("validate", "true");

	addFilterToDoc(webXMLdoc, "CSPSecurityFilter(Auth)", "com.att.security.web.servlet.filters.CSPCookieFilter", "Parses CSP authentication cookies and sets values in a" +
                    "Principal for use by the servlet. This instance is optioned" +
                    "to redirect to the Global Logon service if good cookies are" +
                    "not found.", m);
	String mapping = getFilterUrlPattern();
	if (mapping == null) {
		mapping = "/*";
	}
	addFilterMappingToDoc(webXMLdoc, "CSPSecurityFilter(Auth)", mapping);

	// Comments out a login-config whose auth-method is FORM. The next call then adds a CLIENT-CERT
	// login-config and comments out any login-config still present.
	commentAuthMethod(webXMLdoc);
	addFormsAuthToDoc(webXMLdoc,"/login", "/login");



	// Comments out the first web-resource-collection, so that constraint no longer names any
	// resources.
	commentWebResource(webXMLdoc);



    }

    /**
     * Builds a security-role element and inserts it at its ordered position.
     */
    private void addSecurityRoleToDoc(Document doc, String rolename, String description) throws Exception {
	Node securityRoleNode = createSecurityRoleNode(doc, rolename, description);
	updateDocumentWithNode(doc, securityRoleNode);
    }

    /**
     * Passes true so that an existing login-config is kept only as a comment and the new element
     * takes its place.
     */
    private void addFormsAuthToDoc(Document doc, String loginURL, String errorURL) throws Exception {
	Node loginConfigNode = createFormsLoginConfigNode(doc, loginURL, errorURL);
	updateDocumentWithNode(doc, loginConfigNode, true);
    }

    /**
     * Inserts or replaces a servlet-mapping, matching existing entries by servlet-name.
     */
    private void addServletMappingToDoc(Document doc, String servletName, String urlPattern) throws Exception {
	Node servletMappingNode = createServletMappingNode(doc, servletName, urlPattern);
	updateDocumentWithNode(doc, servletMappingNode);
    }

    private void addServletToDoc(Document doc, String servletName, String jspFile, String description, String runAs) throws Exception {
	Node servletNode = createServletNode(doc, servletName, jspFile, description,null);
	updateDocumentWithNode(doc, servletNode);
    }

    private void addFilterMappingToDoc(Document doc, String filterName, String mapping) throws Exception {
	Node filterMappingNode = createFilterMappingNode(doc, filterName, mapping);
	updateDocumentWithNode(doc, filterMappingNode);
    }

    /**
     * Builds the filter element and chooses between replacing the first existing filter and
     * inserting by name.
     */
    private void addFilterToDoc(Document doc, String filterName, String filterClass, String description, HashMap m) throws Exception {
	Node filterNode = createFilterNode(doc, filterName, filterClass, description, m);
	// When the first filter is WLSHTTPBridgeFilter, that filter element is commented out and the
	// new filter takes its position. Otherwise the filter is matched by filter-name or inserted in
	// order.
	if (commentFilter(doc)) {
	    log("Commenting SMBridge filter");
	    updateDocumentWithNode(doc, filterNode, true);
	} else {
	    updateDocumentWithNode(doc, filterNode);
	}

    }

    private void updateDocumentWithNode(Document doc, Node newNode) throws Exception {
	updateDocumentWithNode(doc, newNode, false);
    }

    /**
     * Scans the root's element children in order, skipping those whose names must come before the
     * new element. At the first remaining child with the same name, it either replaces it,
     * commenting the old one out, or replaces it when the name texts match. The first child with a
     * later name is where the new element is inserted. Example: adding a filter-mapping to filter,
     * filter-mapping(X), servlet skips filter, moves past X because its name differs, and inserts
     * before servlet.
     */
    private void updateDocumentWithNode(Document doc, Node newNode, boolean commentOutExisting) throws Exception {
	Element webapp = doc.getDocumentElement();
	// Throws when the new element's name is not in the order list for this root type.
	String[] preceedingNodeNames = getNodeNamesBeforeNodeInDoc(newNode, doc);
	NodeList list = webapp.getChildNodes();
	Node n = null;
	boolean addBefore = false;
	for (int i = 0; i < list.getLength(); i++) {

	    n = list.item(i);

	    // Whitespace text and comments between elements are ignored, so formatting and earlier
	    // commented-out elements never affect placement.
	    if (!(n instanceof Text) && !(n instanceof Comment)) {

		if (!isInPreceedingNodes(n, preceedingNodeNames)) {


		    if (n.getNodeName().equals(newNode.getNodeName())) {
			//if it is the same node name, set the new one to the position
			//of the current one and comment out the old one.
			if (commentOutExisting) {
			    Comment comment = commentOut(doc, (Element) n);

			    webapp.insertBefore(comment, n);
			    webapp.replaceChild(newNode, n);
			    return;
			} else {
			    // The name text is taken from the first element child of the existing entry, such
			    // as filter-name or servlet-name.
			    Node nameNode = null;
			    NodeList children = n.getChildNodes();
			    for (int j = 0; j < children.getLength(); j++) {
				nameNode = children.item(j);
				if (!(nameNode instanceof Text) && !(nameNode instanceof Comment)) {
				    break;
				}
			    }

			    String name = null;
			    if (nameNode.getChildNodes().getLength() == 0) {
				log("The node "+nameNode.getNodeName()+" has no value");
			    } else {
				name = ((Text) nameNode.getFirstChild()).getData();
			    }


			    // Elements from the create methods have their name element as the first child, and
			    // that child holds a single text node.
			    Node newNameNode = newNode.getFirstChild();
			    String newName =  ((Text) newNameNode.getFirstChild()).getData();

			    // Matching name text replaces the entry in place. Otherwise scanning goes on, so a
			    // new entry lands after all same-named siblings.
			    if (newName.equals(name)) {
				webapp.replaceChild(newNode, n);
				log("Updating Element " + newNode.getNodeName());
				return;
			    }
			}
		    } else {
			addBefore = true;
			break;
		    }
		}

	    }


	}

	// When no later-ordered element was found, or the root has no children, the new element goes
	// at the end.
	if ((n != null) && addBefore) {
	    webapp.insertBefore(newNode, n);
	    log("Inserted element " + newNode.getNodeName() + " before " + n.getNodeName());
	} else {
	    webapp.appendChild(newNode);
	    log("Added element " + newNode.getNodeName());
	}
    }

    /**
     * Serializes the element to markup and wraps that text in a Comment node, so the old
     * configuration stays visible but is no longer active.
     */
    private Comment commentOut(Document doc, Element n) throws IOException {
	//get the string for the token
	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	XMLSerializer serializer = new XMLSerializer();
	OutputFormat of = new OutputFormat();
	of.setOmitXMLDeclaration(true); //invalid comment otherwise
	serializer.setOutputFormat(of);
	serializer.setOutputByteStream(bout);
	serializer.serialize(n);
	return doc.createComment(new String(bout.toByteArray()));
    }

    /**
     * Returns the names listed before this node's name. Example: "filter" is at index 5 of
     * webappParams, giving icon, display-name, description, distributable and context-param.
     */
    private String[] getNodeNamesBeforeNodeInDoc(Node node, Document doc) throws Exception {
	int index = -1;
	String nodeName = node.getNodeName();
	String[] nodeNames = getNodeNamesForDoc(doc);
	int i;
	for (i = 0; i < nodeNames.length; i++) {
	    if (nodeName.equals(nodeNames[i])) {
		index = i;
		break;
	    }
	}

	if (index == -1) {
	    throw new Exception("Unable to locate " + nodeName + " in webapp params");
	}

	// An index of 0 gives an empty array, so nothing is skipped and the element goes before the
	// first child.
	String[] out = new String[index];

	System.arraycopy(nodeNames, 0, out, 0, index);

	return out;
    }

    /**
     * The order list is chosen only from the root element's name; any other root makes every
     * insertion fail.
     */
    private String[] getNodeNamesForDoc(Document doc) throws Exception {
	if (doc.getDocumentElement().getNodeName().equals("web-app")) {
	    return webappParams;
	} else if (doc.getDocumentElement().getNodeName().equals("weblogic-web-app")) {
	    return weblogicWebappParams;
	} else {
	    throw new Exception("Unable to return node names for document-type " + doc.getDocumentElement().getNodeName());
	}
    }

    /**
     * Matches by exact node name against the array with a linear scan.
     */
    private boolean isInPreceedingNodes(Node n, String[] preceedingNodeNames) {
	for (int i = 0; i < preceedingNodeNames.length; i++) {
	    if (n.getNodeName().equals(preceedingNodeNames[i])) {

		return true;
	    }
	}
	return false;
    }

    /**
     * Builds param-name, param-value, then an optional description, in that order.
     */
    private Node createInitParam(Document doc, String name, String value, String description) {
	Node n1 = doc.createElement("init-param");
	Node n2 = doc.createElement("param-name");
	Text t2 = doc.createTextNode(name);
	n2.appendChild(t2);
	Node n3 = doc.createElement("param-value");
	Text t3 = doc.createTextNode(value);
	n3.appendChild(t3);
	n1.appendChild(n2);
	n1.appendChild(n3);
	if (description != null) {
	    Node n4 = doc.createElement("description");
	    Text t4 = doc.createTextNode(description);
	    n4.appendChild(t4);
	    n1.appendChild(n4);
	}

	return n1;
    }

    /**
     * Child order is filter-name, optional description, filter-class, then one init-param per map
     * entry. updateDocumentWithNode relies on filter-name coming first.
     */
    private Node createFilterNode(Document doc, String name, String className, String description, HashMap m) {
	Node n1 = doc.createElement("filter");
	Node n2 = doc.createElement("filter-name");
	Text t2 = doc.createTextNode(name);
	n2.appendChild(t2);
	Node n3 = doc.createElement("filter-class");
	Text t3 = doc.createTextNode(className);
	n3.appendChild(t3);
	n1.appendChild(n2);

	if (description != null) {
	    Node n4 = doc.createElement("description");
	    Text t4 = doc.createTextNode(description);
	    n4.appendChild(t4);
	    n1.appendChild(n4);
	}
	n1.appendChild(n3);

	// The arrays only hold each entry's nodes while they are built; every init-param is appended
	// to the filter as soon as it is made.
	Iterator it = m.keySet().iterator();
	int elems = m.size();
	Node[] n5 = new Node[elems];
	Node[] n6 = new Node[elems];
	Node[] n7 = new Node[elems];

	Text[] t5 = new Text[elems];
	Text[] t6 = new Text[elems];

	int j = 0;
	while (it.hasNext()) {
	    String key = (String) it.next();
	    String value = (String) m.get(key);

	    n5[j] = doc.createElement("init-param");
	    n6[j] = doc.createElement("param-name");
	    t5[j] = doc.createTextNode(key);
	    n6[j].appendChild(t5[j]);

	    n7[j] = doc.createElement("param-value");
	    t6[j] = doc.createTextNode(value);
	    n7[j].appendChild(t6[j]);

	    n5[j].appendChild(n6[j]);
	    n5[j].appendChild(n7[j]);

	    n1.appendChild(n5[j]);
	    j++;
	}

	return n1;
    }

    /**
     * filter-name comes first so that updateDocumentWithNode can compare existing mappings by it.
     */
    private Node createFilterMappingNode(Document doc, String filterName, String mapping) {
	Node n1 = doc.createElement("filter-mapping");
	Node n2 = doc.createElement("filter-name");
	Text t2 = doc.createTextNode(filterName);
	n2.appendChild(t2);
	Node n3 = doc.createElement("url-pattern");
	Text t3 = doc.createTextNode(mapping);
	n3.appendChild(t3);
	n1.appendChild(n2);
	n1.appendChild(n3);
	return n1;
    }

    /**
     * servlet-name comes first so that updateDocumentWithNode can compare existing mappings by it.
     */
    private Node createServletMappingNode(Document doc, String servletName, String mapping) {
	Node n1 = doc.createElement("servlet-mapping");
	Node n2 = doc.createElement("servlet-name");
	Text t2 = doc.createTextNode(servletName);
	n2.appendChild(t2);
	Node n3 = doc.createElement("url-pattern");
	Text t3 = doc.createTextNode(mapping);
	n3.appendChild(t3);
	n1.appendChild(n2);
	n1.appendChild(n3);
	return n1;
    }

    /**
     * Child order is servlet-name, optional description, jsp-file, then an optional run-as holding
     * a role-name.
     */
    private Node createServletNode(Document doc, String servletName, String jspFile, String description, String runAs) {
	Node n1 = doc.createElement("servlet");
	Node n2 = doc.createElement("servlet-name");
	Text t2 = doc.createTextNode(servletName);
	n2.appendChild(t2);
	Node n3 = doc.createElement("jsp-file");
	Text t3 = doc.createTextNode(jspFile);
	n3.appendChild(t3);
	n1.appendChild(n2);
	if (description != null) {
	    Node n4 = doc.createElement("description");
	    Text t4 = doc.createTextNode(description);
	    n4.appendChild(t4);
	    n1.appendChild(n4);
	}
	n1.appendChild(n3);

	if (runAs != null) {
	    Node n4 = doc.createElement("run-as");
	    Node n5 = doc.createElement("role-name");
	    Text t5 = doc.createTextNode(runAs);
	    n5.appendChild(t5);
	    n4.appendChild(n5);
	    n1.appendChild(n4);
	}
	return n1;
    }

    /**
     * Always produces auth-method CLIENT-CERT with realm-name NoSuchRealm.
     */
    private Node createFormsLoginConfigNode(Document doc, String loginURL, String errorURL) {


	Node n1 = doc.createElement("login-config");
	Node n5 = doc.createElement("auth-method");
	Text t5 = doc.createTextNode("CLIENT-CERT");
	n5.appendChild(t5);
	Node n6 = doc.createElement("realm-name");
	Text t6 = doc.createTextNode("NoSuchRealm");
	n6.appendChild(t6);

	n1.appendChild(n5);
	n1.appendChild(n6);
	return n1;
    }


    /**
     * Child order is description, then role-name. The description text node is created from the
     * argument as given.
     */
    private Node createSecurityRoleNode(Document doc, String rolename, String description) {

	Node n1 = doc.createElement("security-role");
	Node n2 = doc.createElement("description");
	Text t2 = doc.createTextNode(description);
	n2.appendChild(t2);
	Node n3 = doc.createElement("role-name");
	Text t3 = doc.createTextNode(rolename);
	n3.appendChild(t3);
	n1.appendChild(n2);
	n1.appendChild(n3);
	return n1;
    }

    /**
     * Builds a weblogic.xml run-as-role-assignment that pairs a role name with a principal name.
     */
    private Node createRunAsRoleAssignment(Document weblogicXMLdoc, String run_as_role, String weblogicadmin) {
	Node n1 = weblogicXMLdoc.createElement("run-as-role-assignment");
	Node n2 = weblogicXMLdoc.createElement("role-name");
	Text t2 = weblogicXMLdoc.createTextNode(run_as_role);
	n2.appendChild(t2);
	Node n3 = weblogicXMLdoc.createElement("run-as-principal-name");
	Text t3 = weblogicXMLdoc.createTextNode(weblogicadmin);
	n3.appendChild(t3);
	n1.appendChild(n2);
	n1.appendChild(n3);
	return n1;
    }

    /**
     * When the flag is set, the session-param is wrapped in a new session-descriptor, which is the
     * form the weblogic order list can place.
     */
    private Node createSessionParamNode(Document weblogicXMLdoc, String paramName, String paramValue, boolean includeSessionDescriptor) {
	Node n1 = weblogicXMLdoc.createElement("session-param");
	Node n2 = weblogicXMLdoc.createElement("param-name");
	Text t2 = weblogicXMLdoc.createTextNode(paramName);
	n2.appendChild(t2);
	Node n3 = weblogicXMLdoc.createElement("param-value");
	Text t3 = weblogicXMLdoc.createTextNode(paramValue);
	n3.appendChild(t3);
	n1.appendChild(n2);
	n1.appendChild(n3);
	if (!includeSessionDescriptor) {
	    return n1;
	} else {
	    Node n0 = weblogicXMLdoc.createElement("session-descriptor");
	    n0.appendChild(n1);
	    return n0;
	}
    }

    /**
     * Checks only the first filter element in document order, comparing its filter-name trimmed
     * and without regard to case.
     */
    private boolean commentFilter(Document webXMLdoc) throws Exception {
	NodeList wrList = webXMLdoc.getDocumentElement().getElementsByTagName("filter");
	if (wrList.getLength() == 0) {
	    return false;
	}

	Element filter = (Element) wrList.item(0);

	NodeList wrEList = filter.getChildNodes();
	for (int i = 0; i < wrEList.getLength(); i++) {
	    Node n = wrEList.item(i);
	    if (n.getNodeName().trim().equalsIgnoreCase("filter-name")) {
		NodeList textNodes = n.getChildNodes();
		Node tn = textNodes.item(0);
		Text txt = (Text) tn;

		if ((txt.getData().trim().equalsIgnoreCase("WLSHTTPBridgeFilter"))) {
		    return true;
		}
	    }
	}
	return false;
    }


    /**
     * Only the first login-config is examined. It is commented out only when its auth-method text,
     * trimmed, equals "form" in any case.
     */
    private void commentAuthMethod(Document webXMLdoc) throws Exception {
	log("Commenting form based login-config");
	Element webapp = webXMLdoc.getDocumentElement();
	NodeList wrList = webapp.getElementsByTagName("login-config");
	if (wrList.getLength() == 0) {
	    return;
	}

	Element loginDesc = (Element) wrList.item(0);

	NodeList wrEList = loginDesc.getChildNodes();
	for (int i = 0; i < wrEList.getLength(); i++) {
	    Node n = wrEList.item(i);
	    if (n.getNodeName().trim().equalsIgnoreCase("auth-method")) {
		NodeList textNodes = n.getChildNodes();
		Node tn = textNodes.item(0);
		Text txt = (Text) tn;

		if ((txt.getData().trim().equalsIgnoreCase("form"))) {

		    try {
			Comment comment = commentOut(webXMLdoc, loginDesc);
			// A failure here is printed and swallowed, so the login-config stays active and
			// processing continues.
			webapp.replaceChild(comment, loginDesc);
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		    return;
		}
	    }
	}
    }

    /**
     * Returns the raw text of the first welcome-file in the first welcome-file-list, or null when
     * either is missing or the element is empty. The caller trims it.
     */
    private String getIndexPage(Document webXMLdoc) throws Exception {
	String indexPage = null;
	Element webapp = webXMLdoc.getDocumentElement();
	NodeList wrList = webapp.getElementsByTagName("welcome-file-list");
	if (wrList.getLength() == 0) {
	    return null;
	}

	Element welcomeFileList = (Element) wrList.item(0);
	NodeList wrEList = welcomeFileList.getChildNodes();
	for (int i = 0; i < wrEList.getLength(); i++) {
	    Node n = wrEList.item(i);
	    if (n.getNodeName().trim().equalsIgnoreCase("welcome-file")) {
		NodeList textNodes = n.getChildNodes();
		Node tn = textNodes.item(0);
		Text txt = (Text) tn;

		if (txt != null) {
		    indexPage = txt.getData();

		}
		break;
	    }
	}
	return indexPage;
    }

    /**
     * Looks in the first login-config for form-login-config/form-login-page and returns its raw
     * text, or null when it is not there.
     */
    private String getLoginPage(Document webXMLdoc) throws Exception {
	String loginPage = null;
	Element webapp = webXMLdoc.getDocumentElement();
	NodeList wrList = webapp.getElementsByTagName("login-config");
	if (wrList.getLength() == 0) {
	    return null;
	}

	Element loginDesc = (Element) wrList.item(0);
	NodeList wrEList = loginDesc.getChildNodes();
	for (int i = 0; i < wrEList.getLength(); i++) {
	    Node n = wrEList.item(i);
	    if (n.getNodeName().trim().equalsIgnoreCase("form-login-config")) {
		NodeList lnodes = n.getChildNodes();
		for (int j = 0; j < lnodes.getLength(); j++) {
		    Node lnode = lnodes.item(j);
		    if (lnode.getNodeName().trim().equalsIgnoreCase("form-login-page")) {
			NodeList textNodes = lnode.getChildNodes();
			Node tn = textNodes.item(0);
			Text txt = (Text) tn;

			if (txt != null) {
			    loginPage = txt.getData();

			}
			break;
		    }
		}
	    }
	    // The outer scan stops as soon as a page value has been found.
	    if (loginPage != null) {
		break;
	    }
	}
	return loginPage;
    }

    /**
     * Comments out only the first web-resource-collection of the first security-constraint. A
     * failure is printed, and the element is then left as it was.
     */
    private void commentWebResource(Document webXMLdoc) {
	log("Commenting web-resource-collection element");
	NodeList wrList = webXMLdoc.getDocumentElement().getElementsByTagName("security-constraint");
	if (wrList.getLength() == 0) {
	    return;
	}

	Element securityDescriptor = (Element) wrList.item(0);

	NodeList wrEList = securityDescriptor.getElementsByTagName("web-resource-collection");
	if ((wrEList == null) || (wrEList.getLength() < 1)) {
	    return;
	}

	Element wrsElem = (Element) wrEList.item(0);
	if (wrsElem != null) {
	    try {
		Comment comment = commentOut(webXMLdoc, wrsElem);
		securityDescriptor.replaceChild(comment, wrsElem);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return;
	}

    }

     /**
      * Comments out the first context-param element, the one found first in document order, using
      * the same print-and-continue handling.
      */
     private void commentDisplayName(Document webXMLdoc) {

	Element webapp = webXMLdoc.getDocumentElement();

	NodeList wrList = webapp.getElementsByTagName("context-param");
	if (wrList.getLength() == 0) {
	    return;
	}

	Element wrsElem = (Element) wrList.item(0);
	if (wrsElem != null) {
	    try {
		Comment comment = commentOut(webXMLdoc, wrsElem);
		webapp.replaceChild(comment, wrsElem);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return;
	}

    }

    /**
     * Each call replaces the stored fileset, so only the last nested fileset is scanned.
     */
    public void  addFileSet(FileSet f){
	targets = f;
    }

    /**
     * Accepts a nested file list and keeps nothing from it; execute reads only the fileset.
     */
    public void addFile(FileList filelist) {
    }
}
