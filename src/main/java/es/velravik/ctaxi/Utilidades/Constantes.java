/*
 * Shared keys and values for the app: extra and bundle keys used between callers and the intent
 * services, ride state codes, result codes, geocoding limits, map settings, location update
 * intervals and service base URLs.
 */
package es.velravik.ctaxi.Utilidades;

public class Constantes {
	/**
	 * These are the extras and result keys of DistanceIntentService.
	 */
	public static final String DISTANCIA_ORIGEN = "es.velravik.ctaxi.DISTANCIA_ORIGEN";
	public static final String DISTANCIA_DESTINO = "es.velravik.ctaxi.DISTANCIA_DESTINO";
	public static final String RESULT_DISTANCIA = "es.velravik.ctaxi.RESULT_DISTANCIA";
	public static final String RESULT_DURACION = "es.velravik.ctaxi.RESULT_DURACION";
	public static final String RESULT_METROS = "es.velravik.ctaxi.RESULT_METROS";
	public static final String IDCARRERA        = "idCarrera";
	/**
	 * Extra keys may be any string, spaces included.
	 */
	public static final String LOCATION_LATITUDE_TO_GET_ADDRESS = "location latitude to get the address";
	public static final String LOCATION_LONGITUDE_TO_GET_ADDRESS = "location longitude to get the address";
	public static final String PATTERN_EMAIL        = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	public static final String GET_ADDRESS_FROM     = "get address from";
	public static final String GET_ADDRESS_FROM_HINT    = "get address from hint";
	public static final String GET_ADDRESS_FROM_LOCATION     = "get address from location";
	
	public static final int    MY_PERMISSIONS_REQUEST_FINE_LOCATION = 0;
	public static final int    PICK_IMAGE_REQUEST                    = 0;
	/**
	 * Ride states run from 0, not requested, through 8, cancelled by the client.
	 */
	public static final int    CARRERA_NO_SOLICITADA                 = 0;
	public static final int    CARRERA_SOLICITADA                    = 1;
	public static final int    CARRERA_ACEPTADA                      = 2;
	public static final int    CARRERA_INICIADA                      = 3;
	public static final int    CARRERA_FINALIZADA                    = 4;
	public static final int    CARRERA_PAGADA                        = 5;
	public static final int    CARRERA_CLIENTE_CONFIRMADA            = 6;
	public static final int    CARRERA_CANCELADA_TAXISTA             = 7;
	public static final int    CARRERA_CANCELADA_CLIENTE             = 8;
	/**
	 * This is the maxResults passed to Geocoder.getFromLocationName in FetchAddressIntentService.
	 */
	public static final int    NUMBER_OF_ADDRESS_TO_GET_FROM_NAME    = 5;
	public static final int    NUMBER_OF_ADDRESS_TO_GET_FROM_LOCATION= 3;
	public static final int    MAP_PADDING_FOR_BOUNDS_OBJECT	 = 150;
	public static final float  MAP_ZOOM	 					 = 15;
	/**
	 * Intervals are in milliseconds: slow is 120 s and 60 s, medium is 30 s and 15 s, real time is
	 * 10 s and 5 s. These fields are not final, so they can be reassigned at runtime.
	 */
	public static long POSITIONING_INTERVAL_SLOW_SPEED_UPDATES 		= 120000;
	public static long POSITIONING_FASTEST_INTERVAL_SLOW_SPEED_UPDATES  = 60000;
	public static long POSITIONING_INTERVAL_MEDIUM_SPEED_UPDATES 		= 30000;
	public static long POSITIONING_FASTEST_INTERVAL_MEDIUM_SPEED_UPDATES= 15000;
	public static long POSITIONING_INTERVAL_REAL_TIME_UPDATES 			= 10000;
	public static long POSITIONING_FASTEST_INTERVAL_REAL_TIME_UPDATES 	= 5000;
	/**
	 * The distance is in metres, and location updates closer than this are not delivered.
	 */
	public static float POSITIONING_SMALLEST_DISPLACEMENT = 10;
	/**
	 * The services append "distancematrix/json" or "geocode/json" to this base.
	 */
	public static String URL_MAPS_API = "https://maps.googleapis.com/maps/api/";
	public static final String URL_RESERVAS = "http://www.company.example/reservar-taxi/";
	public static final String URL_CONDICIONES = "http://www.company.example/aviso-legal-pro/";

	public static final String ACTION_LOCATION = "es.velravik.ctaxi.intent.action.LOCATION";
	/**
	 * PACKAGE_NAME is a compile-time constant, so this forward reference still yields
	 * "es.velravik.ctaxi.RECEIVER".
	 */
	public static final String RECEIVER = Constantes.PACKAGE_NAME+".RECEIVER";
	/**
	 * This is the same compile-time forward reference as RECEIVER and yields
	 * "es.velravik.ctaxi.LOCATION_NAME_EXTRA".
	 */
	public static final String LOCATION_NAME_EXTRA = Constantes.PACKAGE_NAME+".LOCATION_NAME_EXTRA";
	/**
	 * These keys belong to the bounds bundle and its two LatLng corners used by the hint mode of
	 * FetchAddressIntentService.
	 */
	public static final String LOCATION_MAPBOUNDS = "mapBounds";
	public static final String LOCATION_NEAR_LEFT = "nearLeft";
	public static final String LOCATION_FAR_RIGHT = "farRight";

	public static final String  PACKAGE_NAME = "es.velravik.ctaxi";
	public static final int     SEARCH_RADIUS = 50;
	/**
	 * These are the codes the services pass to ResultReceiver.send.
	 */
	public static final int     FAILURE_RESULT = 1;
	public static final int     SUCCESS_RESULT = 0;
	public static final String  RESULT_DATA_KEY = "es.velravik.ctaxi.RESULT_DATA_KEY";
	public static final String  RESULT_DATA_POSTAL_CODE = "es.velravik.ctaxi.RESULT_DATA_POSTAL_CODE";

	/**
	 * Besides being the log tag, this is also the SharedPreferences file name in LocationManager.
	 */
	public static final String TAG = "CTaxiTaxista";

}
