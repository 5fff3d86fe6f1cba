/*
 * Runs the CSP configuration task end to end and checks what it writes. setUp lays out a DTD
 * folder, the four CSP source files and empty src and dest folders; each test puts a war or a
 * loose web.xml into src, calls run, and then reads the output back. children, text and comments
 * turn DOM nodes into short strings, and the wlsx.* system properties report per-run counts. run
 * reads the dtd, src and dest fields when it is called, so reassigning src or dest between runs
 * changes where the next run reads and writes.
 */
package com.att.security.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Runs the task as Ant does, from a build file, on inputs written to a temporary folder. */
public class ConfigureCSPForWebAppTest {

    /**
     * A FORM login-config; the tests expect it to survive only as a comment ahead of a new
     * login-config, and its /login.jsp form page to become a servlet-mapping URL.
     */
    private static final String FORM_LOGIN = "<login-config><auth-method>FORM</auth-method><form-login-config>"
	    + "<form-login-page>/login.jsp</form-login-page><form-error-page>/e.jsp</form-error-page></form-login-config></login-config>";

    /** Where buildWar puts the four CSP files; each is written as "new " + its file name. */
    private static final String[] CSP_PATHS = { "WEB-INF/lib/CSPCookieFilter142.jar", "SetUserPreferredPrincipal.jsp", "bls.css",
	    "WEB-INF/classes/CSPCookies.properties" };

