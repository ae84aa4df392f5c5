package ralrarex.server.config;

/**
 * Where the game's server is. baseUrl is a setting (the system property restaurant.server) that
 * points at this machine unless it is set otherwise; requests append their parameters with '&'.
 */
public final class ServerConfig {
	public static String baseUrl = System.getProperty("restaurant.server", "http://localhost:8111/game?app=restaurant_ja");
	/** Debug mode, which key 1 switches on the boot screen; nothing reads it yet. */
	public static boolean debugMode;
	/** What the upgrade prompt may say about the newer version; nothing sets it yet. */
	public static String upgradeInfo;

	private ServerConfig() {
	}
}
