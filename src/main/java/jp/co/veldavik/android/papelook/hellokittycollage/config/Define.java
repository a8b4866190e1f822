package jp.co.veldavik.android.papelook.hellokittycollage.config;

/**
 * Build settings and constants shared by the screens.
 */
public class Define {

	/** Values of SessionData.mFlagScreen: the screen the store returns to. */
	public static final String BACK_TO_HOME_SCREEN = "back_to_home_screen";
	public static final String BACK_TO_NEW_EDIT_PHOTO = "back_to_new_edit_photo";

	/** Photos on one collage, and photos picked in the gallery at once. */
	public static final int NUMBER_IMAGE_ADD_MAX = 10;
	public static final int NUMBER_IMAGE_ADD_ONCE = 10;
	public static final boolean NOT_LIMIT_IMAGE = false;

	/** Undo steps kept by PhotoView. */
	public static final boolean LIMITED_REDO = true;
	public static final int MAX_REDO_NUMBER = 20;

	/** Stroke width and padding (px) of the frame around the selected entity. */
	public static final int SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE = 5;

	/** Shows the glass-crop switch on the crop screens. */
	public static final boolean ENABLE_GLASS_CROP = true;

	/** Registers a point-store user: app version, store id, SDK_INT, country; answers access_token. */
	public static final String BUY_PRODUCT_WITH_POINT_REGISTER_URL = "http://api.store.example/hellokitty/api/users/register?client_type=2&app_version=%s&store_id=%s&os_version=%d&country=%s";

	/** How SMPSClient decides membership: forced, or by the licence check. */
	public enum AuUserConfig {
		AU_USER, NOT_AU_USER, ALML_CHECK
	}

	public static final AuUserConfig AU_USER_CONFIG = AuUserConfig.ALML_CHECK;
}
