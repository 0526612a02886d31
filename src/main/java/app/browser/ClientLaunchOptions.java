/*
 * Immutable per-launch settings: Lombok's @Value makes the fields private and final and adds
 * getters, equals and hashCode, while the with-methods return changed copies. The proxy is
 * excluded from toString, so its login stays out of any string form of the options.
 */
package app.browser;

import lombok.ToString;
import lombok.Value;

/**
 * The flags that decide which launcher integrations a launched client gets.
 */
@Value
public class ClientLaunchOptions
{
	/**
	 * No integration enabled, no proxy and no ban check.
	 */
	public static final ClientLaunchOptions DEFAULT = new ClientLaunchOptions(false, false);

	/**
	 * Whether packet capture is enabled for the client.
	 */
	boolean packetCapture;

	/**
	 * Whether agent control is enabled for the client.
	 */
	boolean agentControl;

	/**
	 * The proxy the client connects through, as ip:port or ip:port:username:password, or
	 * {@code null} for none.
	 */
	@ToString.Exclude
	String proxy;

	/**
	 * Whether the ban check is enabled for this launch.
	 */
	boolean banCheck;

	public ClientLaunchOptions(boolean packetCapture, boolean agentControl)
	{
		// Two-flag form for a launch without a proxy and with the ban check off.
		this(packetCapture, agentControl, null, false);
	}

	public ClientLaunchOptions(boolean packetCapture, boolean agentControl,
							   String proxy, boolean banCheck)
	{
		this.packetCapture = packetCapture;
		this.agentControl = agentControl;
		this.proxy = proxy;
		this.banCheck = banCheck;
	}

	/**
	 * Returns these options with the proxy replaced, or these options themselves
	 * when given the same proxy instance.
	 */
	public ClientLaunchOptions withProxy(String proxy)
	{
		// The check is by reference, so an equal but distinct string still yields a new copy; the
		// copy is equal to this object, so equality is unaffected.
		return this.proxy == proxy ? this : new ClientLaunchOptions(
				packetCapture, agentControl, proxy, banCheck);
	}

	/** Returns these options with the ban-check flag replaced. */
	public ClientLaunchOptions withBanCheck(boolean banCheck)
	{
		// Returns this same instance when the flag already has the requested value.
		return this.banCheck == banCheck ? this : new ClientLaunchOptions(
				packetCapture, agentControl, proxy, banCheck);
	}
}
