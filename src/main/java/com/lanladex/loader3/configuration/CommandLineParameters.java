package com.lanladex.loader3.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options given on the command line: "-name=value" sets option name to value, and a bare "-name"
 * sets it to "". Any other argument is no option.
 */
public class CommandLineParameters implements IConfigurationParameters {

	private final Map<String, String> options = new LinkedHashMap<String, String>();

	public void parseArguments(String[] args) {
		for (String arg : args) {
			if (arg.length() > 1 && arg.charAt(0) == '-') {
				int pos = arg.indexOf('=');
				if (pos == -1)
					options.put(arg.substring(1), "");
				else
					options.put(arg.substring(1, pos), arg.substring(pos + 1));
			}
		}
	}

	public String getOption(String key) {
		return options.get(key);
	}

	public void diagnostics(StringBuilder sb) {
		sb.append("Command line options:");
		for (Map.Entry<String, String> option : options.entrySet()) {
			sb.append(" ");
			sb.append(option.getKey());
			sb.append("=");
			sb.append(option.getValue());
		}
		sb.append("\n");
	}
}
