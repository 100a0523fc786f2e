/*
 * Memoizes images loaded from the application's resources, keyed first by folder and then by file
 * name, both compared case-insensitively. A lazily created singleton holds three parallel vectors:
 * getImage finds or appends the folder's slot, then scans that slot's names. Only on a miss does
 * it load "/folder/fileName" and record the image. A failed load returns null and stores nothing,
 * so the same request tries the load again next time.
 */
package com.game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    private static ImageCache instance;
    /**
     * Parallel to imageNames and imageLists: index i of each describes one folder. Inside that
     * folder's two inner vectors, position j of the names matches position j of the images.
     */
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
        final int size = this.folderNames.size();
        int index = 0;
        int slot;
        while (true) {
            // No folder matched, so a slot with empty lists is appended. The slot stays even if
            // the load below fails.
            if (index >= size) {
                this.folderNames.addElement(folder);
                this.imageNames.addElement(new Vector());
                this.imageLists.addElement(new Vector());
                slot = this.folderNames.size() - 1;
                break;
            }
            if (((String)this.folderNames.elementAt(index)).equalsIgnoreCase(folder)) {
                slot = index;
                break;
            }
            ++index;
        }
        final Vector images = (Vector)this.imageLists.elementAt(slot);
        final Vector names = (Vector)this.imageNames.elementAt(slot);
        final int imageCount = images.size();
        for (int i = 0; i < imageCount; ++i) {
            if (((String)names.elementAt(i)).equalsIgnoreCase(fileName)) {
                return (Image)images.elementAt(i);
            }
        }
        try {
            System.out.println(folder + "/" + fileName);
            final Image image = Image.createImage("/" + folder + "/" + fileName);
            images.addElement(image);
            names.addElement(fileName);
            return image;
        }
        catch (IOException ex) {
            return null;
        }
    }
}
