package com.quavonex.videocalllivechat.Others;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Shared filter that accepts any name containing ".webp" anywhere and case-sensitively, so
 * "a.webp.bak" passes but "A.WEBP" does not.
 */
public final class WebpFilenameFilter implements FilenameFilter{
	
	public static final WebpFilenameFilter INSTANCE = new WebpFilenameFilter();
	private WebpFilenameFilter(){}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.contains(".webp");
	}
}
