package com.lanronia.talon.sqllog.ui.icons;

import com.lanronia.talon.sqllog.ETSQLLogPlugin;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/**
 * This class provides a number of helpful methods for loading and caching images.
 * 
 *
 */
public class ETIconManager {

    /**
     * A map of URLs to their cached Image objects.
     */
    private static Map<URL, Image> urlImageMap = new HashMap<URL, Image>();
    /**
     * A map of ImageDescriptors to their cached Image objects.
     */
    private static Map<ImageDescriptor, Image> descriptorImageMap = new HashMap<ImageDescriptor, Image>();
    /**
     * A map of class name and resource path keys to their cached Image objects.
     */
    private static Map<String, Image> classImageMap = new HashMap<String, Image>();
    /**
     * A map of plugin image files names to their cached Image objects.
     */
    private static Map<String, Image> pluginImageFileMap = new HashMap<String, Image>();

    /**
     * A map of base images to their decorated image objects, keyed by decorator.
     * Decorated images are disposed by the ETIconManager when it is disposed.
     */
    private static Map<Image, HashMap<Image, Image>> imageToDecoratorMap = new HashMap<Image, HashMap<Image, Image>>();

    /**
     * Consumers of Images managed by the ETIconManager, when a consumer is finished with an
     * ETIconManager Image it should unregister its intent with the ETIconManager
     */
    private static Map<Image, Integer> consumers = new HashMap<Image, Integer>();


    /**
     * Loads the shared image described by the ETImageInfo registered for the specified image.
     * @param image the shared image to load
     * @return the Image, or a default Image if no image info is registered
     */
    public static Image getSharedCachedImage(ETSharedImageEnum image)
    {
        // get image info for particular image
        IETImageInfo imageInfo = ETSQLLogPlugin.getSharedImageInfo(image);
        // A null image info or a null result path throws NullPointerException here and falls back
        // to the default image below.
        try {
            return getPluginImage(ETSQLLogPlugin.getDefault(), imageInfo.getImageFile());
        } catch (NullPointerException e) {
        }
        // A descriptor from a null URL yields a default image rather than null; it is cached and
        // counted like any other.
        return getImage(ImageDescriptor.createFromURL(null));
    }

    /**
     * Loads the shared image described by the ETImageInfo registered for the specified image name.
     * @param imageName name of the image to load
     * @return the Image, or a default Image if the name is not known
     */
    public static Image getSharedCachedImage(String imageName)
    {
        try {
            // getEnum is expected to throw IllegalArgumentException for an unknown name, which
            // leads to the default image.
            return getSharedCachedImage(ETSharedImageEnum.getEnum(imageName));
        } catch (IllegalArgumentException e) {
        }
        return getImage(ImageDescriptor.createFromURL(null));
    }


    /**
     * Returns the descriptor of the shared image described by the ETImageInfo registered for the specified image.
     * @param image the shared image
     * @return the ImageDescriptor, or a default ImageDescriptor if no image info is registered
     */
    public static ImageDescriptor getSharedCachedImageDescriptor(ETSharedImageEnum image)
    {
        // get image info for particular image
        IETImageInfo imageInfo = ETSQLLogPlugin.getSharedImageInfo(image);
        try {
            return getPluginImageDescriptor(ETSQLLogPlugin.getDefault(), imageInfo.getImageFile());
        } catch (NullPointerException e) {
        }
        return ImageDescriptor.createFromURL(null);
    }

    /**
     * Returns the descriptor of the shared image described by the ETImageInfo registered for the specified image name.
     * @param imageName name of the image
     * @return the ImageDescriptor, or a default ImageDescriptor if the name is not known
     */
    public static ImageDescriptor getSharedCachedImageDescriptor(String imageName)
    {
        try {
            return getSharedCachedImageDescriptor(ETSharedImageEnum.getEnum(imageName));
        } catch (IllegalArgumentException e) {
        }
        return ImageDescriptor.createFromURL(null);
    }

    /**
     * This method loads the image corresponding to the given string. The string is converted to an image and
     * cached if the parameter has <b>not</b> previously been loaded.  Otherwise, the
     * cached Image instance is retrieved and returned.
     *
     * @param name A string representing the name of the image to load
     */
    public static Image getPluginImage(String name)
    {
        return getPluginImage(ETSQLLogPlugin.getDefault(), name);
    }

