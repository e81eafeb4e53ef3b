package com.zendara.caservicetech;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * React Native module that flattens a SOAP part-data reply into nested maps and hands the result
 * back to JavaScript as a JSON string.
 */
public class ServiceTechXMLParser extends ReactContextBaseJavaModule {
  public ServiceTechXMLParser(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "ServiceTechXMLParser";
  }

  @ReactMethod
  public void xmlParser(String xml, Callback callback) {
    Map dictionary = new HashMap();
    try {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xml));

        // A leaf value is the most recent TEXT event not yet consumed; each leaf resets it to
        // null, so a leaf with no text since the previous one gets an empty string.
        String text = null;
        Map history = null;
        ArrayList historyArray = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tagName = null;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.TEXT:
                    text = parser.getText();
                    break;

                // All work happens on END_TAG, so a value is stored only when its element closes.
                // Names are compared ignoring case, and with namespace awareness on they carry no
                // prefix.
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("Envelope") || tagName.equalsIgnoreCase("Body") || tagName.equalsIgnoreCase("xmlns")) {
                        // SOAP wrapper tags carry no data
                    } else if (tagName.equalsIgnoreCase("HistoryNote") || tagName.equalsIgnoreCase("NewPartNumber") || tagName.equalsIgnoreCase("ChainPartNumber") || tagName.equalsIgnoreCase("OldPartDescription") || tagName.equalsIgnoreCase("ChainIndent") || tagName.equalsIgnoreCase("Sequence") || tagName.equalsIgnoreCase("OldPartNumber")) {
                        // History fields collect into one map per entry until that entry's
                        // GetPartDataReplyPartHistory closes; if no field came first, a null entry
                        // is appended.
                        if (history == null) {
                            history = new HashMap<>();
                        }
                        if (text == null) {
                            text = "";
                        }
                        history.put(tagName, text);
                        text = null;
                    } else if (tagName.equalsIgnoreCase("GetPartDataReplyPartHistory")) {
                        if (historyArray == null) {
                            historyArray = new ArrayList<>();
                        }
                        historyArray.add(history);
                        history = null;
                    } else if (tagName.equalsIgnoreCase("PartHistory")) {
                        Map tempDic = new HashMap();
                        tempDic.put("GetPartDataReplyPartHistory", historyArray);
                        dictionary.put(tagName, tempDic);
                        historyArray = null;
                    } else if (tagName.equalsIgnoreCase("XrefFlag") || tagName.equalsIgnoreCase("AddOn") || tagName.equalsIgnoreCase("PartSpec") || tagName.equalsIgnoreCase("PartLink") || tagName.equalsIgnoreCase("PartNumber") || tagName.equalsIgnoreCase("PartDescription") || tagName.equalsIgnoreCase("Document") || tagName.equalsIgnoreCase("PartApplication") || tagName.equalsIgnoreCase("WhereUsedFlag")) {
                        if (text == null) {
                            text = "";
                        }
                        // A repeated leaf tag overwrites the earlier value under the same key.
                        dictionary.put(tagName, text);
                        text = null;
                    } else if (tagName.equalsIgnoreCase("GetPartDataResult") || tagName.equalsIgnoreCase("GetPartDataResponse")) {
                        Map tempDic = new HashMap();
                        tempDic.put(tagName, dictionary);
                        dictionary = tempDic;
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
        // The parser ends a reply cut off partway through without an error, inside its elements.
        if (parser.getDepth() > 0) {
            throw new XmlPullParserException("Unexpected end of document", parser, null);
        }
    } catch (XmlPullParserException e) {
        e.printStackTrace();
        dictionary = null;
    } catch (IOException e) {
        e.printStackTrace();
        dictionary = null;
    }

    Gson gson = new Gson();
    String jsonOutput = gson.toJson(dictionary);
    callback.invoke(jsonOutput);
  }
}
