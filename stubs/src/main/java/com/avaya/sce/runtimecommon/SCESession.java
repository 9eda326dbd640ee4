package com.avaya.sce.runtimecommon;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

/**
 * Stand-in for the call-flow host runtime: the session of one call-flow application. It holds the
 * host parameters and the session variables, writes the trace, and maps the application's web
 * paths into its web folder through the servlet context.
 */
public class SCESession implements IRuntimeSession {

	private final String appName;
	private final Properties parameters;
	private final TraceOutput trace;
	private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
	private final HttpServlet servlet;

	/**
	 * @param appName    the application's name as its URL paths start, e.g. "/app"
	 * @param webFolder  the folder that the application's web paths resolve under
	 * @param parameters the host parameters
	 * @param trace      where the trace goes, or null for no trace
	 */
	public SCESession(String appName, final File webFolder, Properties parameters, PrintStream trace) {
		this.appName = appName;
		this.parameters = parameters;
		this.trace = trace == null ? null : new TraceOutput(trace);
		// only getRealPath is served: nothing else of the servlet context is used
		final ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
					if (!"getRealPath".equals(method.getName())) {
						throw new UnsupportedOperationException(method.getName());
					}
					return new File(webFolder, (String) args[0]).getPath();
				});
		this.servlet = new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			public ServletContext getServletContext() {
				return context;
			}
		};
	}

	public String getAppName() {
		return appName;
	}

	public HttpServlet getServlet() {
		return servlet;
	}

	@Override
	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	@Override
	public Variable getVariable(String name) {
		Variable variable = variables.get(name);
		if (variable == null) {
			variable = new Variable();
			variables.put(name, variable);
		}
		return variable;
	}

	@Override
	public IVariableField getVariableField(VariableName name) {
		return getVariable(name.getVariable()).getField(name.getField());
	}

	@Override
	public boolean isTraceEnabled() {
		return trace != null;
	}

	@Override
	public TraceOutput getTraceOutput() {
		return trace;
	}

	@Override
	public void throwRTException(String message) {
		throw new RTException(message, null);
	}

	@Override
	public void throwRTException(String message, Throwable cause) {
		throw new RTException(message, cause);
	}
}
