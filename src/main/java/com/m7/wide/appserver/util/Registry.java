/*
 * Locates the install directories of a JDK and several application servers on Windows by reading
 * the registry through private native methods of java.util.prefs.WindowsPreferences, looked up
 * reflectively once in the static initializer. Each public lookup first checks mCanOperate, then
 * opens a key, reads string values, closes the handle and falls back to other keys or to
 * environment values stored in the registry. Names and values cross the native boundary as
 * zero-terminated byte arrays made and read by the converter helpers. Exceptions inside the public
 * lookups are logged at debug level and turned into null, so callers must treat null as not found.
 */
package com.m7.wide.appserver.util;

import com.m7.wide.LogMgr;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class Registry {
	/**
	 * Reflective handles to the native methods; the static block sets them together, and
	 * mCanOperate becomes true only once every lookup has returned.
	 */
	private static Class mWindowsPreferences;
	private static Method mMethodRegOpenKey;
	private static Method mMethodRegCloseKey;
	private static Method mMethodRegQueryValueEx;
	private static Method mMethodRegQueryInfoKey;
	private static Method mMethodRegEnumKey;

	// Native registry access is borrowed from the private methods of java.util.prefs.WindowsPreferences.
	static {
		try {
			// ClassNotFoundException, SecurityException or NoSuchMethodException here leaves
			// mCanOperate false, so every public lookup then returns null without touching the
			// registry.
			mWindowsPreferences = Registry.class.getClassLoader().loadClass("java.util.prefs.WindowsPreferences");
			if (mWindowsPreferences != null) {
				// Parameter types must match the native signature exactly, here a handle,
				// zero-terminated name bytes and an access mask, or getDeclaredMethod throws
				// NoSuchMethodException.
				Class[] args = new Class[]{int.class, byte[].class, int.class};
				mMethodRegOpenKey = mWindowsPreferences.getDeclaredMethod("WindowsRegOpenKey", args);
				mMethodRegOpenKey.setAccessible(true);
				args = new Class[]{int.class};
				mMethodRegCloseKey = mWindowsPreferences.getDeclaredMethod("WindowsRegCloseKey", args);
				mMethodRegCloseKey.setAccessible(true);
				args = new Class[]{int.class, byte[].class};
				mMethodRegQueryValueEx = mWindowsPreferences.getDeclaredMethod("WindowsRegQueryValueEx", args);
				mMethodRegQueryValueEx.setAccessible(true);
				args = new Class[]{int.class};
				mMethodRegQueryInfoKey = mWindowsPreferences.getDeclaredMethod("WindowsRegQueryInfoKey", args);
				mMethodRegQueryInfoKey.setAccessible(true);
				args = new Class[]{int.class, int.class, int.class};
				mMethodRegEnumKey = mWindowsPreferences.getDeclaredMethod("WindowsRegEnumKeyEx", args);
				mMethodRegEnumKey.setAccessible(true);
				// Reached only after all five lookups succeed, because getDeclaredMethod throws
				// rather than returning null.
				mCanOperate = mMethodRegQueryValueEx != null && mMethodRegOpenKey != null && mMethodRegCloseKey != null
						&& mMethodRegQueryInfoKey != null && mMethodRegEnumKey != null;
			}
		} catch (ClassNotFoundException ex1) {
			LogMgr.getUnhandledExceptionLogger().debug(ex1);
		} catch (SecurityException ex2) {
			LogMgr.getUnhandledExceptionLogger().debug(ex2);
		} catch (NoSuchMethodException ex3) {
			LogMgr.getUnhandledExceptionLogger().debug(ex3);
		}
	}

	/**
	 * Retry tuning for RegQueryInfoKey1 and RegEnumKeyEx1: with doubling, the waits are 50, 100,
	 * 200, 400 and 800 ms, 1550 ms at most.
	 */
	private static int INIT_SLEEP_TIME = 50;
	private static int MAX_ATTEMPTS = 5;
	private static final int HKEY_CURRENT_USER = 0x80000001;
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;
	private static final int ERROR_SUCCESS = 0;
	private static final int ERROR_FILE_NOT_FOUND = 2;
	private static final int ERROR_ACCESS_DENIED = 5;
	/**
	 * Indices into the array from RegOpenKey: slot 0 holds the opened handle, slot 1 the status
	 * compared with ERROR_SUCCESS.
	 */
	private static final int NATIVE_HANDLE = 0;
	private static final int ERROR_CODE = 1;
	/**
	 * Indices into the array from RegQueryInfoKey; firstBeaHome and getWasHome read only the
	 * subkey count and the longest subkey name length.
	 */
	private static final int SUBKEYS_NUMBER = 0;
	private static final int VALUES_NUMBER = 2;
	private static final int MAX_KEY_LENGTH = 3;
	private static final int MAX_VALUE_NAME_LENGTH = 4;
	private static final int DISPOSITION = 2;
	private static final int REG_CREATED_NEW_KEY = 1;
	private static final int REG_OPENED_EXISTING_KEY = 2;
	private static final int NULL_NATIVE_HANDLE = 0;
	private static final int DELETE = 0x10000;
	private static final int KEY_QUERY_VALUE = 1;
	private static final int KEY_SET_VALUE = 2;
	private static final int KEY_CREATE_SUB_KEY = 4;
	private static final int KEY_ENUMERATE_SUB_KEYS = 8;
	private static final int KEY_READ = 0x20019;
	private static final int KEY_WRITE = 0x20006;
	private static final int KEY_ALL_ACCESS = 0xf003f;

	/**
	 * Has no initializer, so the value set by the static block above is kept; adding an
	 * initializer here would overwrite it after that block runs.
	 */
	private static boolean mCanOperate;

	public Registry() {
	}

	/**
	 * Builds the zero-terminated form the native methods take, keeping the low 8 bits of each
	 * char; "ab" becomes {'a','b',0}.
	 */
	private static byte[] stringToByteArray(String s) {
		byte tmp[] = new byte[s.length() + 1];
		for (int i = 0; i < s.length(); i++) {
			tmp[i] = (byte) s.charAt(i);
		}
		tmp[s.length()] = 0;
		return tmp;
	}

	/**
	 * Inverse of stringToByteArray: the last byte is taken as the terminator and dropped, so a
	 * one-byte array yields the empty string.
	 */
	private static String byteArrayToString(byte array[]) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < array.length - 1; i++) {
			result.append((char) array[i]);
		}
		return result.toString();
	}

	/**
	 * Escapes a name: chars below 0x20 or above 0x7f become "/u" plus four hex digits, '\\'
	 * becomes "//", '/' becomes '\\', and each capital gets a '/' prefix, so 'A' gives "/A".
	 */
	private static byte[] toWindowsValueString(String javaName) {
		StringBuffer windowsName = new StringBuffer();
		for (int i = 0; i < javaName.length(); i++) {
			char ch = javaName.charAt(i);
			if (ch < 0x20 || ch > 0x7f) {
				windowsName.append("/u");
				// Pads to four digits by reversing, appending zeros and reading back from index 3:
				// 0x1f gives "1f", then "f1", then "f100", then "001f".
				String hex = Integer.toHexString(javaName.charAt(i));
				StringBuffer hex4 = new StringBuffer(hex);
				hex4.reverse();
				int len = 4 - hex4.length();
				for (int j = 0; j < len; j++) {
					hex4.append('0');
				}
				for (int j = 0; j < 4; j++) {
					windowsName.append(hex4.charAt(3 - j));
				}
			} else if (ch == '\\') {
				windowsName.append("//");
			} else if (ch == '/') {
				windowsName.append('\\');
			} else if (ch >= 'A' && ch <= 'Z') {
				windowsName.append("/" + ch);
			} else {
				windowsName.append(ch);
			}
		}
		return stringToByteArray(windowsName.toString());
	}

	/**
	 * Undoes toWindowsValueString: "/u" plus four hex digits becomes that char, "//" becomes '\\',
	 * '\\' becomes '/', and '/' before a capital yields the capital; any other '/' is kept.
	 */
	private static String toJavaValueString(byte[] windowsNameArray) {
		String windowsName = byteArrayToString(windowsNameArray);
		StringBuffer javaName = new StringBuffer();
		for (int i = 0; i < windowsName.length(); i++) {
			char ch;
			if ((ch = windowsName.charAt(i)) == '/') {
				char next = ' ';
				if (windowsName.length() > i + 1 && (next = windowsName.charAt(i + 1)) == 'u') {
					// Too few chars after "/u" ends decoding and drops the rest: for "ab/u1" the
					// result is "ab".
					if (windowsName.length() < i + 6) {
						break;
					}
					ch = (char) Integer.parseInt(windowsName.substring(i + 2, i + 6), 16);
					// Skips the 'u' and the four digits together with the loop increment.
					i += 5;
				} else if (windowsName.length() > i + 1 && windowsName.charAt(i + 1) >= 'A' && next <= 'Z') {
					ch = (char) next;
					i++;
				} else if (windowsName.length() > i + 1 && next == '/') {
					ch = '\\';
					i++;
				}
			} else if (ch == '\\') {
				ch = '/';
			}
			javaName.append(ch);
		}
		return javaName.toString();
	}

	/**
	 * Checks a JAVA_HOME value in the registry environment first, then reads CurrentVersion from
	 * the JDK key and JavaHome from the subkey of that name.
	 */
	public static String getJdkHome() {
		if (!mCanOperate) {
			return null;
		}
		try {
			String javaHome = getEnvVar("JAVA_HOME");
			if (javaHome != null) {
				return javaHome;
			}
			int[] result = RegOpenKey(HKEY_LOCAL_MACHINE, "SOFTWARE\\JavaSoft\\Java Development Kit", KEY_QUERY_VALUE);
			if (result[ERROR_CODE] != ERROR_SUCCESS) {
				return null;
			}
			String currentVersion = RegQueryValueEx(result[NATIVE_HANDLE], "CurrentVersion");
			if (currentVersion == null) {
				int close = RegCloseKey(result[NATIVE_HANDLE]);
				assert close == ERROR_SUCCESS;
				return null;
			}
			// Opened relative to the parent handle, so it has to precede closing that handle on
			// the next line.
			int[] result1 = RegOpenKey(result[NATIVE_HANDLE], currentVersion, KEY_QUERY_VALUE);
			int close = RegCloseKey(result[NATIVE_HANDLE]);
			assert close == ERROR_SUCCESS;
			if (result1[ERROR_CODE] != ERROR_SUCCESS) {
				return null;
			}
			String jdkHome = RegQueryValueEx(result1[NATIVE_HANDLE], "JavaHome");
			close = RegCloseKey(result1[NATIVE_HANDLE]);
			assert close == ERROR_SUCCESS;
			return jdkHome;
		} catch (Exception ex) {
			LogMgr.getUnhandledExceptionLogger().debug(ex);
			return null;
		}
	}

	/**
	 * Tries three keys in order and returns from the first one that opens, without trying later
	 * keys even when its value yields null.
	 */
	public static String getBeaHomeList() {
		if (!mCanOperate) {
			return null;
		}
		try {
			int[] result = Registry.RegOpenKey(HKEY_LOCAL_MACHINE, "SOFTWARE\\BEA Systems", KEY_QUERY_VALUE);
			if (result[ERROR_CODE] == ERROR_SUCCESS) {
				String beaHomeList = Registry.RegQueryValueEx(result[NATIVE_HANDLE], "BEAHOMELIST");
				int close = RegCloseKey(result[NATIVE_HANDLE]);
				assert close == ERROR_SUCCESS;
				return beaHomeList;
			}
			result = Registry.RegOpenKey(HKEY_LOCAL_MACHINE,
					"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BEA WebLogic Platform 8.1", KEY_QUERY_VALUE);
			if (result[ERROR_CODE] == ERROR_SUCCESS) {
				String beaHomeList = Registry.RegQueryValueEx(result[NATIVE_HANDLE], "UninstallString");
				if (beaHomeList != null) {
					int index = beaHomeList.indexOf("uninstall");
					if (index > 1) {
						beaHomeList = beaHomeList.substring(1, index);
						beaHomeList = new File(beaHomeList).getParent();
					} else {
						beaHomeList = null;
					}
				} else {
					// With no command value, searches all uninstall entries by name prefix
					// instead.
					beaHomeList = firstBeaHome();
				}
				int close = RegCloseKey(result[NATIVE_HANDLE]);
				assert close == ERROR_SUCCESS;
				return beaHomeList;
			}
			result = Registry.RegOpenKey(HKEY_LOCAL_MACHINE,
					"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\BEA Products", KEY_QUERY_VALUE);
			if (result[ERROR_CODE] != ERROR_SUCCESS) {
				return null;
			}
			String beaHomeList = Registry.RegQueryValueEx(result[NATIVE_HANDLE], "UninstallString");
			if (beaHomeList != null) {
				int index = beaHomeList.indexOf("uninstall");
				if (index > 1) {
					beaHomeList = beaHomeList.substring(1, index);
					beaHomeList = new File(beaHomeList).getParent();
				} else {
					beaHomeList = null;
				}
			} else {
				beaHomeList = firstBeaHome();
			}
			int close = RegCloseKey(result[NATIVE_HANDLE]);
			assert close == ERROR_SUCCESS;
			return beaHomeList;
		} catch (Exception ex) {
			LogMgr.getUnhandledExceptionLogger().debug(ex);
			return null;
		}
	}

	/**
	 * Scans the subkeys of the uninstall key for names with either prefix and stops at the first
	 * whose command yields a directory; the parent handle is closed after the loop either way.
	 */
	private static String firstBeaHome() throws IllegalAccessException, InvocationTargetException {
		String beaHomeList = null;
		int[] result = Registry.RegOpenKey(HKEY_LOCAL_MACHINE,
				"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall", KEY_QUERY_VALUE | KEY_ENUMERATE_SUB_KEYS);
		if (result[ERROR_CODE] == ERROR_SUCCESS) {
			int[] info = Registry.RegQueryInfoKey1(result[NATIVE_HANDLE]);
			if (info[ERROR_CODE] == ERROR_SUCCESS) {
				int maxSubkeyNameLength = info[MAX_KEY_LENGTH];
				int subkeyNumber = info[SUBKEYS_NUMBER];
				for (int i = 0; i < subkeyNumber; i++) {
					// Buffer length is the longest subkey name plus one for the terminator; an
					// index still null after all retries is skipped.
					byte windowsName[] = Registry.RegEnumKeyEx1(result[NATIVE_HANDLE], i, maxSubkeyNameLength + 1);
					if (windowsName != null) {
						String valueName = byteArrayToString(windowsName);
						if (valueName.startsWith("BEA WebLogic Platform 8.1")
								|| valueName.startsWith("BEA Products")) {
							int[] versionResult = Registry.RegOpenKey(HKEY_LOCAL_MACHINE,
									"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + valueName, KEY_QUERY_VALUE);
							if (versionResult[ERROR_CODE] == ERROR_SUCCESS) {
								beaHomeList = Registry.RegQueryValueEx(versionResult[NATIVE_HANDLE],
										"UninstallString");
								int close = RegCloseKey(versionResult[NATIVE_HANDLE]);
								assert close == ERROR_SUCCESS;
								// A value whose "uninstall" index is 0, 1 or absent does not stop
								// the loop, so beaHomeList keeps that raw value unless a later
								// entry overwrites it.
								if (beaHomeList != null) {
									int index = beaHomeList.indexOf("uninstall");
									if (index > 1) {
										beaHomeList = beaHomeList.substring(1, index);
										beaHomeList = new File(beaHomeList).getParent();
										break;
									}
								}
							}
						}
					}
				}
			}
			int close = RegCloseKey(result[NATIVE_HANDLE]);
			assert close == ERROR_SUCCESS;
		}
		return beaHomeList;
	}

	/**
	 * Tries the default value of one version key, then InstallPath under another, then
	 * CATALINA_HOME; a key that opens but lacks the value falls through to the next source.
	 */
	public static String getTomcatHome(String version) {
		if (!mCanOperate) {
			return null;
		}
		// Checked only when assertions are enabled.
		assert version != null && version.length() > 0;
		try {
			int[] result = Registry.RegOpenKey(HKEY_LOCAL_MACHINE, "SOFTWARE\\Apache Group\\Tomcat\\" + version,
					KEY_QUERY_VALUE);
			if (result[ERROR_CODE] == ERROR_SUCCESS) {
				// An empty name selects the key's default, unnamed value.
				String installDir = Registry.RegQueryValueEx(result[NATIVE_HANDLE], "");
				int close = RegCloseKey(result[NATIVE_HANDLE]);
				assert close == ERROR_SUCCESS;
				if (installDir != null) {
					return installDir;
				}
			}
			result = Registry.RegOpenKey(HKEY_LOCAL_MACHINE,
					"SOFTWARE\\Apache Software Foundation\\Tomcat\\" + version, KEY_QUERY_VALUE);
			if (result[ERROR_CODE] == ERROR_SUCCESS) {
				String installDir = Registry.RegQueryValueEx(result[NATIVE_HANDLE], "InstallPath");
				int close = RegCloseKey(result[NATIVE_HANDLE]);
				assert close == ERROR_SUCCESS;
				if (installDir != null) {
					return installDir;
				}
			}
			return getEnvVar("CATALINA_HOME");
		} catch (Exception ex) {
			LogMgr.getUnhandledExceptionLogger().debug(ex);
			return null;
		}
	}

	/**
	 * Returns null when the native call yields null, which every caller treats as an absent value.
	 */
	private static String RegQueryValueEx(int hKey, String valueName)
			throws IllegalAccessException, InvocationTargetException {
		Object params[] = {new Integer(hKey), stringToByteArray(valueName)};
		byte[] result = (byte[]) (byte[]) mMethodRegQueryValueEx.invoke(null, params);
		if (result == null) {
			return null;
		}
		return byteArrayToString(result);
	}

	/**
	 * Callers must check the status slot before using or closing the handle slot.
	 */
	private static int[] RegOpenKey(int hKey, String subKey, int securityMask) throws IllegalAccessException,
			InvocationTargetException {
		Object params[] = {new Integer(hKey), stringToByteArray(subKey), new Integer(securityMask)};
		int result[] = (int[]) (int[]) mMethodRegOpenKey.invoke(null, params);
		return result;
	}

	/**
	 * Returns the native status; callers compare it with ERROR_SUCCESS only in assertions.
	 */
	private static int RegCloseKey(int hKey) throws IllegalAccessException, InvocationTargetException {
		Object params[] = {new Integer(hKey)};
		Integer result = (Integer) mMethodRegCloseKey.invoke(null, params);
		return result.intValue();
	}

	// Retries the query with a doubling delay until it succeeds or the attempts run out.
	private static int[] RegQueryInfoKey1(int hKey) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		// The first call has no delay; up to MAX_ATTEMPTS more follow, and an interrupt stops
		// waiting and returns the last failed result.
		int result[] = RegQueryInfoKey(hKey);
		if (result[ERROR_CODE] == ERROR_SUCCESS) {
			return result;
		}
		try {
			long sleepTime = INIT_SLEEP_TIME;
			for (int i = 0; i < MAX_ATTEMPTS; i++) {
				Thread.sleep(sleepTime);
				sleepTime *= 2;
				result = RegQueryInfoKey(hKey);
				if (result[ERROR_CODE] == ERROR_SUCCESS) {
					return result;
				}
			}
		} catch (InterruptedException e) {
		}
		return result;
	}

	// Retries the enumeration with a doubling delay until it yields a name or the attempts run out.
	private static byte[] RegEnumKeyEx1(int hKey, int subkeyIndex, int maxSubkeyNameLength)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Same schedule as RegQueryInfoKey1, with null counting as failure.
		byte result[] = RegEnumKeyEx(hKey, subkeyIndex, maxSubkeyNameLength);
		if (result != null) {
			return result;
		}
		try {
			long sleepTime = INIT_SLEEP_TIME;
			for (int i = 0; i < MAX_ATTEMPTS; i++) {
				Thread.sleep(sleepTime);
				sleepTime *= 2;
				result = RegEnumKeyEx(hKey, subkeyIndex, maxSubkeyNameLength);
				if (result != null) {
					return result;
				}
			}
		} catch (InterruptedException e) {
		}
		return result;
	}

	/**
	 * Yields the subkey name at the index as zero-terminated bytes, or null.
	 */
	private static byte[] RegEnumKeyEx(int hKey, int subKeyIndex, int maxKeyLength) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Object params[] = {new Integer(hKey), new Integer(subKeyIndex), new Integer(maxKeyLength)};
		byte result[] = (byte[]) (byte[]) mMethodRegEnumKey.invoke(null, params);
		return result;
	}

	private static int[] RegQueryInfoKey(int hKey) throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		Object params[] = {new Integer(hKey)};
		int result[] = (int[]) (int[]) mMethodRegQueryInfoKey.invoke(null, params);
		return result;
	}

	/**
	 * Reads a major version and an install location, each under one of two value names, from every
	 * subkey and returns the location of the first whose version equals wasVersion, else null.
	 */
	public static String getWasHome(String wasVersion) {
		if (!mCanOperate) {
			return null;
		}
		int[] result = null;
		try {
			result = RegOpenKey(HKEY_LOCAL_MACHINE, "SOFTWARE\\IBM\\WebSphere Application Server",
					KEY_QUERY_VALUE | KEY_ENUMERATE_SUB_KEYS);
			if (result[ERROR_CODE] == ERROR_SUCCESS) {
				int[] info = RegQueryInfoKey1(result[NATIVE_HANDLE]);
				if (info[ERROR_CODE] == ERROR_SUCCESS) {
					int maxSubkeyNameLength = info[MAX_KEY_LENGTH];
					int subkeyNumber = info[SUBKEYS_NUMBER];
					for (int i = 0; i < subkeyNumber; i++) {
						byte windowsName[] = RegEnumKeyEx1(result[NATIVE_HANDLE], i, maxSubkeyNameLength + 1);
						if (windowsName != null) {
							String valueName = byteArrayToString(windowsName);
							// Opened by full path from the root key, not relative to the
							// enumerated handle.
							int[] versionResult = RegOpenKey(HKEY_LOCAL_MACHINE,
									"SOFTWARE\\IBM\\WebSphere Application Server\\" + valueName, KEY_QUERY_VALUE);
							if (versionResult[ERROR_CODE] == ERROR_SUCCESS) {
								String majorVersion = RegQueryValueEx(versionResult[NATIVE_HANDLE], "MajorVersion");
								if (majorVersion == null || majorVersion.length() == 0) {
									majorVersion = RegQueryValueEx(versionResult[NATIVE_HANDLE], "Major Version");
								}
								String installLocation = RegQueryValueEx(versionResult[NATIVE_HANDLE],
										"InstallLocation");
								if (installLocation == null || installLocation.length() == 0) {
									installLocation = RegQueryValueEx(versionResult[NATIVE_HANDLE], "APPSERVER_ROOT");
								}
								int close = RegCloseKey(versionResult[NATIVE_HANDLE]);
								assert close == ERROR_SUCCESS;
								// A null wasVersion throws here, which the catch below logs before
								// null is returned.
								if (wasVersion.equals(majorVersion)) {
									return installLocation;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			LogMgr.getUnhandledExceptionLogger().debug(ex);
		} finally {
			// Runs on every exit from the try, so the enumerated key is closed once after an early
			// match, a finished loop or a caught exception.
			if (result != null && result[ERROR_CODE] == ERROR_SUCCESS) {
				try {
					int close = RegCloseKey(result[NATIVE_HANDLE]);
					assert close == ERROR_SUCCESS;
				} catch (Exception ex) {
					LogMgr.getUnhandledExceptionLogger().debug(ex);
				}
			}
		}
		return null;
	}

	/**
	 * The version argument is not used.
	 */
	public static String getJettyHome(String version) {
		return getEnvVar("JETTY_HOME");
	}

	/**
	 * The per-user environment key is read first, so its value hides a system-wide one; these are
	 * stored registry values, not the process environment.
	 */
	private static String getEnvVar(String name) {
		if (!mCanOperate) {
			return null;
		}
		try {
			int[] result = RegOpenKey(HKEY_CURRENT_USER, "Environment", KEY_QUERY_VALUE);
			if (result[ERROR_CODE] == ERROR_SUCCESS) {
				String value = RegQueryValueEx(result[NATIVE_HANDLE], name);
				int close = RegCloseKey(result[NATIVE_HANDLE]);
				assert close == ERROR_SUCCESS;
				if (value != null) {
					return value;
				}
			}
			result = RegOpenKey(HKEY_LOCAL_MACHINE,
					"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", KEY_QUERY_VALUE);
			if (result[ERROR_CODE] != ERROR_SUCCESS) {
				return null;
			}
			String value = RegQueryValueEx(result[NATIVE_HANDLE], name);
			int close = RegCloseKey(result[NATIVE_HANDLE]);
			assert close == ERROR_SUCCESS;
			if (value == null) {
				return null;
			}
			return value;
		} catch (Exception ex) {
			LogMgr.getUnhandledExceptionLogger().debug(ex);
			return null;
		}
	}
}
