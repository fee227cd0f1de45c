package com.lanronia.talon.sqllog.ui.icons;

/**
 * Interface IETInvalidImageInfo describes the invalid image file to get from the shared images.
 *
 */
public interface IETInvalidImageInfo {

	/**
	 * Method getInvalidImageFile.  Get the invalid image file.
	 * 
	 * @return String Invalid image file.
	 * 
	 */
	public abstract String getInvalidImageFile();

	/**
	 * Method setInvalidImageFile.  Set the invalid image file.
	 * 
	 * @param inValidImageFile String Invalid image file.
	 * 
	 */
	public abstract void setInvalidImageFile(String inValidImageFile);
}
