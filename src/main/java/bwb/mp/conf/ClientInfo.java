package bwb.mp.conf;

/**
 * Client settings kept in the configuration store and synced from the update server.
 * defaultMode 1 starts online.
 */
public class ClientInfo {
	public int cacheSize = 0;
	public int defaultMode = 0;
	public int lastMode = 0;

	public ClientInfo() {
	}
}
