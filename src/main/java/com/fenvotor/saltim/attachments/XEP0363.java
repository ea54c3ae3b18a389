/*
 * Requests an HTTP upload slot from the server's upload service and reports the answer through a
 * callback. requestSlot stores the listener, sends a get IQ with the filename and size, and
 * registers this object as a listener filtered on the request's stanza id. processStanza then
 * unregisters itself and hands the put and get URLs, or an error text, to the listener. The static
 * block registers SlotIQProvider so that slot replies become SlotIQ objects. A second requestSlot
 * before the reply replaces id and listener, so only the latest request's reply is matched.
 */
package com.fenvotor.saltim.attachments;

import app.profile.AppConfig;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IntrospectionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class XEP0363 implements StanzaListener {

   static {
      ProviderManager.addIQProvider("slot", "urn:xmpp:http:upload", new SlotIQProvider());
   }

   private final static String TAG = XEP0363.class.getSimpleName();
   /**
    * Computed once when the class loads, from the XMPP host AppConfig returns at that time.
    */
   private final static String UPLOAD_URL = "upload." + AppConfig.getXmppHost();
   private XMPPTCPConnection connection;
   private String id;
   private SlotGrantedListener listener;

   public XEP0363(XMPPTCPConnection connection) {

      this.connection = connection;
   }

   @Override
   public void processStanza(Stanza stanza) {
      // Removed first so that each request yields one callback, even if another stanza with the
      // same id arrives.
      connection.removeAsyncStanzaListener(this);
      // Any non-error reply is cast to SlotIQ, as built by SlotIQProvider.
      if (((IQ)stanza).getType() != IQ.Type.error) {
         SlotIQ slot = (SlotIQ) stanza;
         listener.slotGranted(slot.getPut(), slot.getGet());
      } else {
         XMPPError error = stanza.getError();
         String message = error.getDescriptiveText(null);
         String extension = error.toString();
         String packet;
         // With descriptive text the denial reads "text (error string)"; otherwise it is only the
         // error's string form.
         if (message != null)
            packet = String.format("%s (%s)", message, extension);
         else
            packet = extension;
         listener.slotDenied(packet);
      }
   }

   public void requestSlot(String filename, long size, SlotGrantedListener listener)
         throws SmackException.NotConnectedException, InterruptedException {

      this.listener = listener;

      IQ slotRequestIQ = new IQ("request", "urn:xmpp:http:upload") {
         @Override
         public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder) {
            iqChildElementXmlStringBuilder.rightAngleBracket();
            iqChildElementXmlStringBuilder.element("filename", filename);
            iqChildElementXmlStringBuilder.element("size", String.valueOf(size));
            return iqChildElementXmlStringBuilder;
         }
      };
      slotRequestIQ.setType(IQ.Type.get);
      slotRequestIQ.setFrom(connection.getUser());
      slotRequestIQ.setTo(UPLOAD_URL);

      // Read after the IQ is built so that the filter below can compare incoming stanza ids
      // against it.
      id = slotRequestIQ.getStanzaId();

      // only the reply to this request is handled
      connection.addAsyncStanzaListener(this, packet -> id != null && id.equals(packet.getStanzaId()));
      connection.sendStanza(slotRequestIQ);
   }

   public interface SlotGrantedListener {
      void slotDenied(String error);
      void slotGranted(String putUrl, String getUrl);
   }

   public static class SlotIQ extends IQ {

      private String put;
      private String get;

      public SlotIQ() {
         super("request", "urn:xmpp:http:upload");
      }

      public String getGet() {
         return get;
      }

      public String getPut() {
         return put;
      }

      public void setGet(String get) {
         this.get = get;
      }

      public void setPut(String put) {
         this.put = put;
      }

      @Override
      public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder) {
         // Returns no child XML; in this code the class is only used to receive replies.
         return null;
      }
   }

   public static class SlotIQProvider extends IntrospectionProvider.IQIntrospectionProvider {

      public SlotIQProvider() {
         super(SlotIQ.class);
      }
   }
}
