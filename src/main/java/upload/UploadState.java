package upload;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parses a multipart body, spooled to a file, into one UploadResults per
 * part. The whole body is read by the constructor.
 *
 */
public class UploadState implements FileUploadResourceConstants {
  /**
   * Line break given back to a part when the next line is not a delimiter.
   */
  private static final byte[] CRLF = { '\r', '\n' };
  
  private RandomAccessFile file;
  private ByteArrayComparator comparator = new ByteArrayComparator();
  /**
   * Block of the file being read: pos is the next byte to look at, limit
   * the end of the bytes read, eof set once the file has no more.
   */
  private byte[] buffer;
  private int pos;
  private int limit;
  private boolean eof;
  /**
   * One UploadResults per part, in order.
   */
  private List results = new ArrayList();
  
  public UploadState(RandomAccessFile file, File temp_dir,
        byte[] start_boundary, byte[] end_boundary, byte[] buffer)
      throws IOException, UploadException {
    this.file = file;
    this.buffer = buffer;
    Map attributes = new HashMap();
    UploadResults current = null;
    int state = BEFORE_FILE_STATE;
    // Length of the line break that ended the last line of a part, held back
    // since the break before a delimiter belongs to the delimiter.
    int held_break = 0;
    boolean line_start = true;
    boolean ended = false;
    
    fill();
    while (!ended && (pos < limit || !eof)) {
      int end = pos;
      while (end < limit && buffer[end] != '\n') {
        end++;
      }
      // The pos > 0 check prevents an endless loop. A line longer than the whole buffer cannot be
      // moved any further forward, so fill would read nothing. That full block is instead taken as
      // part of a line with no break.
      if (end == limit && !eof && pos > 0) {
        // The line goes on past this block: move it to the front, read more.
        fill();
        continue;
      }
      boolean has_break = end < limit;
      // A CR ending the block is kept for the next one, as a break may follow.
      int text_end = (end > pos && buffer[end - 1] == '\r' && (has_break || !eof))
                     ? end - 1 : end;
      boolean end_line = isLine(end_boundary, text_end);
      if (line_start && (has_break || eof) 
          && (end_line || isLine(start_boundary, text_end))) {
        // An empty file field has no stream, so its close throws.
        if (current != null && !current.isEmptyFile()) {
          current.close();
        }
        current = null;
        held_break = 0;
        attributes = new HashMap();
        state = READ_HEADERS_STATE;
        // Bytes after the closing delimiter are never read.
        ended = end_line;
      } else if (state == READ_HEADERS_STATE) {
        // An empty line ends the headers, and the part takes the attributes gathered since its
        // delimiter.
        if (text_end == pos) {
          current = new UploadResults(attributes, temp_dir);
          results.add(current);
          state = READ_FILE_STATE;
        } else {
          // The header line is decoded with the platform's default charset.
          readHeader(new String(buffer, pos, text_end - pos), attributes);
        }
      } else if (state == READ_FILE_STATE) {
        // A held_break of 0 writes nothing, so the first line of a part, and a line continued
        // after a block split, get no break in front.
        current.write(CRLF, CRLF.length - held_break, held_break);
        current.write(buffer, pos, text_end - pos);
        // For example, "abc\r\n" read from pos 0 gives end 4, text_end 3 and held_break 2. "abc\n"
        // gives held_break 1, so only the LF is written back before the next line.
        held_break = has_break ? end + 1 - text_end : 0;
      }
      // In BEFORE_FILE_STATE, whatever precedes the first delimiter is skipped.
      line_start = has_break;
      pos = has_break ? end + 1 : text_end;
    }
    
    if (!ended) {
      // The open part's stream is closed too, as the body is refused.
      if (current != null && !current.isEmptyFile()) {
        current.close();
      }
      throw new UploadException("Upload ends before its closing boundary");
    }
  }
  
  /**
   * Retrieves one UploadResults per part, in the order they were sent.
   */
  public List getResults() {
    // The list itself is returned, not a copy.
    return results;
  }
  
  /**
   * Moves the unread bytes to the front of the buffer, then reads the file
   * until the buffer is full or the file ends.
   */
  private void fill() throws IOException {
    System.arraycopy(buffer, pos, buffer, 0, limit - pos);
    limit -= pos;
    pos = 0;
    // A read may return fewer bytes than asked, so it is repeated until the buffer is full or it
    // returns -1.
    while (!eof && limit < buffer.length) {
      int count = file.read(buffer, limit, buffer.length - limit);
      if (count < 0) {
        eof = true;
      } else {
        limit += count;
      }
    }
  }
  
  /**
   * Is the text from pos to text_end the delimiter? The comparator only looks
   * at the common prefix, so the lengths must match too.
   */
  private boolean isLine(byte[] delimiter, int text_end) {
    return text_end - pos == delimiter.length
        && comparator.compare(Arrays.copyOfRange(buffer, pos, text_end), 
                              delimiter) == ByteArrayComparator.EQUAL;
  }
  
  /**
   * Puts the name and filename of a Content-Disposition header, quotes kept,
   * or the value of a Content-Type header in the attributes.
   */
  private void readHeader(String line, Map attributes) {
    int colon = line.indexOf(':');
    if (colon < 0) {
      return;
    }
    String header = line.substring(0, colon).trim();
    String value = line.substring(colon + 1).trim();
    if (header.equalsIgnoreCase(CONTENT_TYPE)) {
      attributes.put(CONTENT_TYPE, value);
    } else if (header.equalsIgnoreCase("Content-Disposition")) {
      StringTokenizer st = new StringTokenizer(value, ";");
      while (st.hasMoreTokens()) {
        String param = st.nextToken().trim();
        int equals = param.indexOf('=');
        String key = param.substring(0, Math.max(equals, 0));
        // Header names are matched ignoring case, but parameter names are not. A repeated
        // parameter keeps its last value.
        if (key.equals(NAME) || key.equals(FILE_NAME)) {
          attributes.put(key, param.substring(equals + 1));
        }
      }
    }
  }
  
}
