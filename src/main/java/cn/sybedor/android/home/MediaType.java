package cn.sybedor.android.home;

/**
 * Selects the media store table and upload root used by MediaContentObserver.
 */
public enum MediaType {
	CAMERA, // 照相获取的图片
	VIDEO,  // 视频
	AUDIO   // 录音
}
