/*
 * Stand-in for the outside HyperCast overlay library, which cannot be had here. It holds only what
 * ttcp calls: a key=value config, and from it an overlay socket (see OverlaySocket) that is a plain
 * UDP multicast group on the OverlayAddress and OverlayPort properties.
 */
package hypercast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Random;

public class HyperCastConfig
{
	/** The config loaded last; a monitored node makes its socket from it. */
	public static HyperCastConfig lastConfig;

	Properties properties = new Properties();

	/** Loads the key=value file, and keeps it as the last loaded config. */
	public static HyperCastConfig createConfig(String file)
	{
		HyperCastConfig config = new HyperCastConfig();
		try (FileInputStream in = new FileInputStream(file))
		{
			config.properties.load(in);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Can't read overlay config " + file, e);
		}
		lastConfig = config;
		return config;
	}

	/**
	 * Joins the overlay. Each pair of overrides ("a=1&b=2") replaces a property. The logical address
	 * is the LogicalAddress property when fixedAddress is set, else a random positive int.
	 */
	public OverlaySocket createOverlaySocket(OverlaySocket.Listener listener, String overrides, boolean fixedAddress) throws IOException
	{
		Properties p = new Properties();
		p.putAll(properties);
		for (String pair : overrides.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		int address = fixedAddress ? Integer.parseInt(p.getProperty("LogicalAddress").trim()) : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
		return new OverlaySocket(InetAddress.getByName(p.getProperty("OverlayAddress").trim()), Integer.parseInt(p.getProperty("OverlayPort").trim()), address, listener);
	}
}
