package upload;

/**
 * Constants used by all the classes.
 *
 */
public interface FileUploadResourceConstants {
  /**
   * Key under which a session is expected to hold the user's current directory.
   */
  public static final String CURRENT_DIRECTORY_ATTR = 
      "FileUploadServlet.CurrentDirectory";
  /**
   * Default buffer size (in bytes) to read from the incoming stream.
   */
  public static final int DEFAULT_BUFFER_SIZE = 32000;
  /**
   * Name of the init parameter for the buffer size.
   */
  public static final String BUFFER_SIZE_INIT_PARAM = "buffer-size";
  /**
   * Should we profile?
   */
  public static final String PROFILE_INIT_PARAM = "profile";
  /**
   * Searched for in the request Content-Type; the boundary token is everything after it.
   */
  public static final String BOUNDARY = "boundary=";
  /**
   * Servlet context's temp directory attribute.
   */
  public static final String SERVLET_TEMPDIR = "javax.servlet.context.tempdir";
  /**
   * Prefix and suffix passed to File.createTempFile for both the raw request copy and each
   * uploaded part.
   */
  public static final String DEFAULT_FILENAME_PREFIX = "fileupload";
  public static final String DEFAULT_FILENAME_SUFFIX = "tmp";
  /**
   * Parameter names for building a Locale when loading the message bundle.
   */
  public static final String LOCALE_LANGUAGE = "language";
  public static final String LOCALE_COUNTRY = "country";
  static final String ATTRIBUTE_PREFIX = "attribute-prefix";

  /**
   * MessageResource tag: Using buffer of size.
   */
  public static final String USING_BUFFER_TAG = "UsingBufferTag";
  /**
   * MessageResource tag: Buffer is not a positive integer.
   */
  public static final String BUFFER_NAN_TAG = "BufferNANTag";
  /**
   * MessageResource tag: Profiling
   */
  public static final String PROFILING_TAG = "ProfilingTag";
  /**
   * MessageResource tag: User has no session.
   */
  public static final String NO_SESSION_TAG = "NoSessionTag";
  /**
   * MessageResource tag: User has no file dir but has a session.
   */
  public static final String SESSION_NO_FILE_TAG = "SessionNoFileTag";
  /**
   * MessageResource tag: Not a file upload.
   */
  public static final String NOT_A_FILE_UPLOAD_TAG = "NotAFileUploadTag";
  /**
   * MessageResource tag: Profile the time used when uploading.
   */
  public static final String PROFILE_UPLOAD_TIME_TAG = "ProfileUploadTimeTag";
  /**
   * MessageResource tag: Profile the time used to find the newlines.
   */
  public static final String PROFILE_FIND_NEWLINE_TAG = 
      "ProfileFindNewlineTag";
  /**
   * MessageResource tag: Boundary value in the file upload.
   */
  public static final String BOUNDARY_VALUE_TAG = "BoundaryValueTag";
  /**
   * Message Resource tag: Assert both file sizes.
   */
  public static final String ASSERT_FILE_SIZE_TAG = "AssertFileSizeTag";
  /**
   * Message Resource tag: File size doesn't match the content length.
   */
  public static final String SIZE_MISMATCH_TAG = "SizeMismatchTag";
  /**
   * These tag values are keys into FileUploadResources, so renaming one means renaming its bundle
   * entry too.
   */
  public static final String PROFILE_TEMP_DIR_NAME = "ProfileTempDirName";
  public static final String PROFILE_NO_TEMP_DIR = "ProfileNoTempDir";
  public static final String ERROR_WHILE_READING_TAG = "ErrorWhileReadingTag";
  public static final String GENERAL_UPLOAD_EXCEPTION_TAG = 
      "GeneralUploadExceptionTag";
  
  public static final String FOUND_A_FILE = "FoundAFile";
  
  /**
   * States of the multipart parser: before a part, reading its headers, then reading its body.
   */
  public static final int BEFORE_FILE_STATE = 1;
  public static final int READ_HEADERS_STATE = 2;
  public static final int READ_FILE_STATE = 3;
  
  /**
   * Header attribute keys; UploadRequest reads parts through exactly these keys.
   */
  public static final String FILE_NAME = "filename";
  public static final String NAME = "name";
  public static final String CONTENT_TYPE = "Content-Type";
  
  /**
   * Session key for a clipboard; LOG4J_CONFIG is also looked up as a bundle entry.
   */
  public static final String KEY_CLIPBOARD = "application_FileClipBoard";
  public static final String LOG4J_CONFIG = "LOG4J_CONFIG";
}
