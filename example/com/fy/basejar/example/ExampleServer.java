package com.fy.basejar.example;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Does the platform's part for the example: inits the tool with the config JSON given and hands
 * every request under /runTool to act with its "param" parameter.
 * Arguments: the port, then the config JSON (optional).
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        HelloTool tool = new HelloTool();
        tool.init(args.length > 1 ? args[1] : null);

        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                try {
                    Object result = tool.act(request, response, request.getParameter("param"));
                    if (!response.isCommitted()) {
                        response.setContentType("application/json;charset=UTF-8");
                        response.getWriter().write(JSON.toJSONString(result));
                    }
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
        }), "/runTool/*");

        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        server.setHandler(handler);
        server.start();
        server.join();
    }
}
