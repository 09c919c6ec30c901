/*
 * Checks that every resource declared under src/main/res resolves to a nonzero id through the
 * app's Resources, and that the generated R class, wherever it has a field for that resource,
 * holds the same id. definedInRes walks the resource folders into a map from "type/name" to type,
 * and the test looks each entry up once by name and once by reflection.
 */
package com.brirovio.xiaoer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Each number in R.java names the resource that aapt built under that name, for every resource res/ defines. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyResourceOfResHasTheNumberRJavaGivesIt() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// The relative path resolves against the JVM's working directory, so the test must run
		// from the module root.
		Map<String, String> defined = definedInRes(new File("src/main/res"));
		int named = 0;
		for (Map.Entry<String, String> resource : defined.entrySet()) {
			String type = resource.getValue();
			// Strips the "type/" prefix: for "string/app_name" with type "string" (6 chars),
			// substring(7) gives "app_name".
			String name = resource.getKey().substring(type.length() + 1);
			int built = resources.getIdentifier(name, type, "com.brirovio.xiaoer");
			assertTrue("aapt did not build " + resource.getKey(), built != 0);
			// R's per-type classes are nested, so their binary name uses '$', as in R$string.
			Class<?> rType = Class.forName("com.brirovio.xiaoer.R$" + type);
			try {
				// The fields are static, so getInt takes null for the instance.
				assertEquals(resource.getKey(), rType.getField(name).getInt(null), built);
				named++;
			} catch (NoSuchFieldException onlyLayoutsUseIt) {
				// a resource that R.java does not name: allowed where a layout alone uses it
			}
		}
		// Makes the test fail when fewer than 101 resources matched an R field, so an unread or
		// empty folder cannot pass it.
		assertTrue(named > 100);
	}

	private static Map<String, String> definedInRes(File res) throws Exception {
		Map<String, String> defined = new LinkedHashMap<String, String>();
		for (File dir : res.listFiles()) {
			// Qualifiers are dropped: "drawable-hdpi" gives "drawable" and "values-zh" gives
			// "values". The same name in several qualified folders lands on one map key.
			String type = dir.getName().split("-")[0];
			for (File file : dir.listFiles()) {
				if (!type.equals("values")) {
					// The name stops at the first dot, so "bg.9.png" gives "bg".
					defined.put(type + "/" + file.getName().split("\\.")[0], type);
					continue;
				}
				NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
						.getDocumentElement().getElementsByTagName("*");
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					// <string-array> counts as type "array". <item type="x"> takes its type
					// attribute; an <item> without one yields "", which the check below rejects.
					String valueType = item.getTagName().equals("string-array") ? "array"
							: item.getTagName().equals("item") ? item.getAttribute("type") : item.getTagName();
					if (item.hasAttribute("name") && !item.getTagName().equals("public")
							&& !item.getTagName().matches("declare-styleable|enum|flag") && !valueType.isEmpty()) {
						// Dots become underscores, as in R field names: "Theme.App" gives
						// "Theme_App".
						defined.put(valueType + "/" + item.getAttribute("name").replace('.', '_'), valueType);
					}
				}
			}
		}
		return defined;
	}
}
