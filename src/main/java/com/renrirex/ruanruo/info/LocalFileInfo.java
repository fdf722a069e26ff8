/*
 * Serializable record of a local file's path and size. Its equals and hashCode use only the path,
 * so two records with the same path but different sizes count as duplicates in sets and maps.
 */
package com.renrirex.ruanruo.info;

import java.io.Serializable;

public class LocalFileInfo implements Serializable{
	private static final long serialVersionUID = 1715015780627913942L;
	public String filePath;
	public long size;
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		LocalFileInfo info = (LocalFileInfo) o;
		return filePath.equals(info.filePath);
	}
	@Override
	public int hashCode() {
		return filePath.hashCode();
	}
}
