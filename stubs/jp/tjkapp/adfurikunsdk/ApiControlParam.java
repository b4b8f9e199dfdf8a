package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's request parameters of the ad network adapters.
 */
class ApiControlParam {
	public String userAgent;
	public String idfa;
	public IpUa ipua;

	/** The device's address as the adapters send it. */
	static class IpUa {
		public String address;
	}
}
