/*
 * Turns either a place name or a coordinate pair into addresses and sends them to the caller's
 * ResultReceiver. The GET_ADDRESS_FROM extra picks the path. The hint mode asks the platform
 * Geocoder for names inside map bounds. Any other value reverse geocodes the latitude and
 * longitude through the Maps geocode web endpoint in getAddressFromLocation. Both paths end in
 * deliverResultToReceiver, which bundles the address list with the postalCode field.
 */
package es.velravik.ctaxi.Servicios;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import es.velravik.ctaxi.Utilidades.Constantes;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchAddressIntentService extends IntentService {
	
	protected ResultReceiver mReceiver;
	/**
	 * Holds the last non-empty postal code seen. It is not reset at the start of onHandleIntent,
	 * so a later result without one re-sends the earlier value.
	 */
	private String postalCode = "";

	public FetchAddressIntentService() {
		super("FetchAddressIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		List<Address> addresses=null;

		mReceiver = intent.getParcelableExtra(Constantes.RECEIVER);
		
		// This extra must be present, because getStringExtra returns null otherwise. Every value
		// other than the hint, GET_ADDRESS_FROM_LOCATION among them, takes the coordinate branch.
		if (intent.getStringExtra(Constantes.GET_ADDRESS_FROM).equals(Constantes.GET_ADDRESS_FROM_HINT)){
			String locationNameTryed = intent.getStringExtra(Constantes.LOCATION_NAME_EXTRA);
			Bundle mapBounds = intent.getParcelableExtra(Constantes.LOCATION_MAPBOUNDS);
			LatLng nearLeft = mapBounds.getParcelable(Constantes.LOCATION_NEAR_LEFT);
			LatLng farRight = mapBounds.getParcelable(Constantes.LOCATION_FAR_RIGHT);
			Log.d(Constantes.TAG,"FetchAddressIntentService->OnHandleIntent-> locationNameTryed  "+locationNameTryed);
			try {
				// The two corners are passed as lower-left and upper-right bounds, and at most
				// NUMBER_OF_ADDRESS_TO_GET_FROM_NAME, which is 5, addresses come back.
				addresses = geocoder.getFromLocationName(locationNameTryed, Constantes.NUMBER_OF_ADDRESS_TO_GET_FROM_NAME,nearLeft.latitude,nearLeft.longitude,farRight.latitude,farRight.longitude);
			} catch (IOException ioException) {
				Log.d(Constantes.TAG,"FetchAddressIntentService->OnHandleIntent-> ioException");
			} catch (IllegalArgumentException illegalArgumentException) {
				Log.d(Constantes.TAG,"FetchAddressIntentService->OnHandleIntent-> IllegalArgumentException");
			}
		} else {
			// A missing extra defaults to 0.
			double latitude    = intent.getDoubleExtra(Constantes.LOCATION_LATITUDE_TO_GET_ADDRESS, 0);
			double longitude   = intent.getDoubleExtra(Constantes.LOCATION_LONGITUDE_TO_GET_ADDRESS, 0);
			try {
				addresses = getAddressFromLocation(latitude, longitude);

			} catch (Exception exc) {
				Log.d(Constantes.TAG,"FetchAddressIntentService->OnHandleIntent-> ioException");
			}
		}
		
		
		// The list is null when the Geocoder threw and empty when nothing matched or
		// getAddressFromLocation failed. Both cases report failure with a null list.
		if (addresses == null || addresses.size() == 0) {
			deliverResultToReceiver(Constantes.FAILURE_RESULT, null);
			Log.d(Constantes.TAG,"FetchAddressIntentService->OnHandleIntent-> FAILURE");
		} else {
			// The items are copied into an ArrayList because putParcelableArrayList requires that
			// type.
			ArrayList<Address> addressList = new ArrayList<Address>();
            for (Address address : addresses) {
            	addressList.add(address);
            	// Each address with a postal code overwrites the last one, so the last such
            	// address wins. For example, codes A, none and B leave B.
            	if (address.getPostalCode()!=null && !address.getPostalCode().equals("")){
            		postalCode=address.getPostalCode();
				}
            }
            deliverResultToReceiver(Constantes.SUCCESS_RESULT, addressList);
		}
	}
	
	/**
	 * On failure the message is null, but the bundle still carries the current postalCode.
	 */
	private void deliverResultToReceiver(int resultCode, ArrayList<Address> message) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(Constantes.RESULT_DATA_KEY, message);
		bundle.putString(Constantes.RESULT_DATA_POSTAL_CODE, postalCode);
        mReceiver.send(resultCode, bundle);
    }


	public ArrayList<Address> getAddressFromLocation(double mLatitude, double mLongitude) {
		String url = Constantes.URL_MAPS_API + "geocode/json?" +
				"latlng="+mLatitude+","+mLongitude+"&sensor=true&key=YOUR_API_KEY";

		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(url).build();

		ArrayList<Address> addresses = new ArrayList<>();
		try {
			Response response = client.newCall(request).execute();
			JSONObject respuesta = new JSONObject(response.body().string());
			String formatAddressAux = respuesta.getJSONArray("results").getJSONObject(0).getString("formatted_address");
			// Default postal code when the response has none
			String postalCodeAux = "12005";
			JSONArray address = respuesta.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
			for (int i=0 ; i<address.length() ; i++){
				JSONObject address_component = address.getJSONObject(i);
				// Only the first entry of each component's types is checked, and the break keeps
				// the first postal_code match.
				if (address_component.getJSONArray("types").getString(0).equals("postal_code")){
					postalCodeAux = address_component.getString("long_name");
					break;
				}
			}

			Address addressGet = new Address(Locale.getDefault());
			addressGet.setAddressLine(0,formatAddressAux);
			addressGet.setPostalCode(postalCodeAux);
			addresses.add(addressGet);
		} catch (Exception exc) {
			try {
				Log.e(Constantes.TAG, exc.getMessage());
			} catch (Exception excs) {
				excs.printStackTrace();
			}
		}
		return addresses;
	}
}
