package com.lanronia.talon.sqllog.ui.icons;

/**
 * Interface IETImageInfo describes the image names to get from the shared images.
 *
 */
public interface IETImageInfo {

	/**
	 * Method getImageID.  Get the image ID.
	 * 
	 * @return String Image ID.
	 * 
	 */
	public abstract String getImageID();

	/**
	 * Method setImageID.  Set the image ID.
	 * 
	 * @param imageID String Image ID.
	 * 
	 */
	public abstract void setImageID(String imageID);

	/**
	 * Method getImageFile.  Get the image file.
	 * 
	 * @return String Image file.
	 * 
	 */
	public abstract String getImageFile();

	/**
	 * Method setImageFile.  Set the image file.
	 * 
	 * @param imageFile String Image file.
	 * 
	 */
	public abstract void setImageFile(String imageFile);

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