    /**
     * This method loads the image corresponding to the given string. The string is converted to an image and
     * cached if the parameter has <b>not</b> previously been loaded.  Otherwise, the
     * cached Image instance is retrieved and returned.
     *
     * @param plugin the plugin to load the image from
     * @param name A string representing the name of the image to load
     */
    public static Image getPluginImage(Plugin plugin, String name)
    {
        String imagePath;

        // Backslashes become the platform separator so Windows-style paths resolve on any OS.
        imagePath = formatImagePath(name);

        try
        {
            // Any failure while loading the image is handled by the single catch below.
            URL url = getPluginImageURL(plugin, imagePath);
            // A disposed cached image is reloaded and replaces the stale map entry.
            if (!urlImageMap.containsKey(url) || urlImageMap.get(url).isDisposed())
            {
                InputStream is = url.openStream();
                Image image = null;
                try
                {
                    image = getImage(is);
                    urlImageMap.put(url, image);
                    // Every successful return, cached or new, adds one consumer, so each call
                    // needs one matching unregisterImage.
                    registerConsumer(image);
                }
                finally
                {
                    // The stream is closed even when decoding fails.
                    is.close();
                }

                return image;
            }
            else
            {
                Image image = urlImageMap.get(url);
                registerConsumer(image);
                return image;
            }
        }
        catch(Throwable  e)
        {
            // the image could not be loaded
        }
        return null;
    }

    private static String formatImagePath(String name)
    {
        return StringUtils.replace(name, "\\", File.separatorChar + "");
    }

    public static ImageDescriptor getPluginImageDescriptor(Plugin plugin, String name)
    {
        try
        {
            URL url = getPluginImageURL(plugin, name);

            return ImageDescriptor.createFromURL(url);

        }
        catch(Throwable  e)
        {
            // the descriptor could not be created
        }
        return ImageDescriptor.createFromURL(null);
    }

    public static ImageDescriptor getPluginImageDescriptor(String name)
    {
        return getPluginImageDescriptor(ETSQLLogPlugin.getDefault(), name);
    }

