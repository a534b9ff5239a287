package upload;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Class that holds either the result of a file upload or a simple form
 * value.<br/><br/>
 * The use of this is to feed in the process of uploading files and
 * gather information to pass back to the servlet.
 *
 */
public class UploadResults implements FileUploadResourceConstants {
  
  /**
   * Value set when the incoming block is a file upload.
   */
  private static final int FILE_TYPE = 1;
  /**
   * Value set when the incoming block is a form value.
   */
  private static final int FORM_TYPE = 2;
  /**
   * Value set when the incoming block is unknown.
   */
  private static final int NO_TYPE = 3;
  /**
   * Value set when the incoming block is a file upload without a file name.
   */
  private static final int EMPTY_FILE_TYPE = 4;
  
  /**
   * Attributes collected in the upload. When the processing occurs,
   * this holds {name, filename, content-type}.
   */
  private Map upload_attributes;
  
  /**
   * Value of the parameters, if it is a form value. If not,
   * it will be a File (java.io.File) with the location of the file
   * in the local system.
   */
  private Object value;
  
  /**
   * Type of value: one of FILE_TYPE, FORM_TYPE, NO_TYPE or EMPTY_FILE_TYPE.
   */
  private int type = NO_TYPE;
  
  /**
   * Output stream while working with the value of the parameter: a
   * temporary file for uploads, an in-memory buffer for form values.
   */
  protected OutputStream working_file;
  /**
   * Has the working file stream been closed?
   */
  private boolean closed;
  
  /**
   * Creates a simple place to store the uploaded file. Bytes are then
   * pushed to this element through write until the section ends.
   *
   * @see #isFile
   */
  protected UploadResults(Map attributes, File temp_path) throws IOException {
    // Copies under the caller's map lock so the copy sees a consistent map and later changes by
    // the caller do not reach it.
    synchronized (attributes) {
      upload_attributes = new HashMap();
      upload_attributes.putAll(attributes);
    }
    // check the name of the parameter. The name might look like this:
    // "myparam"; file="file.txt". We'll get rid of the trailing file="file.txt"
    // to have a clean parameter name.
    String name = (String) upload_attributes.get(NAME);
    if (name != null) {
      // Keeps text up to the first quote, so "myparam\"; file=..." becomes myparam; a name that is
      // empty or only quotes makes nextToken throw NoSuchElementException.
      StringTokenizer st = new StringTokenizer(name, "\"");
      name = st.nextToken();
      upload_attributes.put(NAME, name);
    }

    // Read from the caller's map, not the copy, so this check happens outside the lock.
    String file_name = (String) attributes.get(FILE_NAME);
    if (file_name != null) {
        // The filename still carries its quotes, so length 2 or less means an empty name like
        // "\"\"", treated as no file chosen.
        if (file_name.length() > 2) {
          File path = File.createTempFile(
                            DEFAULT_FILENAME_PREFIX,
                            DEFAULT_FILENAME_SUFFIX,
                            temp_path
                            );
          working_file = new BufferedOutputStream(new FileOutputStream(path));
          
          value = path;
          type = FILE_TYPE;
            
        } else {
          // No stream is opened, so writes are dropped and close throws.
          type = EMPTY_FILE_TYPE;
        }
    } else {
      type = FORM_TYPE;
      // Form values are small and buffered in memory, becoming a String on close.
      working_file = new ByteArrayOutputStream();
    }
  }
  /**
   * Write a series of bytes to this upload. The write goes to the
   * working stream, if there is one.
   */
  protected void write(byte[] buffer, int offset, int length)
              throws IOException {
    if (working_file != null)
      working_file.write(buffer, offset, length);
  }
  
  /**
   * Close the file that is being filled out.
   */
  protected void close() throws IllegalStateException, IOException {
    // Close runs once; a second call throws rather than closing a stream that is gone.
    if (closed) {
      throw new IllegalStateException("Already closed");
    }
    
    if (working_file == null) {
      throw new IllegalStateException("Not File upload results");
    }
    
    working_file.close();
    
    closed = true;
    
    if (this.isFormData()) {
      byte data[] = ((ByteArrayOutputStream) working_file).toByteArray();
      // Bytes are decoded with the platform default charset.
      value = new String(data);
    }
    
    // Cleared so later writes are ignored once the section ends.
    working_file = null;
  }
  
  /**
   * Retrieve the value of the upload result in the form of an Object.
   * If it is a file, a java.io.File object will be returned. If it is
   * a form value, a string will be returned.
   *
   * @see #isFile
   */
  public Object getValue() throws IllegalStateException {
    // For form data this is null until close; for an empty file it is always null.
    if (isFile() || isFormData() || isEmptyFile())
      return value;
    
    throw new IllegalStateException("Neither form data or a file upload");
  }
  
  /**
   * Determines the type of the result of the uploaded item. <code>true</code>
   * means it is a file (java.io.File), <code>false</code> means it is
   * not.
   */
  public final boolean isFile() {
    if (FILE_TYPE == type) return true;
    
    return false;
  }
  
  public final boolean isFormData() {
    if (FORM_TYPE == type) return true;
    
    return false;
  }
  
  public final boolean isEmptyFile() {
    if (EMPTY_FILE_TYPE == type) return true;
    
    return false;
  }
  /**
   * Retrieves the extra information on this item, sent on the file
   * upload request. The use of this is not recommended, since it doesn't
   * take into account a possible change on the structure of the file
   * upload. The best use of this is to follow the known values:
   * <ul>
   *  <li><em>name</em>: the name of the item.
   *  <li><em>filename</em>: the name of the file uploaded. 
   *  <li><em>Content-Type</em>: the content type of the uploaded data.
   * </ul>
   * @param key Name of the property to check.
   */
  public Object getProperty(Object key) {
    return upload_attributes.get(key);
  }
  
  /**
   * Gets a set of the names of the properties of this upload setup. This
   * set can be iterated, and the items cast to String can be passed to
   * {@link #getProperty}.
   */
  public Set getPropertyNames() {
    Set keys = upload_attributes.keySet();
    // Returns a copy so callers cannot alter the stored attributes through the set.
    return new HashSet(keys);
  }
  
  public String toString() {
    return new StringBuffer("UploadResults: type: ").append(type).append(
        " name: ").append(upload_attributes.get(NAME)).append(" value: ").
        append(value).toString();
  }
  
}
