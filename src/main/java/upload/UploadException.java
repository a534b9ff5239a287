package upload;

/**
 * If the file upload process was not successful, this exception is thrown.
 *
 */
public class UploadException extends Exception {
  /**
   * Raised by multipart parsing; acceptFiles swallows it, so no attribute is set.
   */
  public UploadException(String msg) { super(msg); }
  public UploadException() {}
}
