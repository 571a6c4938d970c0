/*
 * Shared filter that accepts any name containing ".argo" anywhere and case-sensitively, so
 * "a.argo.tmp" passes but "A.ARGO" does not.
 */
package com.quavonex.videocalllivechat.Others;

import java.io.File;
import java.io.FilenameFilter;

public final class ArgoFilenameFilter implements FilenameFilter{
	
	public static final ArgoFilenameFilter INSTANCE = new ArgoFilenameFilter();
	private ArgoFilenameFilter(){}

	@Override
	public boolean accept(File dir, String filename) {
		return filename.contains(".argo");
	}
}
