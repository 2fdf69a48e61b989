package seven.emomusic.music.sh;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtil {
	/**
	 * @return true when some network interface other than loopback is up; false when none is, or
	 *         the interfaces can not be read
	 */
	public static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// Unreadable interfaces count as no network
		}
		return false;
	}
}
