package modelobjects.util.protocol;

import modelobjects.util.protocol.classpath.Handler;

    /*
     *	A useful class for managing which packages defined in java.protocol.handler.pkgs can be used
     */
public class ProtocolPackageManager
{
	public static final String protocolProperty = "java.protocol.handler.pkgs";
	public static void install()
	{
		// The JDK resolves a URL scheme by loading "<package>.<scheme>.Handler" from each listed
		// package, so installing this package makes classpath URLs use classpath.Handler.
		addProtocolPackage("modelobjects.util.protocol");
	}
	public static void addProtocolPackage(String protocolPackage)
	{
		// Repeated calls never append the same package twice.
		if (!protocolPackageDefined(protocolPackage))	{
			String value = System.getProperty(protocolProperty);
			if (value == null)	value = protocolPackage;
			else				value = value + "|" + protocolPackage;
			System.setProperty(protocolProperty, value);
		}
	}

	/**
	 *	Returns true if the specified protocol is in the java.protocol.handler.property
	 */
	public static boolean protocolPackageDefined(String protocolPackage)
	{
		String value = System.getProperty(protocolProperty);
		if (value == null)	return false;

		int		len = value.length(), barPos;

		// parse the value into its components
		//
		for (int startPos = 0; startPos < len; )	{
			// Each '|'-separated segment must match exactly, so "a.b" is not found in "a.bc|x".
			barPos = value.indexOf('|', startPos);
			if (barPos == -1)	barPos = len;
			if (protocolPackage.equals(value.substring(startPos, barPos)))	return true;
			startPos = barPos + 1;
		}
		return false;
	}
	
	public Handler	ignore = null;	// references the classpath Handler class
}
