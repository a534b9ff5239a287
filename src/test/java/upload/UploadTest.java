/*
 * Tests feed multipart bodies, built here from delimiter lines, headers and raw bytes, to
 * UploadRequest.acceptFiles through Spring mock requests and a servlet whose context holds a JUnit
 * temp dir. They then check the request attributes each part leaves, the temp files written and
 * the messages of refused requests. Other tests call UploadRequest.replace, ByteArrayComparator,
 * UploadResults and the message bundle directly.
 */
package upload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * Hands hand-built multipart bodies to acceptFiles as a servlet does.
 *
 */
class UploadTest implements FileUploadResourceConstants {
  /**
   * Sent as the boundary parameter of the Content-Type, and used with "--" in front as each part's
   * delimiter line, so the closing line is "--XyZ-42--".
   */
  private static final String SEPARATOR = "XyZ-42";
  
  /**
   * JUnit gives each test a fresh directory, so the file count in acceptsFieldsAndFiles sees only
   * that test's files.
   */
  @TempDir
  File temp_dir;
  
  private HttpServlet servlet() throws ServletException {
    // HttpServlet is abstract, hence the empty subclass; init must come first, since
    // getServletContext reads the config that init stores.
    HttpServlet servlet = new HttpServlet() {};
    servlet.init(new MockServletConfig());
    servlet.getServletContext().setAttribute(SERVLET_TEMPDIR, temp_dir);
    return servlet;
  }
  