    /**
     * Each test gets fresh folders that are deleted afterwards; system properties are not reset,
     * so each assertion reads them right after the run it checks.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dtd;
    private File csp;
    private File src;
    private File dest;

    @Before
    public void setUp() throws IOException {
	dtd = tmp.newFolder("dtd");
	// Named to match the 2_3 system id that webXml declares; countsFailuresAndGoesOn depends on
	// there being no 2_2 file here.
	write(new File(dtd, "web-app_2_3.dtd"), "");
	csp = tmp.newFolder("csp");
	for (String path : CSP_PATHS) {
	    String name = new File(path).getName();
	    // Content such as "new bls.css" lets assertions tell a copied file from any older entry of
	    // the same name.
	    write(new File(csp, name), "new " + name);
	}
	src = tmp.newFolder("src");
	dest = tmp.newFolder("dest");
	new File(dest, "WEB-INF").mkdir();
    }

    @Test
    public void configuresWar() throws Exception {
	// The "WEB-INF/" entry is an empty directory entry, and the second welcome file and second
	// resource collection check that only the first of each is used.
	war("app.war", "WEB-INF/", "", "index.jsp", "page", "WEB-INF/weblogic.xml", "<weblogic-web-app/>",
		"WEB-INF/web.xml", webXml("<display-name>d</display-name><welcome-file-list><welcome-file>/home.jsp</welcome-file>"
			+ "<welcome-file>/other.jsp</welcome-file></welcome-file-list><security-constraint><web-resource-collection>"
			+ "<web-resource-name>first</web-resource-name></web-resource-collection><web-resource-collection>"
			+ "<web-resource-name>second</web-resource-name></web-resource-collection></security-constraint>" + FORM_LOGIN));
	run("*.war", "");

	assertEquals("1", System.getProperty("wlsx.success"));
	try (ZipFile out = new ZipFile(new File(dest, "app.war"))) {
	    Element root = parse(out.getInputStream(out.getEntry("WEB-INF/web.xml")));
	    // New filter, mapping, servlet and mapping go after display-name and before
	    // welcome-file-list, and the old FORM login-config turns into a comment just before its
	    // replacement.
	    assertEquals("display-name filter filter-mapping servlet servlet-mapping welcome-file-list security-constraint #comment login-config",
		    children(root));
	    assertEquals("com.att.security.web.servlet.filters.CSPCookieFilter", text(root, "filter-class", 0));
	    assertEquals("CSPSecurityFilter(Auth) /*", text(root, "filter-mapping", 0));
	    // The first welcome file, /home.jsp, is used and /other.jsp is ignored.
	    assertEquals("CSPIndexServlet /home.jsp", text(root, "servlet", 0));
	    assertEquals("CSPIndexServlet /login.jsp", text(root, "servlet-mapping", 0));
	    assertTrue(comments(root).contains("<form-login-page>/login.jsp</form-login-page>"));
	    assertEquals("CLIENT-CERT NoSuchRealm", text(root, "login-config", 0));
	    Element constraint = (Element) root.getElementsByTagName("security-constraint").item(0);
	    // Only the first web-resource-collection ("first") is commented out; "second" stays as an
	    // element.
	    assertEquals("#comment web-resource-collection", children(constraint));
	    assertTrue(comments(constraint).contains("first"));

	    // Entries the task does not touch must be copied byte for byte, and the directory entry
	    // must keep its directory flag.
	    assertEquals("page", read(out, "index.jsp"));
	    assertEquals("<weblogic-web-app/>", read(out, "WEB-INF/weblogic.xml"));
	    assertTrue(out.getEntry("WEB-INF/").isDirectory());
	    for (String path : CSP_PATHS) {
		assertEquals("new " + new File(path).getName(), read(out, path));
	    }
	}
    }

    @Test
    public void configuresWebXml() throws Exception {
	write(new File(src, "WEB-INF/web.xml"), webXml(FORM_LOGIN));
	write(new File(src, "WEB-INF/weblogic.xml"), "<weblogic-web-app><context-root>ctx</context-root></weblogic-web-app>");
	// The includes pattern is relative to src, so the output lands at dest/WEB-INF/web.xml.
	run("WEB-INF/web.xml", "");

	assertEquals("1", System.getProperty("wlsx.success"));
	Element root = parse(new File(dest, "WEB-INF/web.xml"));
	assertEquals("filter filter-mapping servlet servlet-mapping #comment login-config", children(root));
	Element weblogic = parse(new File(dest, "WEB-INF/weblogic.xml"));
	// weblogic.xml is expected to be copied next to web.xml.
	assertEquals("ctx", text(weblogic, "context-root", 0));
    }

    /** A war configured before holds the four CSP files; each is replaced, not added twice. */
    @Test
    public void reconfiguresConfiguredWar() throws Exception {
	war("app.war", "WEB-INF/web.xml", webXml(FORM_LOGIN));
	run("*.war", "");
	// The first run's output becomes the second run's input; this works because run reads the
	// fields only when it is called.
	src = dest;
	dest = tmp.newFolder("again");
	run("*.war", "");

	try (ZipFile out = new ZipFile(new File(dest, "app.war"))) {
	    List<String> names = new ArrayList<String>();
	    for (Enumeration<? extends ZipEntry> e = out.entries(); e.hasMoreElements();) {
		names.add(e.nextElement().getName());
	    }
	    for (String path : CSP_PATHS) {
		assertEquals(path, 1, Collections.frequency(names, path));
	    }
	}
    }

    @Test
    public void countsFailuresAndGoesOn() throws Exception {
	// a-bad has no web.xml, b-nodtd names a 2_2 DTD that dtddir lacks, and c-good is valid, giving
	// one success and two failures from a single run.
	war("a-bad.war", "index.jsp", "page");
	war("b-nodtd.war", "WEB-INF/web.xml", webXml(FORM_LOGIN).replace("2_3", "2_2"));
	war("c-good.war", "WEB-INF/web.xml", webXml(FORM_LOGIN));
	run("*.war", "");

	assertEquals("1", System.getProperty("wlsx.success"));
	assertEquals("2", System.getProperty("wlsx.fail"));
	String failMessage = System.getProperty("wlsx.failMessage");
	assertTrue(failMessage, failMessage.contains(new File(src, "a-bad.war") + " [Couldn't locate WEB-INF/web.xml"));
	assertTrue(failMessage, failMessage.contains(new File(src, "b-nodtd.war") + " [" + new File(dtd, "web-app_2_2.dtd") + "]"));
	assertTrue(System.getProperty("wlsx.successMessage").contains("c-good.war"));
	// A war that fails is not written to dest.
	assertFalse(new File(dest, "b-nodtd.war").exists());

	// A war that can't be written counts as a failure too.
	dest = new File(dest, "missing");
	// The counts start again from zero on each run, so this run reports 0 and 1, not running
	// totals.
	run("c-good.war", "");
	assertEquals("0", System.getProperty("wlsx.success"));
	assertEquals("1", System.getProperty("wlsx.fail"));
    }

