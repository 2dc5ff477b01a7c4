/*
 * Holds a fixed build time and version string, each returned unchanged by its own static getter.
 */
package zaltevo.versioned.agent;

public class VersionStamp {
	static private String m_BuildTime = "Thu Mar 29 09:22:18 CST 2001";
	static private String m_Version = "07.10.25.01";

	static public String getBuildTime() {
		return m_BuildTime;
	}

	static public String getVersion() {
		return m_Version;
	}
}
