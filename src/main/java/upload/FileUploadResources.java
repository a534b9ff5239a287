/*
 * Supplies the message patterns, plus one configuration path, that the upload code looks up by the
 * tag constants it inherits from FileUploadResourceConstants. The patterns use MessageFormat
 * syntax, so a doubled single quote prints as one literal quote.
 */
package upload;

import java.util.ListResourceBundle;

/**
 * Resource Bundle used while uploading files.
 *
 */
public class FileUploadResources extends ListResourceBundle 
                                 implements FileUploadResourceConstants {

  /**
   * Each row is a key followed by its String value, and {0} and {1} are filled in order. For
   * example, ASSERT_FILE_SIZE_TAG with 10 and 12 reads "ASSERT [ EXPECTED 10 = ACTUAL 12 ]". The
   * LOG4J_CONFIG row holds a path rather than a message.
   */
  private Object[][] contents = {
      { USING_BUFFER_TAG, 
          "Using buffer of size {0, number, integer}" },
      { BUFFER_NAN_TAG, 
          "Buffer value {0} is not a positive integer" },
      { PROFILING_TAG, 
          "Profiling {0}" },
      { NO_SESSION_TAG, 
          "User has no session" },
      { SESSION_NO_FILE_TAG, 
          "User has session but no directory value for {0}" },
      { NOT_A_FILE_UPLOAD_TAG, 
          "Not a file upload (missing boundary value)" },
      { PROFILE_UPLOAD_TIME_TAG, 
          "Read took: {0,number,integer} milliseconds" },
      { BOUNDARY_VALUE_TAG,
          "Boundary value: [ {0} ]" },
      { ASSERT_FILE_SIZE_TAG,
          "ASSERT [ EXPECTED {0,number,integer} = ACTUAL {1,number,integer} ]" },
      { SIZE_MISMATCH_TAG,
          "File size {0,number,integer} doesn''t match expected content length {1,number,integer}" },
      { PROFILE_FIND_NEWLINE_TAG,
          "Finding newlines took: {0,number,integer} milliseconds" },
      { PROFILE_TEMP_DIR_NAME,
          "Upload temporary directory {0}" },
      { PROFILE_NO_TEMP_DIR,
          "No temporary directory found in the context attributes" },
      { ERROR_WHILE_READING_TAG,
          "Error while reading incoming stream" },
      { GENERAL_UPLOAD_EXCEPTION_TAG,
          "Error while reading incoming data" },
      { LOG4J_CONFIG,
          "/WEB-INF/classes/log4j.xml" },
      { FOUND_A_FILE,
          "File: {0} with name {1} with content type {2}" }
  };
  
  /**
   * ListResourceBundle calls this on first lookup and caches the rows in its own table, so later
   * changes to the array are not seen.
   */
  protected Object[][] getContents() {
    return contents;
  }
  
}
