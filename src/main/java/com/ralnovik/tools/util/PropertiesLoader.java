/*
 * Loads a properties file by base name.
 */
package com.ralnovik.tools.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader {

	/** 读取 name.properties: 先找当前目录, 再找 classpath */
	public static Properties load(String name) throws IOException {
		String fileName = name + ".properties";
		File file = new File(fileName);
		// A regular file in the working directory wins over a classpath resource of the same name,
		// e.g. load("client") reads ./client.properties if present; if neither exists, IOException
		// is thrown.
		InputStream is = file.isFile() ? new FileInputStream(file)
				: PropertiesLoader.class.getClassLoader().getResourceAsStream(fileName);
		if (is == null) {
			throw new IOException("Can not find " + fileName);
		}
		try {
			Properties properties = new Properties();
			properties.load(is);
			return properties;
		} finally {
			// The stream is closed even when parsing fails.
			is.close();
		}
	}
}
