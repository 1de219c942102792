/*
 * Runs the packaged web app once per test class on a free port, then drives sign-in and sign-out
 * as a browser would. JUnit creates a new instance for each test, so every test gets its own
 * cookie store and client and starts signed out. The logIn helper posts the sign-in form, and
 * assertAsksForLogIn checks the redirect to the sign-in page. The remembered helper looks for a
 * rememberMe cookie in the store.
 */
package com.elnenor.security.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deploys the built target/security.war in an embedded Jetty and signs in and out over HTTP,
 * with the account that WEB-INF/shiro.ini holds.
 */
public class SecurityIT {
	private static Server server;
	private static String base;
	/**
	 * The client stores and resends session and rememberMe cookies here, so state carries across
	 * the requests within one test.
	 */
	private CookieManager cookies = new CookieManager();
	private HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
	
	@BeforeClass
	public static void deploy() throws Exception {
		server = new Server(0);
		// Adding annotation scanning before the jetty-web.xml step lets annotated servlets and
		// filters in the war register without web.xml entries.
		Configuration.ClassList.setServerDefault(server).addBefore(
				JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		server.setHandler(new WebAppContext("target/security.war", "/"));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
	
	@AfterClass
	public static void undeploy() throws Exception {
		server.stop();
	}
	
	private HttpResponse<String> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (headers.length > 0) {
			// Headers come as alternating name and value pairs, as in the Ajax logout test.
			request.headers(headers);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
	
	private String logIn(String form) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/ax-login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=admin&" + form)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
	
	private void assertAsksForLogIn(String path) throws Exception {
		HttpResponse<String> response = get(path);
		assertEquals(302, response.statusCode());
		// The check uses startsWith because the redirect may carry more after the page path.
		assertTrue(response.headers().firstValue("Location").get().startsWith(base + "/login.jsp"));
	}
	
	private boolean remembered() {
		return cookies.getCookieStore().getCookies().stream().map(HttpCookie::getName).anyMatch("rememberMe"::equals);
	}
	
	@Test
	public void logInSendsTheUserBackToTheProtectedPage() throws Exception {
		assertAsksForLogIn("/shop");
		assertEquals("{\"redirect\":\"/shop\",\"success\":true}", logIn("password=secret"));
		// A 404 instead of a 302 shows that the request got past the sign-in check to a path with
		// no page behind it.
		assertEquals(404, get("/shop").statusCode());
	}
	
	@Test
	public void logInFailsOnAWrongPassword() throws Exception {
		assertEquals("{\"success\":false}", logIn("password=wrong"));
		assertAsksForLogIn("/shop");
	}
	
	@Test
	public void logInWithoutAProtectedPageGoesToTheRootAndRemembersOnlyOn() throws Exception {
		assertEquals("{\"redirect\":\"/\",\"success\":true}", logIn("password=secret&rememberMe=true"));
		assertFalse(remembered());
		logIn("password=secret&rememberMe=on");
		assertTrue(remembered());
	}
	
	@Test
	public void logOutRedirectsToTheRoot() throws Exception {
		logIn("password=secret");
		HttpResponse<String> response = get("/ax-logout");
		assertEquals(302, response.statusCode());
		assertEquals(base + "/", response.headers().firstValue("Location").get());
		assertAsksForLogIn("/shop");
	}
	
	@Test
	public void logOutForgetsARememberedUser() throws Exception {
		logIn("password=secret&rememberMe=on");
		// The list is copied before removal so the store is not changed while it is streamed.
		// Dropping the session cookie leaves only rememberMe to authenticate the next request.
		cookies.getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals("JSESSIONID")).toList()
				.forEach(cookie -> cookies.getCookieStore().remove(null, cookie));
		assertEquals(404, get("/shop").statusCode());
		get("/ax-logout");
		assertAsksForLogIn("/shop");
	}
	
	@Test
	public void logOutAnswersAjaxWithJson() throws Exception {
		logIn("password=secret");
		// For an XMLHttpRequest, logout answers with a JSON body instead of a 302 redirect.
		assertEquals("{\"redirect\":\"/\"}", get("/ax-logout", "X-Requested-With", "XMLHttpRequest").body());
		assertAsksForLogIn("/shop");
	}
}