    /** New elements follow same-type siblings, and one with the same name is replaced in place. */
    @Test
    public void placesNewElementsInWebAppOrder() throws Exception {
	write(new File(src, "WEB-INF/web.xml"), webXml("<filter><filter-name>Other</filter-name><filter-class>a.B</filter-class></filter>"
		+ "<filter-mapping><filter-name>CSPSecurityFilter(Auth)</filter-name><url-pattern>/old</url-pattern></filter-mapping>"
		+ "<filter-mapping><filter-name>Other</filter-name><url-pattern>/o</url-pattern></filter-mapping>"
		+ "<listener><listener-class>a.L</listener-class></listener>" + FORM_LOGIN
		+ "<env-entry><env-entry-name>n</env-entry-name><env-entry-type>java.lang.String</env-entry-type></env-entry>"));
	// The attribute text is spliced into the csp element as is, so it must carry its own quotes.
	run("WEB-INF/web.xml", "filterurlpattern=\"/app/*\"");

	Element root = parse(new File(dest, "WEB-INF/web.xml"));
	// The new filter goes after Other, the existing CSPSecurityFilter(Auth) mapping stays first,
	// and the servlet pair lands after listener and before the login-config comment.
	assertEquals("filter filter filter-mapping filter-mapping listener servlet servlet-mapping #comment login-config env-entry", children(root));
	assertEquals("Other", text(root, "filter-name", 0));
	// The /old pattern is replaced in place by the filterurlpattern value.
	assertEquals("CSPSecurityFilter(Auth) /app/*", text(root, "filter-mapping", 0));
	assertEquals("Other /o", text(root, "filter-mapping", 1));
	// With no welcome-file-list, the servlet falls back to /jsp/index.jsp.
	assertEquals("CSPIndexServlet /jsp/index.jsp", text(root, "servlet", 0));
    }

    /** A bridge filter and a login-config that is not FORM are kept as comments and replaced. */
    @Test
    public void takesOverBridgeFilterAndOtherLoginConfig() throws Exception {
	// The padded name checks that the bridge filter is matched after trimming.
	write(new File(src, "WEB-INF/web.xml"), webXml("<filter><filter-name> wlshttpbridgefilter </filter-name><filter-class>a.B</filter-class></filter>"
		+ "<filter><filter-name>Keep</filter-name><filter-class>a.K</filter-class></filter>"
		+ "<login-config><auth-method>BASIC</auth-method></login-config>"));
	run("WEB-INF/web.xml", "");

	Element root = parse(new File(dest, "WEB-INF/web.xml"));
	// The bridge filter becomes a comment, and the CSP filter comes before Keep.
	assertEquals("#comment filter filter filter-mapping #comment login-config", children(root));
	assertTrue(comments(root).contains("wlshttpbridgefilter"));
	assertEquals("CSPSecurityFilter(Auth)", text(root, "filter-name", 0));
	assertEquals("Keep", text(root, "filter-name", 1));
	assertTrue(comments(root).contains("BASIC"));
    }

    private void run(String includes, String attributes) throws Exception {
	File build = tmp.newFile();
	// The taskdef uses the class name, so the task is loaded from the test classpath; the fileset
	// picks the inputs from src.
	write(build, "<project default=\"run\"><taskdef name=\"csp\" classname=\"" + ConfigureCSPForWebApp.class.getName() + "\"/>"
		+ "<target name=\"run\"><csp dtddir=\"" + dtd + "\" destdir=\"" + dest + "\" cspfilterjar=\"" + csp + "/CSPCookieFilter142.jar\""
		+ " userprincipalfile=\"" + csp + "/SetUserPreferredPrincipal.jsp\" stylesheetfile=\"" + csp + "/bls.css\""
		+ " csppropsfile=\"" + csp + "/CSPCookies.properties\" " + attributes + ">"
		+ "<fileset dir=\"" + src + "\" includes=\"" + includes + "\"/></csp></target></project>");
	Project project = new Project();
	// init loads Ant's built-in tasks; configureProject parses the file, and executeTarget lets
	// any BuildException fail the test, so the failure cases depend on the task counting failures
	// instead of throwing.
	project.init();
	ProjectHelper.configureProject(project, build);
	project.executeTarget("run");
    }

