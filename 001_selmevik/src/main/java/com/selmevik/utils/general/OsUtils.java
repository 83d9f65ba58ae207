package com.selmevik.utils.general;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class OsUtils {

	private static final Logger LOGGER = LogManager.getLogger(OsUtils.class);

	private static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	/**
	 * The COMPUTERNAME variable on Windows, else the host name; "" if neither can be had.
	 */
	public static String getComputerName() {
		String computerName = System.getenv("COMPUTERNAME");
		if (computerName != null && !computerName.isEmpty()) {
			return computerName;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			LOGGER.warn("Cannot get computer name", e);
			return "";
		}
	}

	/**
	 * The BIOS serial number on Windows, the machine ID elsewhere; "" if it cannot be read.
	 */
	public static String getSerialNumber() {
		try {
			if (!isWindows()) {
				return new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.US_ASCII).trim();
			}
			Process process = new ProcessBuilder("wmic", "bios", "get", "serialnumber").redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII))) {
				// The first non-blank line is the column title "SerialNumber".
				return reader.lines().map(String::trim).filter(line -> !line.isEmpty()).skip(1).findFirst().orElse("");
			}
		} catch (Exception e) {
			LOGGER.warn("Cannot get serial number", e);
			return "";
		}
	}
}
