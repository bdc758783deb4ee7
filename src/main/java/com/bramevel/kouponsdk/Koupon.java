/*
 * Builds signed request descriptions for a remote consumer and offer API, each returned as a
 * KMRequest holding a URL, an HTTP method and an optional JSON body. The constructor reads
 * credentials and optional settings from a properties asset, or initWithAuthKey supplies
 * credentials later. Each builder starts from domain, or appEventDomain for app events, and
 * appends path segments. It adds caller parameters as a query string through formatUrlParameters
 * and bindConnector. generate_signature then appends time, location and identity fields, and a hex
 * HMAC-SHA1 of the whole URL keyed with authSecret.
 */
package com.bramevel.kouponsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Koupon implements IKoupon {

	/**
	 * Static, so it is shared by every instance. Every builder except createConsumerIdentity
	 * returns null while it is null.
	 */
	static public String consumerId;
	/**
	 * Overwritten by each constructor call; OpenUDID_manager.sync is given this shared value.
	 */
	static public Context context;
	/**
	 * Read only by generate_signature, which asks it for the last known location.
	 */
	private LocationManager locationManager;

	String authKey;
	String authSecret;
	String channel;
	String dpCode;
	String domain;
	String appEventDomain;

	private final String KMDomain = "https://consumer.bramevel.com/v2";
	private final String KMAppEventDomain = "https://appevent.bramevel.com/v2";

	/**
	 * Static and reassigned by every constructor run that gets this far; it is null when the asset
	 * lacks gcmSenderId.
	 */
	static public String GCM_SENDER_ID = null;

	// constructor
	public Koupon(Context context) {
		Koupon.context = context;

        locationManager = (LocationManager) Koupon.context.getSystemService(Context.LOCATION_SERVICE);

		try {
			// Only authSecret and authKey increment the counter, so both must be present to reach
			// the setup branch below.
			int numFieldsNeeded = 2;
			int numFieldsInitialized = 0;

			Resources resources = Koupon.context.getResources();
			AssetManager assetManager = resources.getAssets();
			Properties properties = new Properties();
			InputStream inputStream = null;
			try {
				// If the asset cannot be opened or read, the error is logged and properties stays
				// empty, so every getProperty below returns null.
				inputStream = assetManager.open("properties/kouponconfiguration.properties");
				properties.load(inputStream);
				inputStream.close();
			} catch (IOException e) {
				Log.e("error", e.getMessage());
			}

			// Auth Secret is mandatory
			authSecret = properties.getProperty("authSecret");
			if (authSecret != null) {
				numFieldsInitialized++;
			}

			// Auth Key is mandatory
			authKey = properties.getProperty("authKey");
			if (authKey != null) {
				Log.i("authKey", authKey);
				numFieldsInitialized++;
			}

			// Channel is optional
			channel = properties.getProperty("channel");
			if (channel != null) {
				Log.i("channel", channel);
			}

			// DP Code is optional
			dpCode = properties.getProperty("dpCode");
			if (dpCode != null) {
				Log.i("DPCode", dpCode);
			}
			// Domain is optional
			domain = properties.getProperty("domain");
			if (domain != null) {
				Log.i("domain", domain);
			}
			// App Event Domain is optional
			appEventDomain = properties.getProperty("appEventDomain");
			if (appEventDomain != null) {
				Log.i("appEventDomain", appEventDomain);
			}

			// GCM Sender Id is optional
			GCM_SENDER_ID = properties.getProperty("gcmSenderId");
			if (GCM_SENDER_ID != null) {
				Log.i("gcmSenderId", GCM_SENDER_ID);
			}

			// With a credential missing, no default domains are applied, the location service is
			// not started and the UDID manager is not synced.
			if (numFieldsInitialized < numFieldsNeeded) {
				Log.i("Koupon: ", "Couldn't initialize Koupon SDK");
				Log.i("Koupon: ",
						"Make sure the authKey and authSecret are present in the kouponconfiguration.xml");
			} else {
				// The trailing slash is enforced because builders concatenate paths directly, for
				// example domain "api" becomes "api/", so "consumer" yields "api/consumer".
				if (domain == null) {
					domain = KMDomain;
				}

				if(!domain.endsWith("/"))
					domain = domain + "/";

				if (appEventDomain == null) {
					appEventDomain = KMAppEventDomain;
				}

				if(!appEventDomain.endsWith("/"))
					appEventDomain = appEventDomain + "/";

				
				// Starts KMLocationService by an explicit component in this app's own package.
				ComponentName comp = new ComponentName(context.getPackageName(),
						KMLocationService.class.getName());
				Intent locIntent = new Intent();
				locIntent.setComponent(comp);
				context.startService(locIntent);

				// Koupon Initialized
				OpenUDID_manager.sync(Koupon.context);
			}
		} catch (Exception e) {
			// Any runtime failure during setup is only logged, so the object is still constructed
			// with whatever fields were set before it.
			Log.e("Koupon: ", e.getLocalizedMessage());
		}
	}

	// initWithAuthKey
	@Override
	public void initWithAuthKey(String authSecret, String authKey) {
		// On null or empty input it only logs and returns, leaving any credentials read by the
		// constructor in place.
		if (authSecret == null || authSecret.isEmpty() || authKey == null
				|| authKey.isEmpty()) {
			Log.i("Koupon: ", "Couldn't initialize Koupon SDK");
			Log.i("Koupon: ", "Make sure the authKey and authSecret are present");
			return;
		}

		this.authSecret = authSecret;
		this.authKey = authKey;

		// This resets the domain to the built-in one even when the asset supplied a custom domain.
		// It keeps the asset's appEventDomain, and takes the built-in one when none was read.
		if(KMDomain.endsWith("/")){
			domain = KMDomain;
		} else {
			domain = KMDomain+"/";
		}
		if (appEventDomain == null)
			appEventDomain = KMAppEventDomain + "/";

		// Koupon Initialized
		OpenUDID_manager.sync(Koupon.context);
	}

	@Override
	public KMRequest createConsumerIdentity(JSONObject data,
			JSONObject parameters) {

		// The only builder that works before consumerId is set; it posts the caller's data to the
		// consumer endpoint.
		String tmp = domain + "consumer";

		// Caller parameters become a query string; bindConnector picks "?" or "&" depending on
		// whether the URL already has a query.
		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		try {
			// The udid stays empty when the UDID manager has not been initialized.
			String udid = "";
			if(OpenUDID_manager.isInitialized()) {
				udid = OpenUDID_manager.getOpenUDID();
			}
			// data must not be null, since put is called on it and only JSONException is caught.
			data.put("udid", udid + "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = generate_signature(tmp);
		KMRequest request = new KMRequest(url, "POST", data);
		return request;
	}

	@Override
	public KMRequest updateConsumerData(JSONObject data, JSONObject parameters) {
		if (consumerId == null)
			return null;

		String tmp = domain + "consumer/" + consumerId;

		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "PUT", data);
		return r;
	}

	@Override
	public KMRequest getConsumerData(JSONObject parameters) {
		if (consumerId == null)
			return null;

		String tmp = domain + "consumer/" + consumerId;

		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "GET", null);
		return r;
	}

	@Override
	public KMRequest getConsumerOfferList(JSONObject filter,
			JSONObject parameters) {
		if (consumerId == null)
			return null;

		// Offer paths put consumerId directly after the domain, without the "consumer/" segment
		// used above.
		String tmp = domain + consumerId + "/offers";

		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		// The filter is encoded the same way as parameters and appended after them, so both end up
		// in one query string.
		if (filter != null) {
			String ofp = formatUrlParameters(filter);
			if (ofp != "") {
				tmp = bindConnector(tmp) + ofp;
			}
		}

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "GET", null);
		return r;
	}

	@Override
	public KMRequest getConsumerOffer(String offerId, JSONObject parameters) {
		if (consumerId == null)
			return null;

		String tmp = domain + consumerId + "/offers/" + offerId;

		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "GET", null);
		return r;
	}

	@Override
	public KMRequest updateConsumerState(String state, String offerId,
			JSONObject parameters) {
		if (consumerId == null || state == null || offerId == null)
			return null;

		String tmp = domain + consumerId + "/offers/" + offerId;
		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}
		// The body carries only the new state; the method is PUT to the offer's path.
		JSONObject data = new JSONObject();

		try {
			data.put("state", state);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "PUT", data);
		return r;
	}

	@Override
	public KMRequest addOfferToConsumer(String offerId, JSONObject parameters) {
		if (consumerId == null || offerId == null)
			return null;

		String tmp = domain + consumerId + "/offers/" + offerId;
		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		String url = generate_signature(tmp);
		// Adding one offer sends no body; the offer is identified only by the path.
		KMRequest r = new KMRequest(url, "POST", null);
		return r;
	}

	@Override
	public KMRequest addMultipleOffersToConsumer(JSONArray offers,
			JSONObject parameters) {
		if (consumerId == null || offers == null)
			return null;
		String tmp = domain + consumerId + "/offers";

		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		JSONObject data = new JSONObject();
		try {
			// The array is wrapped under the "offerList" key rather than sent as the top-level
			// body.
			data.put("offerList", offers);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "POST", data);
		return r;
	}

	@Override
	public KMRequest registerDeviceToken(String deviceToken,
			JSONObject parameters) {
		if (consumerId == null || deviceToken == null)
			return null;

		String tmp = domain + consumerId + "/push";
		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		JSONObject data = new JSONObject();
		try {
			data.put("device_id", deviceToken);
			// The platform value is fixed for this client.
			data.put("platform", "and");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "POST", data);
		return r;
	}

	@Override
	public KMRequest generatePassbookOffer(String offerId, JSONObject parameters) {
		if (consumerId == null || offerId == null)
			return null;

		String tmp = domain + consumerId + "/passbook/" + offerId;
		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "GET", null);
		return r;
	}

	@Override
	public KMRequest reportGeofenceEvent(String fenceEvent, String fenceName, String fenceId, String dwellTime, JSONObject parameters) {
		if (consumerId == null || fenceEvent == null || fenceName == null || fenceId == null)
			return null;

		String tmp = domain + consumerId + "/fence";
		if (parameters != null) {
			String queryString = formatUrlParameters(parameters);
			if (queryString != "") {
				tmp = bindConnector(tmp) + queryString;
			}
		}

		JSONObject data = new JSONObject();
		try {
			data.put("fenceEvent", fenceEvent);
			data.put("fenceId", fenceId);
			data.put("fenceName", fenceName);
			
			// dwellTime is optional and is left out of the body entirely when null.
			if(dwellTime != null)
				data.put("dwellTime", dwellTime);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "POST", data);
		return r;
	}

	@Override
	public KMRequest reportAppEvent(String eventType, JSONObject metaData) {
		if (consumerId == null || eventType == null)
			return null;

		// App events go to appEventDomain and take no query parameters; metaData is sent as the
		// body as given, including null.
		String tmp = appEventDomain + consumerId + "/appevent/" + eventType;

		String url = generate_signature(tmp);
		KMRequest r = new KMRequest(url, "POST", metaData);
		return r;
	}

	/**
	 * Example: "a" becomes "a?", while "a?x=1" becomes "a?x=1&".
	 */
	private String bindConnector(String url) {
		if (url.indexOf('?') > -1) {
			url += "&";
		} else {
			url += "?";
		}
		return url;
	}

	// converts json parameters to get-request format parameters
	private String formatUrlParameters(JSONObject parameters) {

		// Produces "key=value&" for each key, with values passed through Uri.encode and keys left
		// as they are, for example {"page":2} gives "page=2&". A null or empty object gives "".
		String result = "";

		if (parameters != null) {
			Iterator<String> i = parameters.keys();

			while (i.hasNext()) {
				String key = i.next();
				try {
					Object value = parameters.get(key);

					result += key;
					result += "=";
					result += Uri.encode(String.valueOf(value));
					result += "&";
					Log.i("formatUrlParameters", result);
				} catch (JSONException e) {
					// A key whose value cannot be read is skipped, and the remaining keys are
					// still processed.
					continue;
				}
			}

			Log.i("result format url", result);

		}

		return result;
	}

	/**
	 * Writes two lowercase hex digits per byte, negative bytes included, so byte -1 gives "ff" and
	 * a 20-byte HMAC-SHA1 result gives 40 characters.
	 */
	private static String toHexString(final byte[] bytes) {
		final Formatter formatter = new Formatter();
		for (final byte b : bytes) {
			formatter.format("%02x", b);
		}
		final String result = formatter.toString();
		formatter.close();
		return result;
	}

	private String hashUrl(final String controlString,
			final String authenticationToken) {
		final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

		// Stays empty when the key is null or any step throws, so a failed signature is sent as an
		// empty value rather than stopping the request.
		String hashString = "";

		try {
			if (authenticationToken != null) {
				final SecretKeySpec signingKey = new SecretKeySpec(
						authenticationToken.getBytes(), HMAC_SHA1_ALGORITHM);

				final Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);

				mac.init(signingKey);

				final byte[] rawHmac = mac.doFinal(controlString.getBytes());

				hashString = toHexString(rawHmac);
			}
		} catch (final Exception ex) {

		}

		return hashString;
	}

	// appends timestamp, location and identity parameters to the request url and signs it
	private String generate_signature(String curl) {
		// control variables
		long timestamp = System.currentTimeMillis() / 1000L;
		Date today = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		// Z renders an offset like +0100. A bare "+" reads as a space in a query, so it is encoded.
		String isotime = sdf.format(today).replace("+", "%2B");
		// The passive provider only returns a fix some other request already obtained; it is null
		// when there is none, and lat and lon are then omitted.
		Location loc = locationManager
				.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

		// The order of appended fields matters because the signature covers exactly the string
		// built up to hashUrl, so the server must see the same sequence.
		String tmp = bindConnector(curl) + "timestamp=" + timestamp;
		if (loc != null) {
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			tmp += "&lat=";
			tmp += latitude;
			tmp += "&lon=";
			tmp += longitude;
		}
		tmp += "&isotime=";
		tmp += isotime;
		tmp += "&identifier=";
		// authKey, channel and dpCode are appended without URL encoding, unlike the caller
		// parameters.
		tmp += authKey;

		// add channel (optional)
		if (channel != null && channel != "") {
			tmp += "&channel=" + channel;
		}

		// add digitalPropertyCode (optional)
		if (dpCode != null && dpCode != "") {
			tmp += "&digital_property_code=" + dpCode;
		}

		String signature = hashUrl(tmp, authSecret);

		// authSignature is appended after hashing, so it is the one field not covered by the
		// signature.
		tmp += "&authSignature=";
		tmp += signature;
		return tmp;

	}

}
