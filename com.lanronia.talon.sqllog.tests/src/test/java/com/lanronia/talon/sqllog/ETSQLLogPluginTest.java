/*
 * Checks the started plug-in without opening any view. It has its SQL log, and each shared image
 * that is counted resolves to image info and a 16-pixel-wide image. ETIconManager counts the
 * consumers of an image and disposes it at the last unregister. The tests also check that no
 * message field was left without text, and that the canShowPlan property test accepts any entry
 * whose severity is not an error.
 */
package com.lanronia.talon.sqllog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanronia.talon.sqllog.ui.icons.ETIconManager;
import com.lanronia.talon.sqllog.ui.icons.ETSharedImageEnum;
import com.lanronia.talon.sqllog.ui.icons.IETImageInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The started plug-in: its log, shared images, messages and property tester.
 */
public class ETSQLLogPluginTest
{
	@Test
	public void theStartedPluginHasItsLogAndEveryImageOfTheSharedImagesConfiguration()
	{
		assertNotNull(ETSQLLogPlugin.getDefault().getSQLLog());
		int images = 0;
		for (Iterator<?> it = ETSharedImageEnum.iterator(); it.hasNext();)
		{
			ETSharedImageEnum image = (ETSharedImageEnum) it.next();
			// Names starting with "_" are skipped and not counted, so the 13 counted images match
			// the size of getSharedImages.
			if (image.getName().startsWith("_")) //$NON-NLS-1$
				continue;
			IETImageInfo info = ETSQLLogPlugin.getSharedImageInfo(image);
			assertEquals(image.getName(), info.getImageID());
			Image loaded = ETIconManager.getSharedCachedImage(image);
			assertEquals(16, loaded.getBounds().width, image.getName());
			// A lookup by image file returns the same cached instance as the lookup by enum.
			assertSame(loaded, ETIconManager.getPluginImage(info.getImageFile()));
			// There are two unregisters because there were two lookups, and each lookup adds one
			// consumer.
			ETIconManager.unregisterImage(loaded);
			ETIconManager.unregisterImage(loaded);
			images++;
		}
		assertEquals(13, images);
		assertEquals(13, ETSQLLogPlugin.getSharedImages().size());
	}

	@Test
	public void aSharedImageIsDisposedWhenItsLastConsumerUnregisters()
	{
		// A lookup by name string and a lookup by enum share one cached image with two consumers.
		Image first = ETIconManager.getSharedCachedImage("FILTER"); //$NON-NLS-1$
		Image second = ETIconManager.getSharedCachedImage(ETSharedImageEnum.FILTER);
		assertSame(first, second);
		ETIconManager.unregisterImage(first);
		// One consumer is still left, so the image stays alive.
		assertFalse(first.isDisposed());
		ETIconManager.unregisterImage(second);
		assertTrue(first.isDisposed());
		// a disposed image is loaded again
		Image third = ETIconManager.getSharedCachedImage(ETSharedImageEnum.FILTER);
		assertFalse(third.isDisposed());
		ETIconManager.unregisterImage(third);
	}

	@Test
	public void everyMessageHasItsText() throws Exception
	{
		for (Class<?> messages : new Class<?>[] {ETMessages.class, com.lanronia.talon.sqllog.ui.ETMessages.class})
		{
			for (Field field : messages.getFields())
			{
				// Only static String fields hold messages; NLS fills a field that has no text with
				// "NLS missing message".
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
				{
					String text = (String) field.get(null);
					assertFalse(text.startsWith("NLS missing message"), field.getName()); //$NON-NLS-1$
				}
			}
		}
	}

	@Test
	public void aPlanCanBeShownForAnyEntryThatIsNotAnError() throws Exception
	{
		// The property test is built as a <test> element and converted into an expression, which
		// is then evaluated with the entry as the default variable.
		Element test = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("test"); //$NON-NLS-1$
		test.setAttribute("property", "com.lanronia.talon.sqllog.canShowPlan"); //$NON-NLS-1$ //$NON-NLS-2$
		Expression expression = ExpressionConverter.getDefault().perform(test);
		ETSQLLogEntry entry = new ETSQLLogEntry();
		entry.setSeverity(IStatus.INFO);
		assertEquals(EvaluationResult.TRUE, expression.evaluate(new EvaluationContext(null, entry)));
		// With error severity, the same entry evaluates to FALSE.
		entry.setSeverity(IStatus.ERROR);
		assertEquals(EvaluationResult.FALSE, expression.evaluate(new EvaluationContext(null, entry)));
	}
}