    private static String webXml(String body) {
	// Only the system id contains "2_3", so b-nodtd's replace changes the DTD the task looks for
	// and leaves the public id as it is.
	return "<?xml version=\"1.0\"?><!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\""
		+ " \"http://java.sun.com/dtd/web-app_2_3.dtd\"><web-app>" + body + "</web-app>";
    }

    /** Entries as name, content pairs; a name ending in / is a directory. */
    private void war(String name, String... entries) throws IOException {
	try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(src, name)))) {
	    // Names and contents alternate, so an odd count throws ArrayIndexOutOfBoundsException;
	    // pass "" as the content of a directory entry.
	    for (int i = 0; i < entries.length; i += 2) {
		out.putNextEntry(new ZipEntry(entries[i]));
		out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	    }
	}
    }

    private static void write(File file, String content) throws IOException {
	// Creating the parents lets callers pass nested paths such as WEB-INF/web.xml.
	file.getParentFile().mkdirs();
	Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(ZipFile zip, String name) throws IOException {
	ZipEntry entry = zip.getEntry(name);
	assertTrue(name, entry != null);
	// ZipFile reads the size from the central directory, so it is known here; readFully then fails
	// if the stream holds fewer bytes.
	byte[] content = new byte[(int) entry.getSize()];
	new DataInputStream(zip.getInputStream(entry)).readFully(content);
	return new String(content, StandardCharsets.UTF_8);
    }

    private static Element parse(File file) throws Exception {
	try (InputStream in = new FileInputStream(file)) {
	    return parse(in);
	}
    }

    private static Element parse(InputStream in) throws Exception {
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// Stops Xerces from fetching the DTD named in the doctype, so parsing needs neither the
	// network nor the DTD folder.
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	return factory.newDocumentBuilder().parse(in).getDocumentElement();
    }

    /** The element children's names in order, with #comment for comments. */
    private static String children(Node parent) {
	StringBuilder names = new StringBuilder();
	for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
	    // Text nodes, including whitespace, are skipped, so only structure shows.
	    if (n.getNodeType() == Node.ELEMENT_NODE || n.getNodeType() == Node.COMMENT_NODE) {
		names.append(names.length() == 0 ? "" : " ").append(n.getNodeName());
	    }
	}
	return names.toString();
    }

    /** The text of the index-th element of that name, or its child elements' texts space-separated. */
    private static String text(Element root, String tag, int index) {
	// getElementsByTagName searches every descendant in document order, so "filter-name" index 0
	// can come from a filter or from a filter-mapping, whichever is first.
	Node element = root.getElementsByTagName(tag).item(index);
	StringBuilder texts = new StringBuilder();
	for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n.getNodeType() == Node.ELEMENT_NODE) {
		texts.append(texts.length() == 0 ? "" : " ").append(n.getTextContent().trim());
	    }
	}
	// For the filter-mapping built in placesNewElementsInWebAppOrder, this gives
	// "CSPSecurityFilter(Auth) /old"; a leaf such as context-root yields its own trimmed text.
	return texts.length() == 0 ? element.getTextContent().trim() : texts.toString();
    }

    /** The texts of the comments among the children, joined. */
    private static String comments(Node parent) {
	StringBuilder texts = new StringBuilder();
	for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
	    if (n.getNodeType() == Node.COMMENT_NODE) {
		// Comment texts are joined with no separator, which is why callers test them only with
		// contains.
		texts.append(n.getNodeValue());
	    }
	}
	return texts.toString();
    }
}
