package com.lanronia.talon.sqllog.ui.icons;

/**
 * This class represents an image information.
 *
 */
public class ETImageInfo implements IETImageInfo, IETInvalidImageInfo
{
    // The image id
	private String imageID;
    // The image filename for shared image
	private String imageFile;
    // The image filename for invalid image
	private String invalidImageFile;

	/**
	 * A plain holder; values may be null until set, and getSharedCachedImage then falls back to
	 * the default image.
	 */
	@Override
	public String getImageID()
	{
		return imageID;
	}

	@Override
	public void setImageID(String newVal)
	{
		imageID = newVal;	
	}
	
	@Override
	public String getImageFile()
	{
		return imageFile;
	}

	@Override
	public void setImageFile(String newVal)
	{
		imageFile = newVal;	
	}

	@Override
	public String getInvalidImageFile()
	{
		return invalidImageFile;
	}

	@Override
	public void setInvalidImageFile(String newVal)
	{
		invalidImageFile = newVal;	
	}
}
