/*
 * Collects request codes, extra keys, image dimensions and user field keys in one place.
 */
package in.soldatia.dlview.utils;

public class Constants {
	/**
	 * Request codes 999, 998, 101, 104, 103 and 102 are all distinct, so each result or permission
	 * callback can be told apart by its code.
	 */
	public static final int REQUEST_LOCATION = 999;
	public static final int CAMERA_PERMISSION = 998;
	public static final String VIDEO = "video";
	public static final String VIEW = "views";
	public static final String POSITION = "position";
	public static final int ADD_ATTENDEE_REQUEST_CODE = 101;
	public static final String EDIT = "edit";
	public static final int POST_REQUEST_CODE=104;
	public static final int STORAGE_PERMISSION = 103;
	public static final int CAPTURE_PHOTO = 102;
	public static final String ATTENDEES = "attendees";
	public static final int IMAGE_HEIGHT = 600;
	public static final int IMAGE_WIDTH = 400;


	/**
	 * Except for SUCCESS, these strings match the preference keys SessionManager reads and writes.
	 */
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String EMAIL = "email";
	public static final String PIC_URL = "picUrl";
	public static final String SUCCESS = "success";
	public static final String USER_TYPE = "userType";
	public static final String PHONE = "phone";
	public static final String USER_ID = "userId";
	public static final String DLE_ID = "dleId";
	public static final String VERIFIED = "verified";



}
