package com.pelrino.towpointzero;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

// /// Collect the query and POST form parameters in the "parameters" attribute
public class ParameterFilter extends Filter {

	// an HttpContext keeps one set of attributes for all its exchanges, and each
	// exchange runs its filters and handler on one thread: so the "parameters"
	// attribute shows each thread the parameters of its own request
	static final ThreadLocal<Map<String, Object>> threadParameters = new ThreadLocal<Map<String, Object>>();
	static final Map<String, Object> parametersOfThisThread = new AbstractMap<String, Object>() {
		@Override
		public Set<Map.Entry<String, Object>> entrySet() {
			return threadParameters.get().entrySet();
		}
	};

	@Override
	public String description() {
		return "Collect the query and POST form parameters";
	}

	@Override
	public void doFilter(HttpExchange t, Chain chain) throws IOException {
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		parseQuery(t.getRequestURI().getRawQuery(), parameters);

		// a POST carries more parameters in its form body
		if (t.getRequestMethod().equals("POST")) {
			parseQuery(new String(t.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8), parameters);
		}

		threadParameters.set(parameters);
		t.setAttribute("parameters", parametersOfThisThread);
		try {
			chain.doFilter(t);
		} finally {
			threadParameters.remove();
		}
	}

	// split name=value pairs joined by & and decode them
	static void parseQuery(String query, Map<String, Object> parameters) {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			if (pair.length() == 0)
				continue;
			String[] param = pair.split("=", 2);
			String value = param.length > 1 ? param[1] : "";
			parameters.put(URLDecoder.decode(param[0], StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}
}
