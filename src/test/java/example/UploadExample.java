package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import upload.UploadRequest;

/**
 * Example, not part of the library: a servlet at /upload in embedded Jetty
 * that hands each POST to acceptFiles and answers its request attributes.
 *
 */
public class UploadExample extends HttpServlet {
  
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // acceptFiles runs before any output, so the attributes it sets on the request are there to be
    // listed below.
    new UploadRequest().acceptFiles(this, request, response);
    response.setContentType("text/plain");
    PrintWriter out = response.getWriter();
    Enumeration names = request.getAttributeNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      out.println(name + " = " + request.getAttribute(name));
    }
  }
  
  /**
   * Starts Jetty on the port given as the first argument, 8080 by default.
   */
  public static void main(String[] args) throws Exception {
    // An argument that is not a number makes parseInt throw before the server is built.
    Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(UploadExample.class, "/upload");
    server.setHandler(context);
    server.start();
    // join blocks the main thread until the server stops.
    server.join();
  }
  
}
