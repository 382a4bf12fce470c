/*
 * Serves one image for the grid tag from a query holding a directory number, a file name and an
 * optional img flag. The number is matched against the values of the session Hashtable stored
 * under IMAGES_GRID, and the matching key becomes the directory. With no session, map or match,
 * the request ends with an empty response. The name is percent-decoded, cut to its last path
 * element and appended to that directory. The file is then streamed as bytes with a MIME type
 * taken from its extension, or wrapped in a small HTML page with an img element.
 */
package com.cj.album;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** 
* servlet download img file
*/

public class showImage extends HttpServlet implements ImgConst
{
	/**
	 * Set in init and used by lookupFile to resolve relative paths against the web root "/".
	 */
	private ServletContext context;
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
		context = config.getServletContext();
	}

    public void doGet(HttpServletRequest req, HttpServletResponse resp)  throws ServletException, IOException
    {
		// Only the query string is read, so POST body parameters are ignored.
		doPost(req, resp);
    }
    
    public void doPost(HttpServletRequest req, HttpServletResponse resp)  throws ServletException, IOException
    {
		String query_string = "";
		// ?dir=n&fname=..&img=1
		// if img ... use with html <img tag ..>
		if((query_string = req.getQueryString()) != null)
		{   
		    // getSession(false) creates no session, so a request without one can never match a
		    // directory.
		    HttpSession session = req.getSession(false);
		    // getFromQuery returns "" for an absent key, and "" matches no stored number.
		    String rdir = getFromQuery(query_string, DIR+"=");
		    String fileName = getFromQuery(query_string, FNAME+"=");
		    // to use img tag -> img=1 
		    String useImgTag = getFromQuery(query_string, IMG+"=");
		    // map the dir number back to the directory registered by the tag
		    boolean knownDir = false;
                    if(session != null)
		    {
			   Hashtable tagsdirs = (Hashtable)session.getAttribute(IMAGES_GRID);
			   if(tagsdirs != null)
			   {
				   for(Enumeration e = tagsdirs.keys(); e.hasMoreElements();)
				   {
					   String key = (String)e.nextElement();
					   // Stored numbers are decimal strings such as "1", so rdir "1" matches the
					   // first directory registered by the tag.
					   if(((String)tagsdirs.get(key)).equals(rdir))
					   {
					   		rdir = key;
					   		knownDir = true;
					   		break;
					   }
				   }
			   }
		    }
		    // only directories registered by the tag may be served
		    if(!knownDir)
		    {
		    	return;
		    }
		    
		    fileName =  decode(fileName); 
		    // stop ../ hack
		    fileName = new File(fileName).getName();
		    // look for file exp
			String fileExp = fileName.substring(fileName.lastIndexOf(".") + 1);
			
			// An absent img gives "", which streams the raw bytes, while any non-empty value such
			// as img=1 sends the HTML page instead.
			if(useImgTag.length() == 0)
			{
					// For "photo.JPG" the extension is "jpg", giving "image/jpeg". A name without
					// a dot uses the whole name as the extension, because lastIndexOf returns -1.
					resp.setContentType("image/"+getImageType(fileExp.toLowerCase()));
					// bang it back
	 				OutputStream out = resp.getOutputStream();
	 				try
	 				{
	 					dumpFile(rdir+fileName,out);
	 				}
	 				catch(FileNotFoundException ex)
	 				{
	 					// The file is opened before any bytes are written, so the 404 can still
	 					// replace the response.
	 					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	 					return;
	 				}
	 				out.flush();
	 				out.close();
			}
			else
			{
					resp.setContentType("text/html");
					PrintWriter pw = resp.getWriter();
					pw.println("<html>");
					// Only the file name is escaped for the attribute, and rdir is written as the
					// map stored it.
					pw.println("<img src=\""+rdir+fileName.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")+"\">");
					pw.println("</html>");
					pw.flush();
					pw.close();
			}

	    } 
	}
	// maps a file extension to an image MIME subtype
	private String getImageType(String ext)
	{
		// Only "jpg" is remapped, and every other extension is used as the subtype unchanged.
		if(ext.equals("jpg"))
		{
			return "jpeg";
		}
		else
		{
			return ext;
		}	
	}
	
	private void dumpFile(String fileName, OutputStream output) throws IOException
	{
		byte buff[] = new byte[4096];
		int l = 0;
		// a file that is missing or can't be read throws FileNotFoundException to the caller
		BufferedInputStream input = new BufferedInputStream(new FileInputStream(lookupFile(fileName)));
		try
		{
			// read returns -1 at end of file, and l is the number of bytes actually read, so a
			// short last chunk is written exactly. Errors during the copy are swallowed, leaving
			// the client with what was already sent, and finally still closes the file.
			while((l = input.read(buff,0,buff.length)) != -1)
			{
				output.write(buff,0,l);
			}
		}catch(Exception ex){}
		finally
		{
			input.close();
		}
	}
	
	private String shortName(String fileName)
	{
		int last = fileName.lastIndexOf(".");
		if(last <= 0)
		{
			return fileName;
		}
		else
		{
			return fileName.substring(0, last);
		}
	}
	
	
	public String getServletInfo()
	{
		return "showImage servlet (c) Example Vendor  mailto: info@vendor.example";
	}
	/**
	 * '+' becomes a space and %XY becomes one char, so "a%20b" gives "a b". Multi-byte sequences
	 * become one char per byte, and a non-hex digit or the end of s ends the escape early.
	 */
	private String decode(String s)
	{
		StringBuffer sbuff = new StringBuffer(0);

		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c == '+')
			{
				sbuff.append(' ');
			}
			else if(c == '%')
			{
				char value = '\0';
				for(int digit = 0; digit < 2 && i + 1 < s.length(); digit++)
				{
					// value is a char built base 16. For "%4A" the first step gives 4 and the
					// second gives 4*16+10 = 74, which is 'J'.
					value *= 16;
					i++;
					c = s.charAt(i);
					if(c >= '0' && c <= '9')
					{
						value += c - '0';
					}
					else
					{
						if((c < 'A' || c > 'F') && (c < 'a' || c > 'f'))
						{
							// The non-hex character has already been consumed and is dropped. For
							// "%4G", value becomes 64 and 'G' is lost.
							break;
						}
						switch(c)
						{
						case 'A':
						case 'a':
							value += 10;
							break;

						case 'B':
						case 'b':
							value += 11;
							break;

						case 'C':
						case 'c':
							value += 12;
							break;

						case 'D':
						case 'd':
							value += 13;
							break;

						case 'E':
						case 'e':
							value += 14;
							break;

						case 'F':
						case 'f':
							value += 15;
							break;

						default:
							break;
						}
					}
				}

				sbuff.append(value);
			}
			else
			{
				sbuff.append(c);
			}
		}

		return sbuff.toString();
	}

    private String getFromQuery(String search_in, String search_for)
    {
	   if(search_in == null)
	   {
	    	 return "";
	   }
	   else
	   {
	    	// indexOf finds the first occurrence anywhere, so the key can match inside a longer
	    	// name: "dir=" in "xdir=5&dir=2" yields "5".
	    	int begin = search_in.indexOf(search_for);
	    	
	    	if(begin < 0)
	    	{
				 return "";
			}
			else
			{
				String find = search_in.substring(begin+search_for.length());
				// The value runs to the next '&' or to the end and is returned undecoded.
				int end = find.indexOf("&");
				if(end < 0)
				{
					return find;
				}
				else
				{
					return find.substring(0, end);
				}
			}
		}
    }
    
	/**
	* get file from path
	*/
	private File lookupFile(String path) 
	{
		File file = new File(path);
		if(file.isAbsolute()) 
		{
			return file;
		}
		// Relative paths are resolved under the web application root.
		return new File(context.getRealPath("/"), path);

	}
}
