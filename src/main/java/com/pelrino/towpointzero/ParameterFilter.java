package com.pelrino.towpointzero;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// /// Collect the query and POST form parameters in the "parameters" attribute
public class ParameterFilter extends Filter {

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

		t.setAttribute("parameters", parameters);
		chain.doFilter(t);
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
