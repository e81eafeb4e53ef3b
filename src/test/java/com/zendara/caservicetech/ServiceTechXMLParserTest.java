/*
 * Feeds SOAP replies to the ServiceTechXMLParser module created by ServiceTechReactPackage and
 * checks the JSON string its callback gets. parse wraps a body in the envelope, parseXml finds the
 * module and captures the callback argument, and assertJson compares parsed trees so key order and
 * spacing do not matter. The cases cover nesting, repeated history entries, empty and unknown
 * elements, and unfinished XML.
 */
package com.zendara.caservicetech;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTechXMLParserTest {
  private static final String ENVELOPE =
      "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>%s</s:Body></s:Envelope>";

  /** Parses the reply through the module as the package creates it; returns the callback's JSON. */
  private static String parse(String body) {
    return parseXml(String.format(ENVELOPE, body));
  }

  private static String parseXml(String xml) {
    ServiceTechXMLParser parser = null;
    for (NativeModule m : new ServiceTechReactPackage().createNativeModules(
        new ReactApplicationContext(RuntimeEnvironment.getApplication()))) {
      if (m.getName().equals("ServiceTechXMLParser")) {
        parser = (ServiceTechXMLParser) m;
      }
    }
    // A one-element array lets the lambda store the result; if the callback is not called before
    // xmlParser returns, null is returned.
    String[] out = new String[1];
    parser.xmlParser(xml, args -> out[0] = (String) args[0]);
    return out[0];
  }

  private static void assertJson(String expected, String actual) {
    // Gson object equality ignores member order: the history test expects Sequence before
    // OldPartNumber although the XML has them the other way round.
    assertEquals(JsonParser.parseString(expected), JsonParser.parseString(actual));
  }

  @Test
  public void partDataReplyBecomesNestedJson() {
    assertJson("{\"GetPartDataResponse\":{\"GetPartDataResult\":{\"PartNumber\":\"A-100\"}}}",
        parse("<GetPartDataResponse><GetPartDataResult><PartNumber>A-100</PartNumber>"
            + "</GetPartDataResult></GetPartDataResponse>"));
  }

  @Test
  public void historyEntriesAreCollectedPerEntry() {
    // Each entry becomes an object in one array, and an entry with no children becomes null.
    assertJson("{\"PartHistory\":{\"GetPartDataReplyPartHistory\":["
            + "{\"Sequence\":\"1\",\"OldPartNumber\":\"A-1\"},{\"Sequence\":\"2\"},null]}}",
        parse("<PartHistory><GetPartDataReplyPartHistory><OldPartNumber>A-1</OldPartNumber>"
            + "<Sequence>1</Sequence></GetPartDataReplyPartHistory>"
            + "<GetPartDataReplyPartHistory><Sequence>2</Sequence></GetPartDataReplyPartHistory>"
            + "<GetPartDataReplyPartHistory></GetPartDataReplyPartHistory></PartHistory>"));
  }

  @Test
  public void emptyLeafGivesEmptyStringAndUnknownTagsAreIgnored() {
    assertJson("{\"PartNumber\":\"\",\"AddOn\":\"x\"}",
        parse("<Other>skip</Other><AddOn>x</AddOn><PartNumber/>"));
  }

  @Test
  public void malformedOrCutOffReplyGivesNullNotAPartialObject() {
    // The reply's elements are left open inside the envelope.
    assertEquals("null", parse("<GetPartDataResponse><GetPartDataResult><PartNumber>A-100</PartNumber>"));
    // Cutting before the closing Body tag leaves Body and Envelope open while the reply element
    // itself is complete.
    String reply = String.format(ENVELOPE, "<PartNumber>A-100</PartNumber>");
    assertEquals("null", parseXml(reply.substring(0, reply.indexOf("</s:Body>"))));
  }
}
