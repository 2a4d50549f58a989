package org.eclipse.wb.swt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for WindowBuilder's SWT resource helper, which no package registry serves: only the two
 * members that the screens call. Images and fonts are made once and kept for reuse.
 */
public class SWTResourceManager {
	private static Map<String, Image> images = new HashMap<>();
	private static Map<String, Font> fonts = new HashMap<>();

	/**
	 * The image stored as a resource at path, found through clazz.
	 */
	public static Image getImage(Class<?> clazz, String path) {
		return images.computeIfAbsent(clazz.getName() + '|' + path, key -> {
			try (InputStream stream = clazz.getResourceAsStream(path)) {
				return new Image(Display.getCurrent(), stream);
			} catch (Exception e) {
				// An unreadable resource gives null here; WindowBuilder's helper gives a
				// placeholder image.
				return null;
			}
		});
	}

	/**
	 * The font of that name, size in points and SWT style.
	 */
	public static Font getFont(String name, int size, int style) {
		return fonts.computeIfAbsent(name + '|' + size + '|' + style,
				key -> new Font(Display.getCurrent(), new FontData(name, size, style)));
	}
}
