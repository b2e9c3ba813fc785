/*
 * Holds one picked local image: its id, thumbnail path and source path.
 */
package com.pelvevia.android.utils;

/**
 * 选中的一张本地图片
 */
public class ImageItem {
	public String imageId;
	public String thumbnailPath;
	public String sourcePath;
	/** sourcePath 已是上传后的地址 */
	public boolean isUpdate = false;
}
