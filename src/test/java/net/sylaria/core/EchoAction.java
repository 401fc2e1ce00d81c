package net.sylaria.core;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A test action: its next screen is the request parameter "next". */
public class EchoAction extends Action {
	@Override
	protected String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		return request.getParameter("next");
	}
}
