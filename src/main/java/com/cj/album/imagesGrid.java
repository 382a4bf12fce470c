package com.cj.album;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
*   Tag that makes a html table-grid of the images in a directory
*
**/
public class imagesGrid implements Tag, ImgConst {
	// if no dir attribute we consider that we have to show the images of current dir
	private String dir = null;
	// table columns
	private int col = 5;
	// images width, pixels 
	private int width = 100;
	// images height, pixels
	private int height = 50;	
	// space between cells
	private int space = 20;    	
	// image border
	private int border = 1;
	/**
	 * Names are printed in their own row only when both flags are true.
	 */
	private boolean showNames = true;
	private boolean showImages = true;
	// true -> img tricks name (dir/fname), false -> "name" .. (dir .. fname ..)
	private boolean useServlet = true;

	private PageContext pageContext;
	private String target = "_blank"; 
	// 1 by name; 2 by time ascending; 3 by time descending
	private String order = "1";
	private Tag parent;
	private String rel = null;

	public void setRel(String rel) {
		this.rel = rel;
	}

	public String getRel() {
		return rel;
	}
	
	/**
	*   @param dir String 
	*/
	public void setDir(String dir) {
		this.dir = dir;
	}
	/**
	*   @return String dir
	*/
	public String getDir() {
		return dir;
	}
	/**
	*   @param col int
	*/
	public void setCol(int col) {
		this.col = col;
	}
    /**
    * @return int col
    */
	public int getCol() {
		return col;
	}
	/**
	* @param width int images width 
	*/
	public void setWidth(int width) {
		this.width = width;   
	}
	/**
	* @return int images width 
	*/
	public int getWidth() {
		return width;
	}
	/**
	* @param height int  images height
	*/
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	* @return int  images height
	*/
	public int getHeight() {
		return height;
	}
	/**
	* @param border int images border
	*/
	public void setBorder(int border) {
		this.border = border;
	}
	/**
	* @return int images border
	*/
	public int getBorder() {
		return border;
	}

	/**
	* @param space int space between table cells 
	*/
	public void setSpace(int space) {
		this.space = space;
	}
	/**
	* @return int space between table cells 
	*/
	public int getSpace() {
		return space;
	}
	/**
	* @param showNames boolean   
	*/
	public void setShowNames(boolean showNames) {
		this.showNames = showNames;
	}
	/**
	* @return boolean   
	*/
	public boolean getShowNames() {
		return showNames;
	}
	/**
	* @param showImages boolean  
	*/
	public void setShowImages(boolean showImages) {
		this.showImages = showImages;
	}
	/**
	* @return boolean   
	*/
	public boolean getShowImages() {
		return showImages;
	}
	/**
	* @param target String <a href .. target="target"> 
	*/
	public void setTarget(String target) {
		this.target = target;
	}
	/**
	* @return String <a href .. target="target"> 
	*/
	public String getTarget() {
		return this.target;
	}
	/**
	* @param useServlet boolean
	*/
	public void setUseServlet(boolean useServlet) {
		this.useServlet = useServlet;
	}
	/**
	* @return boolean  
	*/
	public boolean getUseServlet() {
		return this.useServlet;
	}
	
	/**
	* @param order String  
	*/
	public void setOrder(String order) {
		this.order = order;
	}
	/**
	* @return String  
	*/
	public String getOrder() {
		return this.order;
	}

