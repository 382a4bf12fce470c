/*
 * Runs the grid tag and the image servlet together against a temporary web-app root, with one mock
 * session shared between them. Each test writes files, renders the tag as a JSP page would, and
 * then feeds the query of a rendered link back into the servlet. The tag must run before the
 * servlet, because the servlet can only resolve a folder number that a tag call has already stored
 * in the session. The tests cover layout, file filtering, sort order, the page built without the
 * servlet, folder numbering, downloads and failures.
 */
package com.cj.album;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The tag writes the folder table into the session and the servlet reads it from the same
 * session, as the container joins them.
 */
public class AlbumTest {
	/**
	 * A fresh folder for each test, so no files carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private MockServletContext context;
	private MockHttpSession session;
	private showImage servlet;
	/**
	 * An empty value means the app sits at the server root; gridThroughServlet sets "/album" to
	 * check that links carry the context path.
	 */
	private String contextPath = "";

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("webapp");
		// The context's resource base is the temporary root, so relative folders and web paths
		// resolve under it.
		context = new MockServletContext("file:" + root.getAbsolutePath());
		// Every grid and show call reuses this one session, so the servlet sees the folder table
		// that the tag wrote.
		session = new MockHttpSession(context);
		servlet = new showImage();
		// init must run before service, so the servlet has its config and context.
		servlet.init(new MockServletConfig(context));
	}

	private File file(String path, String content) throws Exception {
		File f = new File(root, path);
		// Creates nested folders such as pics/sub before writing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** Runs the tag as the JSP page at pagePath does. */
	private String grid(imagesGrid tag, String pagePath) throws JspException {
		// The URI carries the context path while the servlet path is the page alone; with "/album"
		// and "/index.jsp" the URI is "/album/index.jsp".
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", contextPath + pagePath);
		request.setContextPath(contextPath);
		request.setServletPath(pagePath);
		request.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		tag.setPageContext(new MockPageContext(context, request, response));
		// The tag writes all of its output here and skips its body; any other return value fails
		// the test.
		assertEquals(Tag.SKIP_BODY, tag.doStartTag());
		tag.doEndTag();
		return new String(response.getContentAsByteArray());
	}

	private imagesGrid tag(String dir) {
		imagesGrid tag = new imagesGrid();
		tag.setDir(dir);
		return tag;
	}

	private MockHttpServletResponse show(String query, HttpSession inSession) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/servlet/showImage");
		request.setQueryString(query);
		// A null session stands for a request without one, as errorPaths uses.
		request.setSession(inSession);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	/** The query of the grid's link to the named file, as the browser sends it to showImage. */
	private String linkQuery(String html, String name) {
		// Captures everything after "showImage?" up to the closing quote, and allows any prefix
		// such as a context path. For href="/album/servlet/showImage?dir=1&fname=a.jpeg" and the
		// name a.jpeg, group 1 is "dir=1&fname=a.jpeg".
		Matcher m = Pattern.compile("href=\"[^\"?]*/servlet/showImage\\?([^\"]*fname=" + Pattern.quote(name) + "[^\"]*)\"").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	@Test
	public void gridThroughServlet() throws Exception {
		contextPath = "/album";
		// The upper-case extension, a text file and an image in a subfolder check that only
		// top-level image files appear.
		for (String name : new String[] {"b.PNG", "a.jpeg", "c.gif", "d.bmp", "notes.txt", "sub/e.png"}) {
			file("pics/" + name, name);
		}
		imagesGrid tag = tag(new File(root, "pics").getAbsolutePath());
		tag.setCol(3);
		tag.setWidth(7);
		tag.setHeight(8);
		tag.setBorder(2);
		tag.setSpace(4);
		tag.setTarget("win");
		tag.setRel("lightbox");
		String html = grid(tag, "/index.jsp");

		assertTrue(html, html.contains("<table cellspacing=\"4\" width=\"100%\">"));
		// Default order is by name, so a.jpeg opens the first row. Width, height and border go on
		// the img tag, and rel and target on the link.
		assertTrue(html, html.contains("<tr><td nowrap align=\"center\"><a href=\"/album/servlet/showImage?dir=1&fname=a.jpeg\""
				+ " rel=\"lightbox\" target=\"win\"><img src=\"/album/servlet/showImage?dir=1&fname=a.jpeg\""
				+ " width=\"7\" height=\"8\" border=\"2\" alt=\"\"></a></td>"));
		// The names row below the images shows each name without its extension.
		assertTrue(html, html.contains("<tr><td nowrap align=\"center\">a</td><td nowrap align=\"center\">b</td>"
				+ "<td nowrap align=\"center\">c</td></tr>"));
		// the fourth image starts a second row, padded to three cells
		assertTrue(html, html.contains("fname=d.bmp\" width=\"7\" height=\"8\" border=\"2\" alt=\"\"></a></td>"
				+ "<td align=\"center\">&nbsp;</td><td align=\"center\">&nbsp;</td></tr>"));
		assertFalse(html, html.contains("notes") || html.contains("e.png") || html.contains("sub"));
	}

	@Test
	public void namesOnlyAndFolderDefaults() throws Exception {
		file("pics/cat.jpg", "cat");
		file("pics/dog.png", "dog");
		// A null dir means the page's own folder, here /pics for /pics/index.jsp.
		imagesGrid tag = tag(null);
		tag.setShowImages(false);
		String own = grid(tag, "/pics/index.jsp");
		// Without images, the link text is the full name and target falls back to _blank.
		assertTrue(own, own.contains("target=\"_blank\">cat</a></td>"));
		assertFalse(own, own.contains("<img"));
		// the names row is written only when images are shown too
		assertEquals(own, 1, own.split("<tr>").length - 1);

		// a relative folder is read under the web-app root, by the tag and by the servlet
		String relative = grid(tag("pics"), "/index.jsp");
		// The servlet answers a link's query with the file's bytes. The first grid's link still
		// works after a second grid has run in the same session.
		assertEquals("dog", show(linkQuery(relative, "dog.png"), session).getContentAsString());
		assertEquals("cat", show(linkQuery(own, "cat.jpg"), session).getContentAsString());
	}

	@Test
	public void orderIsAppliedBeforeTheCutAtTen() throws Exception {
		for (int i = 0; i < 11; i++) {
			// names run against times: n00 is the newest
			file("pics/n" + (i < 10 ? "0" : "") + i + ".png", "x").setLastModified(1000000000000L - i * 60000L);
		}
		String dir = new File(root, "pics").getAbsolutePath();
		String byName = grid(tag(dir), "/index.jsp");
		assertTrue(byName.contains("n00.png") && byName.indexOf("n00.png") < byName.indexOf("n09.png"));
		// Only ten files are shown, so n10, the last by name, is cut.
		assertFalse(byName.contains("n10.png"));

		imagesGrid ascending = tag(dir);
		// "2" sorts oldest first, so n10 leads and n00 is cut, which shows the sort happens before
		// the cut at ten.
		ascending.setOrder("2");
		String oldFirst = grid(ascending, "/index.jsp");
		assertTrue(oldFirst.indexOf("n10.png") < oldFirst.indexOf("n01.png"));
		assertFalse(oldFirst.contains("n00.png"));

		imagesGrid descending = tag(dir);
		descending.setOrder("3");
		String newFirst = grid(descending, "/index.jsp");
		assertTrue(newFirst.indexOf("n00.png") < newFirst.indexOf("n09.png"));
		assertFalse(newFirst.contains("n10.png"));
	}

	@Test
	public void gridWithoutServletAndItsImagePage() throws Exception {
		file("pics/w.png", "w");
		file("pics/v.gif", "v");
		imagesGrid tag = tag("/pics");
		// Without the servlet, the img points at the file's own URL. The link still goes to
		// showImage, with img=1 asking for an HTML page. The sizes 100, 50 and 1 seen here are the
		// defaults.
		tag.setUseServlet(false);
		tag.setCol(2);
		String html = grid(tag, "/index.jsp");

		assertTrue(html, html.contains("<a href=\"/servlet/showImage?dir=1&fname=w.png&img=1\" target=\"_blank\">"
				+ "<img src=\"/pics/w.png\" width=\"100\" height=\"50\" border=\"1\" alt=\"\">"));
		assertTrue(html, html.contains("<img src=\"/pics/v.gif\""));
		MockHttpServletResponse page = show(linkQuery(html, "w.png"), session);
		assertEquals("text/html", page.getContentType());
		assertTrue(page.getContentAsString(), page.getContentAsString().contains("<img src=\"/pics/w.png\">"));
		// The name decodes to a&"< b.png and is HTML-escaped in the page; no such file exists, yet
		// the page is still written.
		assertTrue(show("dir=1&fname=a%26%22%3C+b.png&img=1", session).getContentAsString()
				.contains("<img src=\"/pics/a&amp;&quot;&lt; b.png\">"));
	}

	@Test
	public void eachFolderKeepsItsNumberInTheSession() throws Exception {
		file("pics/w.png", "w");
		file("other/w.png", "o");
		// Rendering the same folder twice keeps number 1, so a reload adds no new entry.
		for (int load = 0; load < 2; load++) {
			imagesGrid own = tag(null);
			own.setUseServlet(false);
			assertTrue(grid(own, "/pics/own.jsp").contains("?dir=1&fname=w.png&img=1"));
		}
		// A second folder gets the next number, 2, while number 1 still maps to pics.
		String other = grid(tag(new File(root, "other").getAbsolutePath()), "/index.jsp");
		assertTrue(other, other.contains("?dir=2&fname=w.png\""));
		assertTrue(show("dir=1&fname=w.png&img=1", session).getContentAsString().contains("<img src=\"/pics/w.png\">"));
	}

	@Test
	public void imageDownload() throws Exception {
		file("pics/a b.jpg", "jpeg bytes");
		file("pics/p.png", "png bytes");
		// A same-named file one level up, to check that a ../ in fname does not reach it.
		file("p.png", "outside the folder");
		String html = grid(tag(new File(root, "pics").getAbsolutePath()), "/index.jsp");

		// The link encodes the space as "+". The content type follows the extension.
		MockHttpServletResponse jpg = show(linkQuery(html, "a+b.jpg"), session);
		assertEquals("image/jpeg", jpg.getContentType());
		assertEquals("jpeg bytes", jpg.getContentAsString());
		// The query decodes to ../p.png, yet the bytes come from pics/p.png and not from the outer
		// file.
		MockHttpServletResponse png = show("dir=1&fname=..%2Fp.png", session);
		assertEquals("image/png", png.getContentType());
		assertEquals("png bytes", png.getContentAsString());
	}

	@Test
	public void errorPaths() throws Exception {
		file("pics/p.png", "png");
		grid(tag("pics"), "/index.jsp");
		assertEquals("png", show("dir=1&fname=p.png", session).getContentAsString());
		// no session, then a number that the session doesn't hold
		assertEquals(0, show("dir=1&fname=p.png", null).getContentAsByteArray().length);
		assertEquals(0, show("dir=2&fname=p.png", session).getContentAsByteArray().length);

		file("plain.txt", "x");
		// A missing folder and a plain file both make the tag throw a JspException whose message
		// starts with the given dir.
		for (String dir : new String[] {"missing", "plain.txt"}) {
			try {
				grid(tag(dir), "/index.jsp");
				fail(dir);
			} catch (JspException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("imagesGrid: could not open directory " + dir));
			}
		}
	}
}
