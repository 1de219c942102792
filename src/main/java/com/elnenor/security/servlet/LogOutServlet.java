/*
 * Logs out the current Shiro subject and sends the client to the application root, either as a
 * JSON object with a redirect key for Ajax requests or as an HTTP redirect otherwise. The root is
 * the context path, replaced by "/" when the application runs at the root context and that path is
 * empty.
 */
package com.elnenor.security.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name="Elnenor Logout",urlPatterns = "/ax-logout")
public class LogOutServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static ObjectMapper mapper = new ObjectMapper();
	private static Logger log = LoggerFactory.getLogger(LogOutServlet.class);
	
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) {
		
		Subject currentUser = SecurityUtils.getSubject();
		// Remembered subjects are logged out too, so their remember-me identity is forgotten.
		if (currentUser.isAuthenticated() || currentUser.isRemembered()) {
			currentUser.logout();
		}
		
		String redirect = request.getContextPath();
		if (redirect.isEmpty()) {
			redirect = "/";
		}
		
		// Ajax clients get the redirect target as JSON instead of an HTTP redirect
		String with = request.getHeader("X-Requested-With");
		// Only the exact header value "XMLHttpRequest" gets JSON; a missing or different value
		// falls through to sendRedirect.
		if (with != null && with.equals("XMLHttpRequest")) {
			try { 
				response.setContentType("application/json");
				HashMap<String,Object> responseMap = new HashMap<String,Object>();
				responseMap.put("redirect", redirect);
				try {
					response.getWriter().print(mapper.writeValueAsString(responseMap));
				} catch (Exception e) {
					response.getWriter().print("");
				}
			}
			catch (Exception e) { 
				log.warn("Error",e);
				return;
			}
			// Returning keeps a redirect from being sent after the JSON body was written.
			return;
		}

		try {
			response.sendRedirect(redirect);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
