// Stand-in for the JDK 8 class of the SunJSSE security provider, which JDK 17
// no longer has. It is named "SunJSSE" like the JDK's own provider, so
// Security.addProvider of it changes nothing, as on JDK 8: the JDK's SunJSSE
// does the TLS work.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	public Provider() {
		// Registers no services, unlike the JDK 8 class.
		super("SunJSSE", "17", "Stand-in for the JDK 8 SunJSSE provider class");
	}
}