    private static URL getPluginImageURL(Plugin plugin, String name) throws Exception
    {
        Bundle bundle;

        bundle = plugin.getBundle();

        if (!isBundleReady(bundle)){
            // A bundle that is not usable yields a null URL, which the callers treat as a failure.
            return null;
        }

        URL url = findURL(bundle, name);
        if (url == null) {
            try {
                // When the bundle has no such entry, the name itself is tried as an absolute URL.
                url = new URL(name);
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return url;
    }

    /**
     * This method loads the image corresponding to the given file name from plugin.
     *
     * @param pluginClass the plugin class whose class loader provides the image
     * @param imageFile A string representing the name of the image to load
     */
    public static Image getPluginImage(Class<? extends Plugin> pluginClass, String imageFile)
    {
        // The key includes the plugin class so equal file names from different plugins are cached
        // apart. Images here are not counted as consumers.
        String key = pluginClass.getName() + "|" + imageFile;
        Image image = pluginImageFileMap.get(key);
        if (image == null) {
            InputStream stream = pluginClass.getClassLoader().getResourceAsStream(imageFile);
            if (stream != null) {
                // Images created with a null display use the default display.
                image = new Image(null, stream);
                pluginImageFileMap.put(key, image);
            }
        }

        return image;
    }

    /**
     * This method loads the image corresponding to the given input stream.
     *
     * @param is An input stream of an image to load
     */
    private static Image getImage(InputStream is)
    {
        Image theImage = null;

        Display display = Display.getCurrent();

        ImageData data = new ImageData(is);
        // A value of 0 is a valid transparent pixel index but is treated as opaque here; -1 means
        // no transparency.
        if (data.transparentPixel > 0)
        {
            theImage = new Image(display, data, data.getTransparencyMask());
        }
        else
        {
            theImage = new Image(display, data);
        }

        return theImage;
    }

    /**
     * This method loads the image corresponding to the given descriptor. First tries to find a cached copy
     * in memory; if that fails, the supplied image descriptor is used to create the image and that image
     * is cached in memory for future use.
     *
     * @param descriptor the image descriptor representing the image in question.
     */
    public static Image getImage(ImageDescriptor descriptor)
    {
        if (descriptor == null)
            return null;
        // Descriptors are map keys, so caching relies on their equals and hashCode.
        Image theImage = descriptorImageMap.get(descriptor);
        if ((theImage == null) || (theImage.isDisposed()))
        {
            theImage = descriptor.createImage();
            descriptorImageMap.put(descriptor, theImage);
        }
        registerConsumer(theImage);
        return theImage;
    }

    /**
     * This method loads the image resource from a specified package relative resource path.
     *
     * @param clazz the class to get the resource relative to.
     * @param path the path to the resource.
     */
    public static Image getImage(Class<? extends Object> clazz, String path)
    {
        String key = clazz.getName() + "|" + path;
        Image image = classImageMap.get(key);
        // Images here are cached without consumer counting and are freed only by disposeImages.
        if (image != null)
            return image;

        // An absolute path loses its leading "/" and is loaded through the class loader.
        if (path.length() > 0 && path.charAt(0) == '/')
        {
            String newPath = path.substring(1, path.length());
            image = getImage(clazz.getClassLoader().getResourceAsStream(newPath));
        }
        else
        {
            image = getImage(clazz.getResourceAsStream(path));
        }

        // A missing resource makes getImage throw, so nothing is cached for it.
        classImageMap.put(key, image);
        return image;
    }

    /**
     * This method loads an image descriptor from the supplied relative path to the source folder.
     *
     * @param clazz the class to get the resource relative to.
     * @param path the path to the resource.
     */
    public static ImageDescriptor getImageDescriptor(Class<? extends Object> clazz, String path)
    {
        return ImageDescriptor.createFromFile(clazz, path);
    }

    /**
     * This method loads an image descriptor from the supplied absolute path.
     *
     * @param path A string representing the absolute path to the resource.
     */
    public static ImageDescriptor getImageDescriptor(String path)
    {
        ImageDescriptor imageDescriptor = null;
        try
        {
            // File.toURL does not escape spaces or other characters a URL would need.
            imageDescriptor = ImageDescriptor.createFromURL(new File(path).toURL());
        }
        catch (MalformedURLException e) {}
        return imageDescriptor;
    }

    /**
     * This method loads an image from the base image and sets the decorator on it.
     *
     * @param baseImage the base image to decorate
     * @param decorator the decorator to apply on top of the baseImage
     */
    public static Image decorateImage(Image baseImage, Image decorator)
    {
        // first get the baseImage -> decorator map, if it exists
        HashMap<Image, Image> decorators = imageToDecoratorMap.get(baseImage);
        if (decorators == null)
        {
            // build and store decorator map for baseImage and decorator
            decorators = new HashMap<Image, Image>();
            imageToDecoratorMap.put(baseImage, decorators);
        }
        Image theDecoratedImage = decorators.get(decorator);
        if (theDecoratedImage == null || theDecoratedImage.isDisposed())
        {
            // not stored, create it now...
            ImageData bid = baseImage.getImageData();
            ImageData did = decorator.getImageData();
            // The decorated image has the base image's size; the decorator is drawn at the lower
            // right, offset by one pixel.
            theDecoratedImage = new Image(Display.getCurrent(), bid.width, bid.height);
            GC gc = new GC(theDecoratedImage);
            gc.drawImage(baseImage, 0, 0);
            gc.drawImage(decorator, bid.width - did.width - 1, bid.height - did.height - 1);
            gc.dispose();
            decorators.put(decorator, theDecoratedImage);
        }
        registerConsumer(theDecoratedImage);
        return(theDecoratedImage);
    }

    public static Image decorateImageLeftDownCorner(Image baseImage, Image decorator)
    {
        // first get the baseImage -> decorator map, if it exists
        HashMap<Image, Image> decorators = imageToDecoratorMap.get(baseImage);
        if (decorators == null)
        {
            // build and store decorator map for baseImage and decorator
            decorators = new HashMap<Image, Image>();
            imageToDecoratorMap.put(baseImage, decorators);
        }
        Image theDecoratedImage = decorators.get(decorator);
        if (theDecoratedImage == null || theDecoratedImage.isDisposed())
        {
            // not stored, create it now...
            ImageData bid = baseImage.getImageData();
            ImageData did = decorator.getImageData();
            theDecoratedImage = new Image(Display.getCurrent(), bid.width, bid.height);
            GC gc = new GC(theDecoratedImage);
            gc.drawImage(baseImage, 0, 0);
            // The decorator is scaled into a square half the base width wide, starting halfway
            // down the left edge.
            gc.drawImage(decorator, 0, 0, did.width, did.height, 0, bid.height/2, bid.width/2, bid.width/2);
            gc.dispose();
            decorators.put(decorator, theDecoratedImage);
        }
        registerConsumer(theDecoratedImage);
        return(theDecoratedImage);
    }

    /**
     * Register more consumer for specified image.
     * Each call will increment the number of consumers of the image. So, the same number of the
     * {@link #unregisterImage(Image)} calls should be done. Otherwise the image will not be disposed.
     * @param img the image
     */
    public static synchronized void registerConsumer(Image img)
    {
        if (img == null)
        {
            return;
        }
        // Retrieve number of calls for this image
        Integer clients = consumers.get(img);
        // Increment number each call
        consumers.put(img, clients == null?1:clients.intValue() + 1);
    }

    /**
     * Dispose the image. The image is disposed only in following cases:
     * <ol>
     * <li>The image has at most one registered consumer
     * <li>Number of unregisterImage calls for this image is equal to number of register calls
     * </ol>
     * @param img the image to dispose
     */
    public static synchronized void unregisterImage(Image img)
    {
        // An image with no count is still disposed, so unregistering an unknown image disposes it
        // outright.
        int i = consumers.get(img) == null ? 0 : consumers.get(img);
        if (i <= 1) {
            disposeImage(img);
            consumers.remove(img);
        } else {
            consumers.put(img, i - 1);
        }
    }

    /**
     * Unregisters each image of the list and clears the list.
     * 
     * @param images the list of images to unregister
     */
    public static void unregisterImages(List<Image> images)
    {
        for (Image img : images)
        {
            unregisterImage(img);
        }
        images.clear();
    }

    /**
     * Disposes the specified image wherever it is cached.
     * @param image the image to dispose
     */	
    private static void disposeImage(Image image)
    {
        // first dispose any composite images...
        for (HashMap<Image, Image> decorators : imageToDecoratorMap.values())
        {
            for (Image img : decorators.values())
            {
                if (img.equals(image))
                {
                    img.dispose();
                    img = null;
                }
            }
        }
        // then, dispose the baseImages
        for (Image img : urlImageMap.values())
        {
            if (image.equals(img))
            {
                img.dispose();
                img = null;
            }
        }
        // then, dispose the other images
        for (Image img : descriptorImageMap.values())
        {
            if (image.equals(img))
            {
                img.dispose();
                img = null;
            }
        }
    }

    /**
     * This method disposes all images and removes them from their image/decorator maps.
     */
    public static void disposeImages()
    {
        for (HashMap<Image, Image> decorators : imageToDecoratorMap.values())
        {
            for (Image img : decorators.values())
            {
                if (img != null && !img.isDisposed())
                {
                    img.dispose();
                    img = null;
                }
            }
        }
        imageToDecoratorMap.clear();
        for (Image img : urlImageMap.values())
        {
            if (img != null && !img.isDisposed())
            {
                img.dispose();
                img = null;
            }
        }
        urlImageMap.clear();
        for (Image img : classImageMap.values())
        {
            if (img != null && !img.isDisposed())
            {
                img.dispose();
                img = null;
            }
        }
        classImageMap.clear();
        for (Image img : descriptorImageMap.values())
        {
            if (img != null && !img.isDisposed())
            {
                img.dispose();
                img = null;
            }
        }
        descriptorImageMap.clear();
        for (Image img : pluginImageFileMap.values())
        {
            if (img != null && !img.isDisposed())
            {
                img.dispose();
                img = null;
            }
        }
        pluginImageFileMap.clear();
        // Counts are reset with the caches, so later unregister calls for old images dispose them
        // again.
        consumers.clear();
    }

    /**
     * Checks the specified bundle to see if it can provide images for the framework.
     * @param bundle the bundle to check
     * @return true only if the bundle can be used.
     */
    private static boolean isBundleReady(Bundle bundle)
    {
        if (bundle == null)
        {
            return(false);
        }
        int bundleState = bundle.getState();
        return isBundleReady(bundleState);
    }

    /**
     * Determines if the bundle state is one of the following:
     * <ul>
     * <li>RESOLVED</li>
     * <li>STARTING</li>
     * <li>STOPPING</li>
     * <li>ACTIVE</li>
     * </ul> 
     * @param bundleState the integer value of a bundle state from the Bundle class
     * @return true only if the bundle can be used. 
     */
    private static boolean isBundleReady(int bundleState)
    {
        boolean checkValue = false;
        // Bundle states are bit flags; INSTALLED and UNINSTALLED are the states rejected here.
        if((bundleState & Bundle.RESOLVED) != 0)
        {
            checkValue = true;
        }
        else if((bundleState & Bundle.STARTING) != 0)
        {
            checkValue = true;
        }
        else if((bundleState & Bundle.STOPPING) != 0)
        {
            checkValue = true;
        }
        else if((bundleState & Bundle.ACTIVE) != 0)
        {
            checkValue = true;
        }
        if (checkValue)
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }

    /**
     * Returns a URL for the specified resource within a bundle.
     * @param bundle the bundle to search for the resource
     * @param path the path to a resource
     * @return the URL for the resource, if found otherwise null
     */
    public static URL findURL(Bundle bundle, String path)
    {
        // Returns null when the bundle has no entry at that path.
        return FileLocator.find(bundle, new Path(path), null);
    }
}
