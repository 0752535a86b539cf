/*
 * Runs the settings download on a background thread. doInBackground fetches the XML with
 * RetrieveFeedTask.download and parses it in one pull-parser pass that collects tab attributes,
 * named settings and the radiophoto element. Only after that does it save the raw XML, write the
 * settings to the default shared preferences and update FeedAccount. The static parseTabs reuses
 * the same parser for XML read back from the saved file and fills no settings. onPostExecute
 * passes the tab list, or null after a failure, to the delegate.
 */
package com.lorrolor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrolor.radio.FeedAccount;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads the account's settings XML (the URL stored as URL_GETBLOGS), saves it as blogs.xml in
 * the files dir, stores every setting as a String preference, downloads the splash image, sets the
 * header date and URL from radiophoto, and hands the tab entries to the delegate on the main
 * thread. The delegate gets null when the download or the parse fails.
 */
public class RetrieveBlogsXML extends AsyncTask<String, Void, List<Map<String, String>>> {

    public static final String BLOGS_FILE_NAME = "blogs.xml";
    private static final String TAG = "RetrieveBlogsXML";
    private static final int TIMEOUT_MS = 20000;

    private final Context context;
    private final RetrieveBlogsXMLDelegate delegate;

    public interface RetrieveBlogsXMLDelegate {
        void finishedBlogsXML(List<Map<String, String>> result);
    }

    public RetrieveBlogsXML(Context context, RetrieveBlogsXMLDelegate delegate, String unused) {
        // Only the application context is kept, so a running task holds no Activity; a null
        // context makes doInBackground return null at once.
        this.context = context == null ? null : context.getApplicationContext();
        this.delegate = delegate;
    }

    @Override
    protected List<Map<String, String>> doInBackground(String... params) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String url = prefs.getString("URL_GETBLOGS", "");
        // With no stored URL, the URL from resources is used after its USERID and USERNAME
        // placeholders are replaced by the matching string resources.
        if (url == null || url.isEmpty()) {
            Resources res = context.getResources();
            url = res.getString(R.string.url_getBlogs)
                    .replace("USERID", res.getString(R.string.userid))
                    .replace("USERNAME", res.getString(R.string.username));
        }

        String xml;
        try {
            xml = new String(RetrieveFeedTask.download(url, TIMEOUT_MS), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "Could not retrieve " + url + ": " + e.getMessage());
            return null;
        }

        Map<String, String> settings = new HashMap<>();
        Map<String, String> radioPhoto = new HashMap<>();
        List<Map<String, String>> tabs;
        try {
            tabs = parse(xml, settings, radioPhoto);
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "Could not parse " + url, e);
            return null;
        }

        // Saving comes after a successful parse, so XML that cannot be parsed never replaces the
        // saved copy.
        RetrieveFeedTask.saveFile(context, BLOGS_FILE_NAME, xml);

        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously, which is acceptable because this runs on the background
        // thread; stored settings that are missing from this XML keep their old values.
        editor.commit();

        // Attribute names of radiophoto are lower-cased during parsing, so an attribute written as
        // LastUpdate is found here as lastupdate.
        if (radioPhoto.containsKey("lastupdate")) {
            FeedAccount.setHeaderDate(radioPhoto.get("lastupdate"));
        }
        if (radioPhoto.containsKey("#text")) {
            FeedAccount.setHeaderURL(radioPhoto.get("#text"));
        }

        String splashUrl = settings.get("SPLASH_IMAGE_URL");
        // The literal value empty, in any case, means no splash image; the image download also
        // runs on this background thread.
        if (splashUrl != null && !splashUrl.isEmpty() && !splashUrl.equalsIgnoreCase("empty")) {
            downloadSplashImage(splashUrl);
        }

        return tabs;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> result) {
        // Runs on the main thread; the delegate sees null both for a failed download and for XML
        // that did not parse.
        if (delegate != null) {
            delegate.finishedBlogsXML(result);
        }
    }

    /**
     * The attribute maps (type, title, url) of the tab elements in the XML, in document order.
     * Null, empty or malformed XML gives an empty list.
     */
    public static List<Map<String, String>> parseTabs(String xml) {
        if (xml == null || xml.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return parse(xml, null, null);
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "Could not parse tabs", e);
            return new ArrayList<>();
        }
    }

    /**
     * Returns the tabs; fills settings (name to text) and radioPhoto (its attributes, plus "#text"
     * for its text) when they are given.
     */
    private static List<Map<String, String>> parse(String xml, Map<String, String> settings, Map<String, String> radioPhoto)
            throws XmlPullParserException, IOException {
        // A leading byte order mark is dropped and the text is trimmed, because anything before
        // the XML declaration makes the pull parser fail.
        if (xml.startsWith("\uFEFF")) {
            xml = xml.substring(1);
        }
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        // With namespace processing off, getName returns the tag as written, prefix included; tags
        // are then matched case-insensitively below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml.trim()));

        List<Map<String, String>> tabs = new ArrayList<>();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equalsIgnoreCase("tab")) {
                    Map<String, String> tab = new HashMap<>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // Tab attribute names keep their case, so callers must look up keys such
                        // as type exactly as the XML writes them.
                        tab.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    tabs.add(tab);
                } else if (name.equalsIgnoreCase("setting") && settings != null) {
                    String key = parser.getAttributeValue(null, "name");
                    // nextText reads the element's text and leaves the parser on its end tag, so a
                    // setting that contains child elements throws and fails the whole parse. A
                    // later setting with the same name overwrites an earlier one, and settings
                    // without a name are skipped.
                    String value = parser.nextText();
                    if (key != null && !key.isEmpty()) {
                        settings.put(key, value == null ? "" : value.trim());
                    }
                } else if (name.equalsIgnoreCase("radiophoto") && radioPhoto != null) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        radioPhoto.put(parser.getAttributeName(i).toLowerCase(Locale.US), parser.getAttributeValue(i));
                    }
                    // When there are several radiophoto elements, later attributes and text
                    // overwrite earlier ones under the same keys.
                    String text = parser.nextText();
                    radioPhoto.put("#text", text == null ? "" : text.trim());
                }
            }
            eventType = parser.next();
        }
        return tabs;
    }

    private void downloadSplashImage(String splashUrl) {
        // getExternalFilesDir returns null when shared storage is unavailable, and then no image
        // is saved.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            Log.w(TAG, "No external files dir for the splash image");
            return;
        }
        File splashDir = new File(dir, "SplashScreen");
        if (!splashDir.exists() && !splashDir.mkdirs()) {
            Log.w(TAG, "Could not create " + splashDir);
            return;
        }
        FileOutputStream out = null;
        try {
            // The whole image is read into memory before the file is opened, so a failed download
            // leaves any earlier splash.png in place.
            byte[] data = RetrieveFeedTask.download(splashUrl, TIMEOUT_MS);
            out = new FileOutputStream(new File(splashDir, "splash.png"));
            out.write(data);
        } catch (IOException e) {
            Log.w(TAG, "Could not download the splash image " + splashUrl + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
