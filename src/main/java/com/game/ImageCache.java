package com.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Lazy singleton holding images per folder in three parallel vectors; entries are never evicted.
 */
public final class ImageCache
{
    private static ImageCache instance;
    private Vector folderNames;
    private Vector imageNames;
    private Vector imageLists;
    
    private ImageCache() {
        this.folderNames = new Vector();
        this.imageNames = new Vector();
        this.imageLists = new Vector();
    }
    
    public static ImageCache getInstance() {
        if (ImageCache.instance == null) {
            ImageCache.instance = new ImageCache();
        }
        return ImageCache.instance;
    }
    
    public final Image getImage(final String folder, final String fileName) {
        final String folderName = folder;
        final ImageCache imageCache = this;
        final int size = imageCache.folderNames.size();
        int index = 0;
        int slot;
        while (true) {
            // An unknown folder gets a new slot appended to all three vectors together, so their
            // indexes stay aligned.
            if (index >= size) {
                imageCache.folderNames.addElement(folderName);
                imageCache.imageNames.addElement(new Vector());
                imageCache.imageLists.addElement(new Vector());
                slot = imageCache.folderNames.size() - 1;
                break;
            }
            // Folder and file names match without regard to case.
            if (((String)imageCache.folderNames.elementAt(index)).equalsIgnoreCase(folderName)) {
                slot = index;
                break;
            }
            ++index;
        }
        final int folderSlot = slot;
        final Vector images = (Vector)imageCache.imageLists.elementAt(folderSlot);
        final Vector names = (Vector)imageCache.imageNames.elementAt(folderSlot);
        final int imageCount = images.size();
        for (int i = 0; i < imageCount; ++i) {
            if (((String)names.elementAt(i)).equalsIgnoreCase(fileName)) {
                return (Image)images.elementAt(i);
            }
        }
        try {
            System.out.println(new StringBuffer(String.valueOf(folder)).append("/").append(fileName).toString());
            final Image image = Image.createImage(new StringBuffer("/").append(folder).append("/").append(fileName).toString());
            images.addElement(image);
            names.addElement(fileName);
            return image;
        }
        catch (IOException ex) {
            return null;
        }
    }
}