  private static MockHttpServletRequest post(byte[] content) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
    request.setContentType("multipart/form-data; boundary=" + SEPARATOR);
    request.setContent(content);
    return request;
  }
  
  /** Joins Strings and byte arrays into one body. */
  private static byte[] body(Object... pieces) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (Object piece : pieces) {
      // Anything that is not a String is cast to byte[], so any other type fails with
      // ClassCastException.
      out.writeBytes(piece instanceof String ? ((String) piece).getBytes() : (byte[]) piece);
    }
    return out.toByteArray();
  }
  
  /**
   * Builds the delimiter line, the headers and the blank line that ends them;
   * part("name=\"note\"", null) gives "--XyZ-42\r\nContent-Disposition: form-data;
   * name=\"note\"\r\n\r\n", with no Content-Type line.
   */
  private static String part(String disposition, String content_type) {
    return "--" + SEPARATOR + "\r\nContent-Disposition: form-data; " + disposition 
        + (content_type == null ? "" : "\r\nContent-Type: " + content_type) + "\r\n\r\n";
  }
  
  private MockHttpServletRequest accept(MockHttpServletRequest request) throws Exception {
    new UploadRequest().acceptFiles(servlet(), request, new MockHttpServletResponse());
    return request;
  }
  
  @Test
  void acceptsFieldsAndFiles() throws Exception {
    // Each long line fills a block of the parser's buffer: the text's ends just
    // before a delimiter's text, the binary's with the CR of the delimiter's break.
    String text = "a".repeat(DEFAULT_BUFFER_SIZE) + "--" + SEPARATOR + "\n";
    // Every byte is i | 0x80, in the range 0x80 to 0xFF, so none is a CR or LF except the lone CR
    // at 5, the lone LF at 9 and the final CR, which the part's data must keep.
    byte[] binary = new byte[DEFAULT_BUFFER_SIZE + 9];
    for (int i = 0; i < binary.length; i++) {
      binary[i] = (byte) (i | 0x80);
    }
    binary[5] = '\r';
    binary[9] = '\n';
    binary[binary.length - 1] = '\r';
    MockHttpServletRequest request = accept(post(body(
        "preamble\r\n",
        part("name=\"note\"", null), "hello\r\nworld", "\r\n",
        part("name=\"doc\"; filename=\"C:\\dir\\a.txt\"", "text/plain"), text, "\r\n",
        part("name=\"bin\"; filename=\"b.bin\"", "application/octet-stream"), binary, "\r\n",
        "--" + SEPARATOR + "--\r\n")));
    
    // The CRLF inside the value survives, while the CRLF before the next delimiter is dropped.
    assertEquals("hello\r\nworld", request.getAttribute("note"));
    // The Windows path sent as filename is reported only by its last name.
    assertEquals("a.txt", request.getAttribute("doc.filename"));
    assertEquals("text/plain", request.getAttribute("doc.content-type"));
    assertEquals(text, Files.readString(new File((String) request.getAttribute("doc.tempfile")).toPath()));
    assertEquals("b.bin", request.getAttribute("bin.filename"));
    assertEquals("application/octet-stream", request.getAttribute("bin.content-type"));
    File bin = new File((String) request.getAttribute("bin.tempfile"));
    assertArrayEquals(binary, Files.readAllBytes(bin.toPath()));
    // The raw copy of the body is gone; the two files stay in the context's temp dir.
    assertEquals(bin.getParentFile(), temp_dir);
    // Two files: one for doc and one for bin; the note field leaves no file.
    assertEquals(2, temp_dir.list().length);
  }
  
  @Test
  void emptyFileFieldAndUnclosedBodySetNoAttribute() throws Exception {
    // A filename of "" marks an empty file field, which leaves no attribute at all.
    MockHttpServletRequest empty = accept(post(body(
        part("name=\"doc\"; filename=\"\"", "application/octet-stream"), "\r\n",
        "--" + SEPARATOR + "--\r\n")));
    assertFalse(empty.getAttributeNames().hasMoreElements());
    
    // "--XyZ-42-" is neither delimiter, so the body never closes and no attribute is set.
    MockHttpServletRequest unclosed = accept(post(body(
        part("name=\"doc\"; filename=\"a.txt\"", "text/plain"), "hello\r\n",
        "--" + SEPARATOR + "-\r\n")));
    assertFalse(unclosed.getAttributeNames().hasMoreElements());
  }
  
  @Test
  void contentLengthMustMatchTheBody() throws Exception {
    byte[] content = body(part("name=\"note\"", null), "hello\r\n--" + SEPARATOR + "--\r\n");
    // Content-Length is reported one byte short of the body actually sent.
    MockHttpServletRequest longer = new MockHttpServletRequest("POST", "/upload") {
      public int getContentLength() { return content.length - 1; }
    };
    longer.setContentType("multipart/form-data; boundary=" + SEPARATOR);
    longer.setContent(content);
    ServletException thrown = assertThrows(ServletException.class, () -> accept(longer));
    assertEquals("Invalid file size.", thrown.getMessage());
    
    // A request with no content is refused as well.
    assertThrows(ServletException.class, () -> accept(post(null)));
  }
  
  @Test
  void refusesARequestThatIsNotMultipart() {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
    request.setContentType("application/x-www-form-urlencoded");
    request.setContent("note=hello".getBytes());
    ServletException thrown = assertThrows(ServletException.class, () -> accept(request));
    assertEquals("Not a file upload (missing boundary value)", thrown.getMessage());
    // A request with no Content-Type at all is refused the same way.
    MockHttpServletRequest bare = new MockHttpServletRequest("POST", "/upload");
    assertEquals(thrown.getMessage(), assertThrows(ServletException.class, () -> accept(bare)).getMessage());
  }
  
  @Test
  void replacesEveryMatchLeftToRight() {
    // Each match is replaced: here both quotes are removed.
    assertEquals("a", UploadRequest.replace("\"a\"", "\"", ""));
    // After a match the scan resumes past it: "aa" at 0 becomes "b" and the last "a" is left
    // alone.
    assertEquals("ba", UploadRequest.replace("aaa", "aa", "b"));
    // An empty target changes nothing.
    assertEquals("abc", UploadRequest.replace("abc", "", "x"));
  }
  
  @Test
  void comparesTheCommonPrefixOfSignedBytes() {
    ByteArrayComparator comparator = new ByteArrayComparator();
    // Only the two-byte common prefix is compared, so the longer array still counts as EQUAL.
    assertEquals(ByteArrayComparator.EQUAL, comparator.compare(new byte[] {1, 2}, new byte[] {1, 2, 3}));
    // Bytes compare signed: 0x80 is -128, which is less than 1.
    assertEquals(ByteArrayComparator.LESS, comparator.compare(new byte[] {(byte) 0x80}, new byte[] {1}));
    assertEquals(ByteArrayComparator.MORE, comparator.compare(new byte[] {1, 3}, new byte[] {1, 2}));
  }
  
  @Test
  void resultsOfAFileAFieldAndAnEmptyFile() throws Exception {
    // Name and filename are quoted, as readHeader stores them, and getProperty gives the name
    // without its quotes.
    Map attributes = new HashMap(Map.of(NAME, "\"doc\"", FILE_NAME, "\"a.txt\"", CONTENT_TYPE, "text/plain"));
    UploadResults file = new UploadResults(attributes, temp_dir);
    file.write("abc".getBytes(), 0, 3);
    file.close();
    assertTrue(file.isFile());
    assertEquals("abc", Files.readString(((File) file.getValue()).toPath()));
    assertEquals("doc", file.getProperty(NAME));
    assertEquals(Set.of(NAME, FILE_NAME, CONTENT_TYPE), file.getPropertyNames());
    
    UploadResults field = new UploadResults(new HashMap(Map.of(NAME, "\"note\"")), temp_dir);
    // Offset 1 and length 2 take "hi" from "xhix".
    field.write("xhix".getBytes(), 1, 2);
    field.close();
    assertTrue(field.isFormData());
    assertEquals("hi", field.getValue());
    
    UploadResults empty = new UploadResults(new HashMap(Map.of(NAME, "e", FILE_NAME, "\"\"")), temp_dir);
    assertTrue(empty.isEmptyFile());
    assertNull(empty.getValue());
    // An empty file has no stream to close, which is why UploadState skips close for such parts.
    assertThrows(IllegalStateException.class, empty::close);
  }
  
  @Test
  void loadsTheMessages() {
    ResourceBundle bundle = ResourceBundle.getBundle("upload.FileUploadResources");
    // The message takes the file's size first and the expected content length second.
    assertEquals("File size 10 doesn't match expected content length 12", 
        MessageFormat.format(bundle.getString(SIZE_MISMATCH_TAG), 10, 12));
  }
  
}
