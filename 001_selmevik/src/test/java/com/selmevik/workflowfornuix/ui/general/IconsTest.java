/*
 * Every IconType that has an icon URL must render at the requested height, here 18; types without
 * a URL are skipped.
 */
package com.selmevik.workflowfornuix.ui.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selmevik.utils.ui.SvgIcon;
import com.selmevik.workflowfornuix.execution.options.IconType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class IconsTest {

	@Test
	public void everyMappedIconIsRenderedFromItsSvgAtTheRequestedSize() throws Exception {
		Icons icons = Icons.getInstance();
		for (IconType iconType : IconType.values()) {
			if (icons.getIconUrl(iconType) != null) {
				assertNotNull(iconType.name(), icons.getIcon(iconType, 18));
				assertEquals(iconType.name(), 18, icons.getIcon(iconType, 18).getIconHeight());
			}
		}
		// The e-mail report embeds the logo at its own size as PNG.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		((SvgIcon) icons.getIcon(IconType.LOGO, 0)).getPngStream(png);
		// Size 0 requests the logo at its own size, so the PNG decoded back must be 88 pixels
		// wide.
		assertEquals(88, ImageIO.read(new ByteArrayInputStream(png.toByteArray())).getWidth());
	}
}
