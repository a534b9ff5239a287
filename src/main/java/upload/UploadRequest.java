package upload;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stores uploaded information in attributes, which then can be
 * access with regular servlet methods.
 * <br/><br/>
 * <center>
 * <table border="1" cellpadding="10" cellspacing="0" width="50%">
 *  <tr>
 *    <th>For each form field:</th><th>Name of attribute:</th>
 *  </tr>
 *  <tr align="center">
 *    <td>value</td><td>[name]</td>
 *  </tr>
 * </table>
 * </center><br/>
 * <br/>
 * For each file upload, the following attributes are set:
 * <br/><br/>
 * <center>
 * <table border="1" cellpadding="10" cellspacing="0" width="75%">
 *  <tr>
 *    <th>For each file upload:</th><th>Name of attribute:</th>
 *  </tr>
 *  <tr align="center">
 *    <td>file name</td><td>[name].filename</td>
 *  </tr>
 *  <tr align="center">
 *    <td>temporary file route</td><td>[name].tempfile</td>
 *  </tr>
 *  <tr align="center">
 *    <td>content type</td><td>[name].content-type</td>
 *  </tr>
 * </table>
 * </center><br/>
 *
 */
public class UploadRequest implements FileUploadResourceConstants {
  /**
   * Buffer to use when uploading a file.
   */
  private int buffer_size = DEFAULT_BUFFER_SIZE;
  /**
   * Holds all the message resources.
   */
  private ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_RESOURCES);
  /**
   * Prefix for attributes set in the servlet to report to the user
   * the uploaded file information.
   */
  private String attribute_prefix;
  
  /**
   * Fully qualified base name that ResourceBundle.getBundle uses to load FileUploadResources.
   */
  private static final String BUNDLE_RESOURCES =
    "upload.FileUploadResources";
  private static final String DEFAULT_ATTRIBUTE_PREFIX =
    "com.java_internals.fileupload.";
  private static final int BEFORE_FILE_READ = 1;
  
  private List _parseValuesFromUpload(
        File temp_file, String boundary_value, File temp_dir,
        byte[] buffer
        )
      throws IOException, UploadException {
    RandomAccessFile file = new RandomAccessFile(temp_file, "r");
    // Uses the platform default charset, and the value is already prefixed with "--" by
    // acceptFiles.
    byte[] start_boundary = boundary_value.getBytes();
    // The closing delimiter of a multipart body is the boundary followed by "--".
    byte[] end_boundary = new StringBuffer(boundary_value).append("--")
                          .toString()
                          .getBytes();
    UploadState upload_state;
    try {
      upload_state = new UploadState(
          file, temp_dir, start_boundary, end_boundary,
          buffer);
    } finally {
      // Parsing happens inside the UploadState constructor, so the file can be closed before
      // results are read, and is closed too when parsing throws.
      file.close();
    }
    return upload_state.getResults();
  }
  
  public void acceptFiles(HttpServlet servlet, 
          HttpServletRequest request,
          HttpServletResponse response) throws IOException, ServletException {
	  String content_type = request.getContentType();
	  int boundary_index = content_type == null ? -1 : content_type.indexOf(BOUNDARY);
	  if (boundary_index == -1) {
		  throw new ServletException(bundle.getString(NOT_A_FILE_UPLOAD_TAG));
	  }

	  // One buffer is shared by the copy loop and the parser.
	  byte buffer[] = new byte[buffer_size];
	  File temp_dir = (File) servlet.getServletContext().getAttribute(SERVLET_TEMPDIR);
    
	  // The whole body is first spooled to disk so it can be parsed with random access.
	  File temp_file = File.createTempFile(DEFAULT_FILENAME_PREFIX, DEFAULT_FILENAME_SUFFIX, temp_dir);
	  BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(temp_file), buffer_size);
	  InputStream in = request.getInputStream();
    
	  int content_length = request.getContentLength();
	  long total = 0;
	  int count = 0;
	  try{
		  // Stops at end of stream (read returns -1) or once more bytes than the declared length
		  // arrive.
		  while(count>=0 && total <= content_length){
			  count = in.read(buffer);
			  if(count>0){
				  total += count;
				  // Excess bytes are not written, and total then differs from content_length, so
				  // the size check below rejects the request.
				  if (total > content_length) {
					  break;
				  }
				  out.write(buffer, 0, count);
			  }
		  }
	  }catch(IOException oops){
		  // Read errors are only logged; a short read is caught by the size check afterwards.
		  System.err.println("UPLOAD ERROR - Excepcion de IO: "+oops.getMessage());
	  }
	  // Must be closed before temp_file.length() so buffered bytes are flushed.
	  out.close();

	  // Rejects truncated or oversized bodies; a missing length (-1) also fails here.
	  if (total != content_length || content_length != temp_file.length()) {
		  temp_file.delete();
		  throw new ServletException("Invalid file size.");
	  }

	  List uploadResultsList;
	  try {
		  uploadResultsList = _parseValuesFromUpload(
				  temp_file,
				  "--"+content_type.substring(boundary_index + BOUNDARY.length()),
				  temp_dir,
				  buffer
		  );
		  Iterator urIterator = uploadResultsList.iterator();
		  while (urIterator.hasNext()) {
			  UploadResults results = (UploadResults) urIterator.next();
			  if (results.isFile()) {
				  File upload_file = (File) results.getValue();
				  // Attribute names follow the class comment: [name].tempfile, [name].filename,
				  // [name].content-type.
				  request.setAttribute(results.getProperty(NAME) + ".tempfile", upload_file.getAbsolutePath());
				  String filename = (String) results.getProperty(FILE_NAME);
				  filename = replace(filename, "\"", "");
				  // Keeps only the part after the last backslash, dropping client path prefixes
				  // such as "C:\dir\a.txt" to "a.txt".
				  filename = filename.substring(filename.lastIndexOf("\\")+1);
				  request.setAttribute(results.getProperty(NAME) + ".filename", filename);
				  request.setAttribute(results.getProperty(NAME) + ".content-type", results.getProperty(CONTENT_TYPE));
        
			  } else {
				  request.setAttribute(
						  (String) results.getProperty(NAME),
	              results.getValue()
	              );
	      }
	    }
	  } catch (UploadException ignore) {
	  }
    
	  // The raw copy is removed, while per-part temp files stay for the servlet to use.
	  temp_file.delete();
  }

  /**
   * Replaces every non-overlapping occurrence, left to right; for example replace("\"a\"", "\"",
   * "") gives "a".
   */
  public static String replace(String string, String from, String to) {
    // Empty pattern is of no use. Return
    if (from.equals("")) {
        return string;
    }

    // Create the Buffer with twice of the length
    StringBuffer buf = new StringBuffer(2 * string.length());

    // Loop starts here
    int previndex = 0;
    int index = 0;
    int flen = from.length();
    while (true) {
      index = string.indexOf(from, previndex);
      if (index == -1) {
        // Index not found, what remains gets concatenated to the
        // StringBuffer and return the string.
        buf.append(string.substring(previndex));
        break;
      } else {
        buf.append(string.substring(previndex,index) + to);
        // Resumes after the match, so "aaa" with from "aa" replaces only once.
        previndex = index + flen;
      }
    }
    return buf.toString();
  }
  
  }
