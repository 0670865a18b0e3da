// Stand-in for the AndEngine GLES1 engine: level XML loader calling a registered loader per start tag, no rendering.
package org.anddev.andengine.level;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import android.content.Context;
import android.util.Log;

public class LevelLoader {
	public static interface IEntityLoader {
		void onLoadEntity(String pEntityName, Attributes pAttributes);
	}

	private String mAssetBasePath;
	private final HashMap<String, IEntityLoader> mEntityLoaders = new HashMap<String, IEntityLoader>();

	public LevelLoader() {
		this("");
	}

	public LevelLoader(final String pAssetBasePath) {
		setAssetBasePath(pAssetBasePath);
	}

	public String getAssetBasePath() {
		return mAssetBasePath;
	}

	public void setAssetBasePath(final String pAssetBasePath) {
		mAssetBasePath = pAssetBasePath == null ? "" : pAssetBasePath;
	}

	public void registerEntityLoader(final String pEntityName, final IEntityLoader pEntityLoader) {
		mEntityLoaders.put(pEntityName, pEntityLoader);
	}

	public void registerEntityLoader(final String[] pEntityNames, final IEntityLoader pEntityLoader) {
		for (final String name : pEntityNames) {
			mEntityLoaders.put(name, pEntityLoader);
		}
	}

	/** Reads assets/<base path><pAssetPath>; a missing asset or malformed XML throws IOException. */
	public void loadLevelFromAsset(final Context pContext, final String pAssetPath) throws IOException {
		final InputStream in = pContext.getAssets().open(mAssetBasePath + pAssetPath);
		try {
			loadLevelFromStream(in);
		} finally {
			in.close();
		}
	}

	/** Calls the loader registered for each start tag, in document order; tags without a loader are logged and skipped. */
	public void loadLevelFromStream(final InputStream pInputStream) throws IOException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			final SAXParser parser = factory.newSAXParser();
			final XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(new DefaultHandler() {
				@Override
				public void startElement(final String pUri, final String pLocalName, final String pQualifiedName, final Attributes pAttributes) {
					final String name = pLocalName != null && pLocalName.length() > 0 ? pLocalName : pQualifiedName;
					final IEntityLoader loader = mEntityLoaders.get(name);
					if (loader != null) {
						loader.onLoadEntity(name, pAttributes);
					} else {
						// A tag with no loader is only logged here, while AndEngine passes it to
						// its default entity loader or, if none is set, throws
						// IllegalArgumentException.
						Log.w("AndEngine", "No entity loader for tag: " + name);
					}
				}
			});
			reader.parse(new InputSource(pInputStream));
		} catch (final SAXException e) {
			throw new IOException("Level XML could not be parsed", e);
		} catch (final ParserConfigurationException e) {
			throw new IOException("No XML parser", e);
		}
	}
}
