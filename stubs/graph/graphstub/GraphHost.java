/*
 * The host's side of the Graph API replacement and the sign-in stand-in (the sign-in service is
 * not rebuilt): points the SDK and the app's fixed picture host at the replacement, and signs a
 * user in by storing their token and a future expiry where MainActivity.saveFBToken keeps them.
 */
package graphstub;

import android.content.Context;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;

import java.lang.reflect.Field;

public final class GraphHost {
	private GraphHost() {
	}

	/**
	 * The SDK's Graph and REST addresses become the replacement's; plain http requests (the
	 * fixed picture host) go through it as their proxy. Loopback addresses are never proxied.
	 */
	public static void pointAppAt(GraphServer server) throws ReflectiveOperationException {
		setField("GRAPH_BASE_URL", server.baseUrl());
		setField("RESTSERVER_URL", server.baseUrl() + "restserver.php");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	private static void setField(String name, String value) throws ReflectiveOperationException {
		Field field = Facebook.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** What a finished sign-in leaves behind: the user's token, valid for sixty days. */
	public static void signIn(Context context, String token) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("FacebookToken", token)
				.putLong("access_expires", System.currentTimeMillis() + 60L * 24 * 3600 * 1000)
				.commit();
	}
}
