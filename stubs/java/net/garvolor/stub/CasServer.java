/*
 * Stand-in for the CAS sign-in server (outside code, see stubs/README.md). It signs in whoever is
 * named, with no password: /cas/login?service=..&username=..[&tenantName=..&mobileLogin=true]
 * redirects back to the service with a ticket, /cas/p3/serviceValidate answers the CAS 3 protocol
 * for that ticket once, /cas/logout shows that the user is signed out.
 */
package net.garvolor.stub;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CasServer extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/** ticket -> {service, user, tenantName, mobileLogin} */
	private static final Map<String, String[]> tickets = new HashMap<String, String[]>();

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		String service = req.getParameter("service");
		resp.setCharacterEncoding("UTF-8");
		if (path.equals("/login")) {
			String user = req.getParameter("username");
			if (user == null || user.length() == 0 || service == null) {
				resp.setContentType("text/html");
				resp.getWriter().write("<html><body><form method=\"get\">user <input name=\"username\"> tenant <input name=\"tenantName\">"
						+ " mobile <input type=\"checkbox\" name=\"mobileLogin\" value=\"true\"><input type=\"hidden\" name=\"service\" value=\""
						+ xml(service) + "\"><input type=\"submit\"></form></body></html>");
				return;
			}
			String ticket = "ST-" + UUID.randomUUID();
			// Tickets stay in this map until they are validated and never expire, while the CAS
			// protocol recommends that a service ticket expire soon after it is issued.
			synchronized (tickets) {
				tickets.put(ticket, new String[] { service, user, req.getParameter("tenantName"), req.getParameter("mobileLogin") });
			}
			resp.sendRedirect(service + (service.indexOf('?') == -1 ? "?" : "&") + "ticket=" + ticket);
		} else if (path.endsWith("/serviceValidate")) {
			String[] t;
			synchronized (tickets) {
				t = tickets.remove(req.getParameter("ticket"));
			}
			resp.setContentType("text/xml");
			StringBuilder out = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">");
			// A missing ticket or service parameter and a service that does not match all give
			// INVALID_TICKET in this stub, while the CAS 3 protocol uses INVALID_REQUEST and
			// INVALID_SERVICE for those cases.
			if (t == null || !t[0].equals(service)) {
				out.append("<cas:authenticationFailure code=\"INVALID_TICKET\">unknown ticket</cas:authenticationFailure>");
			} else {
				out.append("<cas:authenticationSuccess><cas:user>").append(xml(t[1])).append("</cas:user><cas:attributes>");
				if (t[2] != null) out.append("<cas:tenantName>").append(xml(t[2])).append("</cas:tenantName>");
				if (t[3] != null) out.append("<cas:mobileLogin>").append(xml(t[3])).append("</cas:mobileLogin>");
				out.append("</cas:attributes></cas:authenticationSuccess>");
			}
			resp.getWriter().write(out.append("</cas:serviceResponse>").toString());
		} else if (path.equals("/logout")) {
			resp.setContentType("text/html");
			resp.getWriter().write("<html><body>signed out of " + xml(req.getParameter("systemName")) + "</body></html>");
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
