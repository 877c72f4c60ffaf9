package org.valrilor.ui.editor.diagram.util;

import java.util.HashMap;
import java.util.Map;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * The plug-in's image registry. Icons are named by id and read from the icons folder beside this
 * class (one image file per id); other images are created by callers under keys of their choice
 * and kept until disposed.
 */
public class ImageManager
{
    /** The largest width and height of a small image. */
    private static final int SMALL_SIZE = 16;

    /** The ids of the icons held in the icons folder. */
    private static final String[] ICON_IDS = { "ID_COMP", "ID_CONN", "ID_CONN_small", "ID_PORT", "ID_ROLE",
            "ID_PROPERTY", "ID_ELEMENT_TYPE", "ID_COMP_TYPE", "ID_CONN_TYPE", "ID_PORT_TYPE", "ID_ROLE_TYPE",
            "ID_NAV_UP", "ID_ZOOM_TO_FIT", "ID_MOVE2BACK", "ID_MOVE2FRONT", "ID_MOVE_BACK", "ID_MOVE_FORWARD",
            "ID_CONVERT_VISINFO", "ID_OVERVIEW", "ID_OUTLINE", "ID_SYNCH", "ID_ERROR", "ID_WARNING", "ID_HASREP",
            "SP_RECT", "SP_OVAL", "SP_FILTER", "SP_REPOSITORY", "SP_PAGE", "SP_RRECT", "SP_TRIANGLE", "SP_DIAMOND",
            "SP_FOLDER" };

    /** Icons and created images, by id or key. */
    private static final Map<String, Image> s_images = new HashMap<String, Image>();

    /**
     * Loads every icon of the icons folder into the registry.
     */
    public static void loadIcons()
    {
        // getIcon caches each image, so calling this again loads only icons that are missing,
        // disposed or failed before.
        for (String id : ICON_IDS) {
            getIcon(id);
        }
    }

    /**
     * Returns the descriptor of the icon with the given id.
     */
    public static ImageDescriptor getImageDescriptor(String id)
    {
        // Resolved relative to ImageManager's package, so every id needs a file "<id>.gif" in an
        // icons folder there.
        return ImageDescriptor.createFromFile(ImageManager.class, "icons/" + id + ".gif");
    }

    /**
     * Returns the descriptor of the icon with the given id, scaled down to at most 16x16 pixels.
     */
    public static ImageDescriptor getSmallImageDescriptor(String id)
    {
        // Null data skips the scaling and is passed on as it is.
        ImageData data = getImageDescriptor(id).getImageData(100);
        if (data != null && (data.width > SMALL_SIZE || data.height > SMALL_SIZE)) {
            // Keeps the aspect ratio: 32x24 gives scale 0.5 and 16x12; Math.max keeps at least one
            // pixel, so 100x2 becomes 16x1.
            double scale = Math.min((double) SMALL_SIZE / data.width, (double) SMALL_SIZE / data.height);
            data = data.scaledTo(Math.max(1, (int) (data.width * scale)), Math.max(1, (int) (data.height * scale)));
        }
        final ImageData small = data;
        // Only zoom 100 has data; the provider returns null for every other zoom.
        return ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? small : null);
    }

    /**
     * Returns the icon with the given id, loading it on first use.
     */
    public static Image getIcon(String id)
    {
        Image image = getExistingImage(id);
        if (image == null) {
            // With false, createImage returns null on failure instead of a placeholder image; null
            // is not cached, so the next call tries again.
            image = getImageDescriptor(id).createImage(false);
            if (image != null) {
                s_images.put(id, image);
            }
        }
        return image;
    }

    /**
     * Returns the small icon of the kind of the given model object (element, element type or
     * property), or null for other objects.
     */
    public static Image getSmallImageByType(Object obj)
    {
        String id = null;
        // IAcmeElementType is tested after the specific type interfaces, so it applies only when
        // none of them matched.
        if (obj instanceof IAcmeComponent) {
            id = "ID_COMP";
        } else if (obj instanceof IAcmeConnector) {
            id = "ID_CONN";
        } else if (obj instanceof IAcmePort) {
            id = "ID_PORT";
        } else if (obj instanceof IAcmeRole) {
            id = "ID_ROLE";
        } else if (obj instanceof IAcmeComponentType) {
            id = "ID_COMP_TYPE";
        } else if (obj instanceof IAcmeConnectorType) {
            id = "ID_CONN_TYPE";
        } else if (obj instanceof IAcmePortType) {
            id = "ID_PORT_TYPE";
        } else if (obj instanceof IAcmeRoleType) {
            id = "ID_ROLE_TYPE";
        } else if (obj instanceof IAcmeElementType) {
            id = "ID_ELEMENT_TYPE";
        } else if (obj instanceof IAcmeProperty) {
            id = "ID_PROPERTY";
        }
        return id == null ? null : getIcon(id);
    }

    /**
     * Returns the image registered under the key, or null when there is none or it was disposed.
     */
    public static Image getExistingImage(String key)
    {
        Image image = s_images.get(key);
        // A disposed image stays in the map but counts as absent, so getIcon recreates it and
        // overwrites the entry.
        return image == null || image.isDisposed() ? null : image;
    }

    /**
     * Creates an image from image data under the key.
     * @param replace when false and an image is registered under the key, that image is returned
     *        and nothing is created
     */
    public static Image createImage(String key, ImageData data, boolean replace)
    {
        // With replace true the lookup is skipped; register then disposes whatever was under the
        // key.
        Image existing = replace ? null : getExistingImage(key);
        return existing != null ? existing : register(key, new Image(Display.getDefault(), data));
    }

    /**
     * Creates an image from an image file under the key.
     * @param replace see {@link #createImage(String, ImageData, boolean)}
     */
    public static Image createImage(String key, String filename, boolean replace)
    {
        Image existing = replace ? null : getExistingImage(key);
        return existing != null ? existing : register(key, new Image(Display.getDefault(), filename));
    }

    /**
     * Creates a blank image of the given size under the key, to be drawn on by the caller.
     * @param replace see {@link #createImage(String, ImageData, boolean)}
     */
    public static Image createImage(String key, int width, int height, boolean replace)
    {
        Image existing = replace ? null : getExistingImage(key);
        // SWT rejects a zero or negative size, so both are raised to at least 1.
        return existing != null ? existing
                : register(key, new Image(Display.getDefault(), Math.max(1, width), Math.max(1, height)));
    }

    /**
     * Disposes the image registered under the key and forgets it.
     */
    public static void disposeImage(String key)
    {
        Image image = s_images.remove(key);
        if (image != null && !image.isDisposed()) {
            image.dispose();
        }
    }

    private static Image register(String key, Image image)
    {
        // The previous image under the key is disposed, so callers still holding it have a
        // disposed image.
        disposeImage(key);
        s_images.put(key, image);
        return image;
    }
}
