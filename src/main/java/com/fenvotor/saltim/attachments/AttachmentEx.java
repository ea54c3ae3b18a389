/*
 * Carries a file attachment's description (key, URL, size, type, filename, thumbnail) as a Smack
 * extension element whose body is a JSON string. The field constructor and the filename and url
 * setters rebuild jsonString from the fields. The String constructor works the other way, parsing
 * the fields out of received JSON unless the text begins with ?OLM. toXML writes jsonString
 * escaped inside an attachment-ex element, and the nested Provider reads that element back from
 * incoming stanzas, unwrapping an EncryptedData wrapper first when one is present.
 */
package com.fenvotor.saltim.attachments;

import android.util.Base64;

import java.io.IOException;
import java.util.Locale;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class AttachmentEx implements ExtensionElement {
   public static final String ELEMENT = "attachment-ex";
   public static final String NAMESPACE = "urn:xmpp:saltspace";
   private static final String TAG = "AttachmentEx";
   /**
    * Each text placeholder takes a value that quote() has already JSON-quoted, so quotes and
    * escapes come from there and not from the template; size is written as a bare number.
    */
   private static final String JSON_CONTENT = "{\"key\":%s,\"url\":%s,\"size\":%d,\"type\":%s,\"filename\":%s,\"thumbnail\":%s}";
   private String key;
   private String url;
   private long size;
   private String type;
   private String thumbnail;
   private String filename;
   private String recipientJid;
   private String jsonString;
   private byte[] decodedBytes;
   private Boolean failureParsing = false;


   public AttachmentEx(String recipientJid, String key, String url, String type, long size, String thumbnail, String filename)
   {
      this.key = key;
      this.url = url;
      this.type = type;
      this.size = size;
      this.thumbnail = thumbnail;
      this.recipientJid = recipientJid;
      this.filename = filename;
      // With key null, quote passes it through String.valueOf, so the JSON gets "key":"null", a
      // string, rather than a JSON null.
      this.jsonString = String.format(Locale.UK, JSON_CONTENT, quote(key), quote(url), size, quote(type), quote(filename), quote(thumbnail));
   }

   private static String quote(String value)
   {
      return JSONObject.quote(String.valueOf(value));
   }

   private void updateJsonString()
   {
      this.jsonString = String.format(Locale.UK, JSON_CONTENT, quote(this.key), quote(this.url), this.size, quote(this.type), quote(this.filename), quote(this.thumbnail));
   }

   /**
    * Copies the fields, including the recipient JID, and regenerates jsonString instead of copying
    * it, so a source that holds only encrypted text yields JSON built from its null fields.
    */
   public AttachmentEx(AttachmentEx thumbnail) {
      this.key = thumbnail.getKey();
      this.url = thumbnail.getUrl();
      this.type = thumbnail.getType();
      this.size = thumbnail.getSize();
      this.thumbnail = thumbnail.getThumbnail();
      this.recipientJid = thumbnail.recipientJid;
      this.filename = thumbnail.getFilename();
      this.jsonString = String.format(Locale.UK, JSON_CONTENT, quote(this.key), quote(this.url), this.size, quote(this.type), quote(this.filename), quote(this.thumbnail));
   }

   public AttachmentEx(String jsonString){
       this.failureParsing = false;
       if(jsonString == null){
          this.jsonString = "";
          return;
       }
      this.jsonString = jsonString;

      // encrypted payloads are kept as they are
      if(jsonString.startsWith("?OLM")){
         return;
      }

      JSONObject json = null;
      try {
         json = new JSONObject(jsonString);
         this.key = json.optString("key");
         this.url = json.optString("url");
         // Missing keys give 0 for size and an empty string for the text fields.
         this.size = json.optInt("size");
         this.type = json.optString("type");
         this.thumbnail = json.optString("thumbnail");
         this.filename = json.optString("filename");

      } catch (JSONException e) {
         Timber.d(e.getMessage()+" jsonString = "+jsonString);
      }

   }

   public void setFilename(String filename){
      this.filename = filename;
      // Keeps the serialized JSON in step with the field; setJsonString does not re-parse, so
      // after it the fields and jsonString can differ.
      this.updateJsonString();
   }

   public void setUrl(String url){
      this.url = url;
      this.updateJsonString();
   }

   public AttachmentEx(){
      this.failureParsing = false;
   }

   public void setJsonString(String jsonString)
   {
      this.jsonString = jsonString;
   }

   public String getJsonString() { return this.jsonString; }

   /**
    * Treats jsonString itself as Base64 text; android.util.Base64 throws IllegalArgumentException
    * when it is not valid Base64.
    */
   public byte[] getBase64DecodedJsonString(){
      return Base64.decode(this.jsonString, Base64.DEFAULT);
   }

   @Override
   public String getNamespace() {
      return NAMESPACE;
   }

   @Override
   public CharSequence toXML() {
      // The builder opens the element with this object's name and namespace, and the body is
      // escaped so JSON quotes and angle brackets stay well-formed XML.
      XmlStringBuilder xml = new XmlStringBuilder(this);
      xml.rightAngleBracket();
      xml.escape(jsonString);
      xml.closeElement(this);
      return xml;
   }

   @Override
   public String getElementName() {
      return ELEMENT;
   }

   public String getKey() {
      return key;
   }

   public String getUrl() {
      return url;
   }

   public long getSize() {
      return size;
   }

   public String getType() {
      return type;
   }

   public String getThumbnail() {
      return thumbnail;
   }


   public String getFilename(){ return this.filename; }

   public byte[] getDecodedBytes() {
      return decodedBytes;
   }

   public void setDecodedBytes(byte[] decodedBytes) {
      this.decodedBytes = decodedBytes;
   }

   public Boolean getFailureParsing() {
      return failureParsing;
   }

   public void setFailureParsing(Boolean failureParsing) {
      this.failureParsing = failureParsing;
   }

   public static class Provider extends ExtensionElementProvider<AttachmentEx> {


      public Provider() {
         super();

      }


      @Override
      public AttachmentEx parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
         // [<attachment-ex xmlns='urn:xmpp:saltspace'>, jsonstring, </attachment-ex>]
         Timber.d("parser depth = "+parser.getDepth());
         parser.next();//next tag - expecting EncrypedData if encryption was switched off would be text

         // getName is null when the parser stands on text, which is how plain JSON bodies reach
         // the else branch.
         if (parser.getName() != null && parser.getName().equalsIgnoreCase("EncryptedData")) {
            parser.next(); //next tag - expecting CipherData that we skip
            parser.next(); //next tag - expecting CipherValue
            return new AttachmentEx(parser.nextText()); //giving the jsonstring to constructor
         } else {
            // For a plain body the parser now stands on the text event, so getText returns the
            // JSON itself.
            String jsonString = parser.getText(); // would expect <attachment-ex xmlns="urn:xmpp:saltspace">jsonString</attachment-ex>
            return new AttachmentEx(jsonString);
         }

      }
   }
}
