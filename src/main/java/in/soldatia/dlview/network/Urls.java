/*
 * Endpoint constants for the backend API, each built by appending a path to BASE_URL when the
 * class loads. Most paths start with /mobile, but GET_CATEGORY does not.
 */
package in.soldatia.dlview.network;

import org.jetbrains.annotations.Nullable;

public class Urls {
	public static final String BASE_URL = "https://api.videoportal.example";
										
	/**
	 * LOGIN and VERIFY_DLE carry a /v1 segment in their paths.
	 */
	public static final String LOGIN = BASE_URL + "/mobile/login/v1";

	public static final String GET_VIDEO_BY_CATEGORY = BASE_URL + "/mobile/get/video/category";


	@Nullable
	public static  final String GET_VIEW_COUNTS = BASE_URL +"/mobile/get/counts";

	public static final String GET_VIDEO_BY_TYPE = BASE_URL + "/mobile/get/video/videoType";

	public static final String GET_VIDEOS_COUNT = BASE_URL + "/mobile/get/video/videoId";

	public static final String GET_CATEGORY = BASE_URL + "/get/category";

	public static final String UPDATE_VIEWS = BASE_URL+"/mobile/update/views";

	@Nullable
	public static final String VERIFY_DLE =BASE_URL+ "/mobile/uuid/verify/v1";

}