	/**
	 * Any tag body is ignored, and all output is written in doEndTag.
	 */
	public int doStartTag() throws JspException {
		return Tag.SKIP_BODY;
	}
   
    
	/**
	*   creates html code of the table-grid
	*  
	*/
	public int doEndTag() throws JspException {
		StringBuffer buff = new StringBuffer("");
		HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
		HttpSession session = request.getSession(true);
		// our session bean with root dirs list :-))
		Hashtable session_bean = (Hashtable)session.getAttribute(IMAGES_GRID);
		ServletContext context = pageContext.getServletContext();
		// row html code for images
		String row = "";
		// row html code for img names; if showNames
		String nrow = "";
		// we start from a servlet trick
		// url.address of img servlet
		String url_addr = "/servlet/showImage";
		// get context path - /context_path/servlet/ ...
		String contextPath = request.getContextPath();
		// set default relative dir
		String realDir = dir;
		// number of the cols filling
		int col_filled = 0;
		// real dir path e.g  c:\folder\
		File testFile;
		// images array
		Object[] imgArray; 
		
		// create right url from imgs realtive path
		if (contextPath != null) {
			// Removes the duplicate slash, so "/app" gives "/app/servlet/showImage".
			if (contextPath.endsWith("/")) {
				url_addr = contextPath + url_addr.substring(1);
			} else {
				url_addr = contextPath + url_addr;
			}
		}
		
		// img servlet can get whichever real dir images...
		if (useServlet) {
			// With no dir attribute, the directory holding the requesting JSP is used.
			if (dir == null) {
				dir = getImagesDir();
			}
		} else {
			// In this mode dir is a web-app path and is turned into a file-system path.
			// getRealPath can return null, which is rejected just below.
			if (dir == null) {
				dir = getImagesDir();
			} else {
				dir = context.getRealPath(dir);
			}
			if (dir == null) {
				throw new JspException("album tag: could not get a real path for directory ");
			}
			// get relative dir for img servlet
			if (realDir == null) {
				String root = context.getRealPath("/");
				realDir = getImagesDir().substring(root.length()).replace('\\','/');
			}
			if (!realDir.endsWith("/")) {
				realDir = realDir + "/";
			}
			if (!realDir.startsWith("/")) {
				realDir = "/" + realDir;
			}
			// append context path
			if (contextPath != null && !contextPath.equals("/")) {
				if (contextPath.endsWith("/")) {
					realDir = contextPath + realDir.substring(1);
				} else {
					realDir = contextPath + realDir;
				}
				if (!realDir.startsWith("/")) {
					realDir = "/" + realDir;
				}
			}
		}
		// append file.separator to dir to be on the safe side
		if (!dir.endsWith("/") && !dir.endsWith("\\")) {
			dir = dir + System.getProperty("file.separator");
		}
		
		// find out base dir number
		String baseDirNumber;
		// it is first tag in session
		if (session_bean == null) {
			// create new tags-grids session store 
			session_bean = new Hashtable();
			// first in session	
			if (useServlet) {
				session_bean.put(dir, "1");
			} else {
				session_bean.put(realDir, "1");
			}
			// put created store to session		
			session.setAttribute(IMAGES_GRID, session_bean);
			// baseDirNumber = 1
			baseDirNumber = "1";
		} else {
			// look the number up under the key it is stored under in this mode
			baseDirNumber = (String)session_bean.get(useServlet ? dir : realDir);
			if (baseDirNumber == null) {
				// The next number is the table size plus one, so with two directories registered
				// the new one gets "3". Entries are never removed here, so numbers stay unique.
				baseDirNumber = session_bean.size()+1 + "";
				if (useServlet) {
					session_bean.put(dir, baseDirNumber);
				} else {
					session_bean.put(realDir, baseDirNumber);
				}
			}
		}

		// begin to draw cool grid 
		buff.append("\n<br><table cellspacing=\"");
		buff.append(space + "" );
		buff.append("\" width=\"100%\">\n");

		// lookupFile resolves a relative path against the web-app root.
		File dirFile = lookupFile(context, dir);
		if (dirFile == null) {
			throw new JspException("imagesGrid: could not open directory "+dir);
		} else {

			if (!dirFile.isDirectory()) {
				throw new JspException("imagesGrid: could not open directory "+dir);
			} else {
				if (!dirFile.canRead()) {
					throw new JspException("imagesGrid: could not open directory "+dir);
				}
			} 
		}

		String[] fileNames = dirFile.list();
		List files = new ArrayList();
		
		for (int i = 0; i < fileNames.length; i++) {
			try
			{
				// create file
				testFile = lookupFile(context, dir + fileNames[i]);
				// if it is a directory -> ask the next...
				if (testFile.isDirectory()) {
					continue;
				}
				// if we can't read this file -> ask the next ...
				if (!testFile.canRead()) {
					continue;
				}
				// keep image files only
				if ( isImageFile(testFile.getName()) ) {
					files.add(new FileBean(testFile));
				}
			}
			// skip files that cannot be inspected
			catch (Exception ex){}
		} 
		
		// Sorting happens before the cut-off below, so the order decides which images are shown.
		Collections.sort(files, new FileComparator(order));

		imgArray = files.toArray();

		// images which to draw
		int draw = 0;
		// too much
		int totalDraw = 10;

		for (int i = 0; i < imgArray.length; i++) {

			if (draw >= totalDraw) {
				break;
			}
			draw++;	
			// take from queue 
			FileBean file = (FileBean)imgArray[i];
			// html to main row
			row += "<td nowrap align=\"center\"><a href=\"" + response.encodeURL(url_addr + "?" + DIR + "=" + baseDirNumber + "&" + FNAME + "=" + URLEncoder.encode(file.getName()));
			// ahtung if useServlet we have to tell servlet to use dir as real dir, not to append it
			if (!useServlet) {
				// img=1 makes the servlet return an HTML page that embeds the image by its URL,
				// instead of the image bytes.
				row += "&" + IMG + "=" + 1;
			}
			row += "\"";
			if (rel != null) {
				row += " rel=\"" + rel + "\"";
			}
			row += " target=\"" + target + "\""  +  ">";
			if (showImages) {
				if (useServlet) {
					row += "<img src=\"" + response.encodeURL(url_addr + "?" + DIR + "=" + baseDirNumber + "&" + FNAME + "=" + URLEncoder.encode(file.getName())) + "\" width=\"" + width + "\" height=\"" + height + "\" border="+ "\"" + border + "\""; 
				} else {
					// Without the servlet, the browser loads the file from the web-app URL path
					// directly.
					row += "<img src=\"" + realDir + file.getName() + "\" width=\"" + width + "\" height=\"" + height + "\" border="+ "\"" + border + "\""; 
				}
				row += " alt=\"\">";
			} else {
				// With images off, the link text is the name without its extension.
				row += shortName(file.getName());
			}
			row += "</a></td>";

			if (showNames && showImages) {
				nrow += "<td nowrap align=\"center\">" + shortName(file.getName()) + "</td>";
			}	
			// row drawed
			col_filled++;	
			// A full row is written out once col cells have gathered. If col is zero or less this
			// never matches, and every cell goes into the final row.
			if (col_filled == col) {
				buff.append("<tr>");
				buff.append(row);
				buff.append("</tr>\n");
				if (showNames && showImages) {
					buff.append("<tr>");
					buff.append(nrow);
					buff.append("</tr>\n");
				}
				// reset html code for main and names row
				col_filled = 0;
				row = "";
				nrow = "";
			}
		}
		// fill empty cells of the row
		for (int c = col_filled; c < col; c++) {
			row += "<td align=\"center\">&nbsp;</td>";
			// The name row is padded whenever showNames is set, but it is only written when images
			// are shown too.
			if (showNames) {
				nrow += "<td align=\"center\">&nbsp;</td>";
			}
		}
		// last chance ...
		buff.append("<tr>");
		buff.append(row);
		buff.append("</tr>\n");
		if (showNames && showImages) {
			buff.append("<tr>");
			buff.append(nrow);
			buff.append("</tr>\n");
		}
		// bye bye table
		buff.append("</table>\n");
		// from buff to client page
		try {
			pageContext.getOut().write(buff.toString());
		} catch (IOException ex) {
			throw new JspException("imagesGrid: "+ex.getMessage());
		}
		// tags default settings
		dropData();

		return Tag.EVAL_PAGE;
	}
	/** 
	*   Finalize method
	*/
	public void release() {
		dropData();
	}
	
	/**
	 * Puts the attributes back to their defaults after each use, because the container may reuse
	 * this handler. dir must be cleared here because doEndTag overwrote it with the resolved path.
	 */
	private void dropData() {
		dir = null;
		col = 5;
		width = 100;
		height = 50;
		space = 20;    	
		border = 1;
		showNames = true;
		showImages = true;
		useServlet = true;
		target = "_blank";
		order = "1";
		rel = null;
	}
	/**
	* pageContext set
	*/
	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}
	
	public void setParent(Tag tag) {
		parent = tag;
	}
     
	public Tag getParent() {
		return parent;
	}
	
	/**
	*  check for correct ext.
	*/
	private boolean isImageFile(String fileName) {
	    String ext;

	    int i = fileName.lastIndexOf(".");

	    // A name with no dot or ending in a dot, like "a.", is never an image.
	    if(i < 0  || i == fileName.length()-1) {
			return false;
	    }

	    ext = fileName.substring(i+1);
		
		if (!ext.equalsIgnoreCase("gif") && !ext.equalsIgnoreCase("jpg") && !ext.equalsIgnoreCase("jpeg") && !ext.equalsIgnoreCase("bmp") && !ext.equalsIgnoreCase("ico") && !ext.equalsIgnoreCase("tiff") && !ext.equalsIgnoreCase("tif") && !ext.equalsIgnoreCase("png")) {
			return false;
		}	    
		
		return true;
	} 

	/**
	* cut the ext 
	*/
	private String shortName(String fileName) {
		// get last "." - last ext
		int last = fileName.lastIndexOf(".");

		// A dot at index 0 keeps the name whole, so ".png" stays ".png" while "cat.jpg" becomes
		// "cat".
		if (last <= 0) {
			return fileName;
		} else {
			return fileName.substring(0, last);
		}
	}
	
	/**
	*   Get the servlet's parent dir as our images dir.
	*/
	private String getImagesDir() {
		String sPath = ((HttpServletRequest)pageContext.getRequest()).getServletPath();
		String sRealPath = pageContext.getServletContext().getRealPath(sPath);
		return getDirectory(sRealPath);
	}
	/**
	*   Get the first part of the path from the string.
	*   e.g., for  c:\somedir\somefile.ext,
	*   will return  c:\somedir\
	*/
	private String getDirectory(String sPath) {
		// A missing real path gives ".", which lookupFile later resolves against the web-app root.
		if (sPath == null) {
			return ".";
		}
		// The backslash is tried first, so "c:\a\b.jsp" gives "c:\a\". A path with no separator is
		// returned whole.
		int nSep = sPath.lastIndexOf("\\");
		if (nSep < 0) {
			nSep = sPath.lastIndexOf("/"); 
			if (nSep < 0) {
				return sPath;
			}
		}
		return sPath.substring(0, nSep+1);
	}
	
	/**
	* get file from path
	* @param context 
	* @param path
	* @return File
	*/
	private File lookupFile(ServletContext context, String path) {
		// Absolute paths are used as they are, and relative ones are resolved under the web-app
		// root.
		File file = new File(path);
		if (file.isAbsolute()) {
			return file;
		}
		return new File(context.getRealPath("/"), path);

	}
}
