/*
 * Sends requests to a server as XML envelopes over one Connection chosen at construction, reads
 * each reply up to a four-char separator and parses it back into a Command. Each public request
 * method takes the same path: build a Command, serialize it with toXml (optionally encrypting the
 * Command element with the SecureChannel), call sendCommand, then read results off the parsed
 * reply. handleResponse is the only place that records the connection id and connected flag from a
 * Connect reply and hands the server's public key to the SecureChannel. toXml stamps that id into
 * every later envelope, so ids appear only once a Connect reply has been handled. sendCommand is
 * synchronized, so callers on different threads exchange request and reply one at a time.
 */
package com.velvoza.mobile.network;

import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.banner.Banner;
import com.velvoza.mobile.ux.RecentHistoryDialog;
import com.velvoza.xpmobilesdk.ErrorInfo;
import com.velvoza.xpmobilesdk.crypto.SecureChannel;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ServerConnection {
	
	/**
	 * Command names written into the Name element of outgoing requests; commandConnect is also
	 * matched against reply names in handleResponse to pick out the handshake reply.
	 */
	private final String commandConnect						= "Connect";
	private final String commandDisconnect					= "Disconnect";
	private final String commandGetThumbnail					= "GetThumbnail";

	private final String commandGetGisMapLocations              = "GetGisMapLocations";

	private final String commandGetGisMapCameras                = "GetGisMapCameras";
	private final String commandGetOsmServerAddresses      = "GetOSMServerAddresses";
    private final String commandLiveMessage = "LiveMessage";
	
	private final String commandGetSequences 					= "GetSequences";	
	private final String commandGetAlarmList					= "GetAlarmList";
	private final String commandGetBanners						= "GetBanners";
	private final String commandGetChangesStateId				= "GetChangesStateId";
	private final String commandRequestFootageStream			= "RequestFootageStream";
	private final String commandRegisterForNotifications			= "RegisterForNotifications";	

	private final String tag = ServerConnection.class.getSimpleName();
	/**
	 * Passed by every request method as the number of extra non-Response replies sendCommand will
	 * read before giving up.
	 */
	private final int maxRetries = 5;
	private final int responseTimeout = 71;
	/**
	 * Separator that ends a reply on the wire; readResponse stops at the first place
	 * indexOfSeparator finds these four values, compared one by one against the raw bytes of a
	 * read chunk.
	 */
	public static final char[] lineBreak = new char[] { 13, 10, 13, 10 };

	/**
	 * The builder made here is reused by parseResponse for every reply; if creating it fails, it
	 * stays null and the failure is only logged.
	 */
	private DocumentBuilderFactory documentBuilderFactory 		= null;
	private DocumentBuilder documentBuilder 					= null;
	/**
	 * Stays null when no URL was given or creating the transport threw; configureChannel,
	 * sendCommand and closeConnection all check for null before using it.
	 */
	private Connection channel;

	/**
	 * Package-private so FillBanner can reach the app through a connection.
	 */
	MainApplication app											= null;
	/**
	 * Null until a Connect reply carrying ConnectionId passes through handleResponse; while null,
	 * toXml leaves the ConnectionId element out of the envelope.
	 */
	private String connectionId 								= null;
	/**
	 * Set by handleResponse on a Connect reply with an id and cleared by closeConnection as soon
	 * as the Disconnect is started.
	 */
	private boolean connected									= false;
	private SecureChannel keyExchange							= null;
	
	/**
	 * Overwritten from the BannerChangesStateId output parameter on every GetBanners reply that
	 * arrives.
	 */
	private String bannerChangesStateId							= null;
	
	private ReceiverThread receiver								= null;

    /**
     * Picks the transport from the URL. When the app reports auto-scaling, an https URL (matched
     * case-insensitively) gets an HttpsConnection and any other protocol an HttpConnection;
     * otherwise a PlainChannel to the same host and port is used. A null url or a throwing
     * constructor leaves channel null, so later sends return null.
     */
    public ServerConnection(MainApplication app, URL url, ServerInfo serverInfo, String commandPath, SecureChannel keyExchange) {
            super();
            
            this.app = app;
            this.documentBuilderFactory = DocumentBuilderFactory.newInstance();

            try {
                    this.documentBuilder = this.documentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException ex){
                    Log.e(tag,"Exception while creating docbuilder!", ex);
            }

            // A caller may pass an existing SecureChannel to share it; otherwise a new one is
            // created.
            if (keyExchange == null) {
                this.keyExchange = new SecureChannel();
            }
            else {
                this.keyExchange = keyExchange;
            }
            if (url != null) {
                try {
                    if (this.app.isAutoScaling()) {
                        if (!url.getProtocol().equalsIgnoreCase("https")) {
                            this.channel = new HttpConnection(url.getHost(), url.getPort(), commandPath, 0);
                        } else {
                            this.channel = new HttpsConnection(url.getHost(), url.getPort(), commandPath, 0);
                        }
                    }
                    else {
                            this.channel = new PlainChannel(url.getHost(), url.getPort());
                    }
                }catch (Exception e){
                	// Creation errors are logged only; the object is still built, without a
                	// channel.
                	Logger.error(tag, "Error creating connection!\n" + e.getMessage());
                }

            }
    }
    
    /**
     * Requests up to count recordings before start and adds them to records, re-sorting the whole
     * list. records is appended to, not cleared, so entries already there are kept and sorted in
     * with the new ones. Returns null on success, an ErrorInfo with the server's code and message
     * on a non-OK Result, and ErrorInfo(1) when no reply could be read. The entries come from the
     * Sequence elements that documentToCommand turns into history items.
     */
    public ErrorInfo getRecordingsBefore(String cameraId, long start, int count, ArrayList<RecentHistoryDialog.RecordHistoryItem> records){
        Command c = new Command("Request", commandGetSequences);
        c.addInputParam("CameraId", cameraId);
        c.addInputParam("ConnectionId", this.connectionId);
        c.addInputParam("SeqType", "RecordingWithTrigger");
        c.addInputParam("Time", String.valueOf(start));
        c.addInputParam("BeforeCount", String.valueOf(count));
        // Sent as a fixed value that does not depend on start or count.
        c.addInputParam("BeforeTime", String.valueOf(2522880000L));
        String commandXml = this.toXml(c);

        Logger.verbose(tag, "getRecordings: asking for " + count + " records before " + new Date(start).toGMTString());
        Command response = this.sendCommand(commandXml, maxRetries);
        if (response != null){
            // Written with the literal first, so a reply with no Result element counts as a
            // failure rather than throwing.
            if ("OK".equals(response.getResult())) {
                records.addAll(response.getHistoryEntries());
                Collections.sort(records);
                return null;
            }
            else {
                Logger.debug(tag, "Getting recordings for camera '" + cameraId + "' failed!\n" + response);
                return new ErrorInfo(response.getErrorCode(), response.getErrorString() +" (" + response.getErrorCode() + ").");
            }
        }
        else {
            return new ErrorInfo(1);
        }
    }
    
    /**
     * Same contract as getRecordingsBefore, but asks for plain recordings after start, with span
     * as AfterTime and an InvestigationId; a null result means success and records holds the
     * sorted union of old and new entries.
     */
    public ErrorInfo getRecordingsAfter(String cameraId, String investigationId, long start, long span, int count, ArrayList<RecentHistoryDialog.RecordHistoryItem> records){
        Command c = new Command("Request", commandGetSequences);
        c.addInputParam("CameraId", cameraId);
        c.addInputParam("InvestigationId", investigationId);
        c.addInputParam("ConnectionId", this.connectionId);
        c.addInputParam("SeqType", "Recording");
        c.addInputParam("Time", String.valueOf(start));
        c.addInputParam("AfterTime", String.valueOf(span));
        c.addInputParam("AfterCount", String.valueOf(count));
        String commandXml = this.toXml(c);

        Logger.verbose(tag, "getRecordings: asking for " + count + " records after " + new Date(start).toGMTString() + "span " + span);
        Command response = this.sendCommand(commandXml, maxRetries);
        if (response != null){
            if ("OK".equals(response.getResult())) {
                records.addAll(response.getHistoryEntries());
                Collections.sort(records);
                return null;
            }
            else {
                Logger.debug(tag, "Getting recordings for camera '" + cameraId + "' failed!\n" + response);
                return new ErrorInfo(response.getErrorCode(), response.getErrorString() +" (" + response.getErrorCode() + ").");
            }
        }
        else {
            return new ErrorInfo(1);
        }
    }

    /**
     * Silently does nothing when no transport was created.
     */
    public void configureChannel(String parameter, String value){
		if (this.channel != null){
			this.channel.addHeader(parameter, value);
		}
	}

    /**
     * Signals the receiver, interrupts it and drops the reference, so isReceiverAlive reports
     * false straight away even if the thread has not yet finished.
     */
    public void stopReceiver(){
    	if (this.receiver != null){
    		this.receiver.onStop();
    		this.receiver.interrupt();
    		this.receiver = null;
    	}
    }

	/**
	 * Stops any earlier receiver first, so a connection holds at most one receiver at a time.
	 */
	public void startReceiver(){
		this.stopReceiver();

		this.receiver = new ReceiverThread();
		this.receiver.start();
	}

	public boolean isReceiverAlive (){
		return (this.receiver != null && this.receiver.isAlive());
	}

	private class ReceiverThread extends Thread {
		private boolean running = true;

		@Override
		public void run() {
			boolean keepRunning = this.running;
		}

		private void onStop(){
		}
	}

    /**
     * Sends GetBanners with its Command element encrypted, stores the reply's BannerChangesStateId
     * and turns each parsed Item into a Banner, returning them sorted by Banner's own ordering.
     * Returns null, not an empty list, when no reply was read or the reply held no items.
     */
    public List<Banner> getBanners(){
    	Command c = new Command("Request", commandGetBanners);
		String commandXml = this.toXml(c, true);

    	Command response = this.sendCommand(commandXml, maxRetries);
    	// Only logs when response is null; handleResponse changes state only for Connect replies.
    	this.handleResponse(response, null, null);

		if (response != null){
			this.bannerChangesStateId = response.getOutputParams().get("BannerChangesStateId");

			// These items come from the reply's Items element, parsed by parseItemsInto and
			// parseItem.
			List<ConfigItem> ciList = response.getCommunicationItems();
			if (ciList.size() > 0){
				List<Banner> banners = new LinkedList<Banner>();
				for (ConfigItem bannerConfigItem : ciList) {
					Banner b = this.toBanner(bannerConfigItem);
					if (b != null){
						banners.add(b);
					}
				}

				Collections.sort(banners);
				return banners;
			}
		}

    	return null;
    }
    
    /**
     * Copies Item properties into a Banner; the keys must match the attribute names of the item's
     * Properties element exactly, including case, or the setter receives null.
     */
    private Banner toBanner(ConfigItem item){
    	if (item == null){
    		return null;
    	}

    	Banner b = new Banner();
        b.setEntry(item.getProperty("Entry"));
        b.setForegroundColor(item.getProperty("FGColour"));
        b.setBackgroundColor(item.getProperty("BGColour"));
        b.setMessageTime(item.getProperty("MessageTime"));
        b.setTextSize(item.getProperty("TextSize"));
        b.setTextStyle(item.getProperty("TextStyle"));
        b.setImage(item.getProperty("image"));
        b.setSpeed(item.getProperty("speed"));
        b.setRefreshRate(item.getProperty("RefreshRate"));

    	return b;
    }

    /**
     * Asks the server to stream an export; FootageName is sent only when filter is non-null.
     * Returns null when no reply was read, a one-entry map holding ErrorCode when Result is Error,
     * and otherwise the reply's full output parameter map.
     */
    public HashMap<String, String> requestFootageStream(String exportName, String exportSize, String filter){
		Command c = new Command("Request", commandRequestFootageStream);
		c.addInputParam("FileName", exportName);
		c.addInputParam("FileSize", exportSize);
    if (filter != null) {
      c.addInputParam("FootageName", filter);
    }

		String commandXml = this.toXml(c);

		Command response = this.sendCommand(commandXml, maxRetries);
    handleResponse(response, null, null);

    if (response == null) {
      return null;
    }
    if (response.getResult().equals("Error")) {
      final HashMap<String, String> errorCode = new HashMap<String, String>();
      errorCode.put("ErrorCode", String.valueOf(response.getErrorCode()));
      return errorCode;
    } else {
      return response.getOutputParams();
    }
	}

	/**
	 * Starts a Disconnect on a new thread so the caller does not wait for the reply, then clears
	 * connected right away and stops the receiver. connectionId is not cleared, so the Disconnect
	 * envelope still carries it, and nothing is done at all when there is no channel.
	 */
	public void closeConnection(){

		Logger.info(tag, "Closing communication...");

		if (this.channel != null) {

			if (this.connected) {
				new Thread(new Runnable() {

					@Override
					public void run() {

						Command c = new Command("Request", commandDisconnect);

						String commandXml = toXml(c);

						Command response = sendCommand(commandXml, maxRetries);
						handleResponse(response, null, null);
					}
				}).start();

				this.connected = false;
			}

			this.stopReceiver();
		}
	}

    /**
     * Writes message, reads one reply, and while the parsed reply's Type is not Response reads
     * further replies, up to maxRetries more. Returns the parsed reply; a Command built from the
     * send's return code when sendText returns non-zero; an Error Response once the retry limit is
     * reached; or null when the channel is missing or closed, nothing parsable came back, or a
     * socket timeout, IO error or out-of-memory error occurred. Being synchronized, two callers on
     * this object cannot interleave their writes and reads.
     */
    public synchronized Command sendCommand(String message,int maxRetries) {
		int retryCount = 0;
    	Command response = null;
    	try{
			if (this.channel != null && this.channel.isOpen()) {

                int ret = this.channel.sendText(message);
				if (ret == 0) {
					InputStream responseStream = this.channel.getResponseStream();
					String responseData = this.readResponse(responseStream);
					
					response = this.parseResponse(responseData);

					// With maxRetries 5 there is one first read plus at most five more, six reads
					// in all; a null parse ends the loop at once.
					while (response != null && !"Response".equals(response.getType())
							&& retryCount < maxRetries) {
						responseStream = this.channel.getResponseStream();
						responseData = this.readResponse(responseStream);
						response = this.parseResponse(responseData);
						retryCount++;
					}

					// Any parsed reply, even a non-Response one, marks the channel persistent.
					if (response != null) {
						this.channel.setPersistent(true);
					}

					// An HttpConnection is closed after each exchange; errors while closing are
					// ignored so the parsed reply is still returned.
					if (this.channel instanceof HttpConnection){
						try {
							this.channel.close();
						} catch (Exception e){
							;
						}
					}

					// Replaces whatever was read with an Error Response once retryCount has
					// reached the limit.
					if (retryCount >= maxRetries) {
						response = new Command("Response", "Error", "Server has not responded in " + maxRetries + " times of retry!");
					}
				} else {

					// A non-zero send result is wrapped in a Command built from that code and
					// returned without reading any reply.
					response = new Command(ret);
				}
			} else {
				Log.e(tag,"InputStream of the socket has been closed!");
			}
		} catch (SocketTimeoutException exception) {
		} catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError oom){
			;
		}
		return response;

	}

	public boolean isConnected(){
		return this.connected;
	}

	/**
	 * Acts only on a reply whose Type is Response, when title is null and Result is not the
	 * literal ErrorString, and then only if its Name is Connect. In that case it stores
	 * ConnectionId and sets connected, and passes any PublicKey to the SecureChannel so later
	 * encrypt and decrypt calls use the shared key. A null reply is logged and ignored.
	 */
	public void handleResponse(Command response, String title, String message){
		if (response == null){
			Log.w(tag, "No message from communication channel!");
			return;
		}
		
		if (!"Response".equals(response.getType())){
			return;
		}
		
		if (title != null){
			return;
		}
		
		if ("ErrorString".equals(response.getResult())){
			return;
		}
		
		// response to "Connect"
		if (commandConnect.equals(response.getName())){
			// get connection ID
			if (response.getOutputParams().containsKey("ConnectionId")){
				this.connectionId = response.getOutputParams().get("ConnectionId");
				this.connected = true;
			}
	
			// get server's public key and compute the shared secret key
			String publicKey = response.getOutputParams().get("PublicKey");
			if (publicKey != null){
				this.keyExchange.setSharedKey(publicKey);
			}
		}
	}

	/**
	 * Reads 1000-byte chunks, appending each chunk that lacks the separator and going on; from the
	 * chunk that holds it, only the bytes before the separator are appended and the rest is
	 * dropped. Example: a separator found at offset 300 appends bytes 0 to 299 and returns. At end
	 * of stream it returns what was gathered, or null if nothing was. An IOException is logged and
	 * ends the read with what was gathered so far. Each chunk is decoded with the platform default
	 * charset.
	 */
	private String readResponse(InputStream responseStream){
		if (responseStream == null){
			return null;
		}
		
		StringBuffer buffer = new StringBuffer();
		
		byte[] data = new byte[1000];
		int index = -1;
		while (index == -1) {
			try {
				int count = responseStream.read(data);
				if (count == -1) {
					// connection closed
					if (buffer.length() > 0) {
						return buffer.toString();
					}
					return null;
				}
				index = this.indexOfSeparator(data);
				if (index == -1) {
					buffer.append(new String(data, 0, count));
					continue;
				}
				buffer.append(new String(data, 0, index));
			} catch (IOException ex) {
				Log.d(tag, "Exception while consuming response from inputstrem!",ex);
			}
			break;
		}

		return buffer.toString();
	}

	/**
	 * Returns the offset of the first byte of the first full four-value match, or -1; a match at
	 * bytes 10 to 13 returns 10. Values are compared numerically, byte against char.
	 */
	private int indexOfSeparator(byte[] data){
		for (int i=0; i <= data.length - 4; i++){
			if (data[i + 0] == lineBreak[0] &&
				data[i + 1] == lineBreak[1] &&	
				data[i + 2] == lineBreak[2] &&
				data[i + 3] == lineBreak[3]){
				return i;
			}
		}

		return -1;
	}
		
	/**
	 * Plain overload: the Command element is sent unencrypted.
	 */
	private String toXml(Command command){
		return this.toXml(command, false);
	}

	/**
	 * Writes a Communication envelope holding ConnectionId (when known) and a Command element with
	 * Type, Name and one Param per input parameter, each carrying Name and Value attributes.
	 * beforePos and afterPos bracket exactly the Command element's text in the writer. When
	 * encryptCommand is true, that text is encrypted into an EncryptedCommand element and the
	 * clear Command is then cut out, leaving only the encrypted copy. Any serializer or encryption
	 * failure is rethrown as a RuntimeException.
	 */
	private String toXml(Command command, boolean encryptCommand){
		XmlSerializer xmlData = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try{
			 xmlData.setOutput(writer);
			 xmlData.startDocument("UTF-8", true);
			 xmlData.startTag("", "Communication");
			 
			 if (this.connectionId != null){
				 xmlData.startTag("", "ConnectionId");
				 xmlData.text(this.connectionId);
				 xmlData.endTag("", "ConnectionId");
			 }

			 // Flushing makes the buffer length match everything written so far; without it
			 // beforePos would point at the wrong offset and the wrong text would be encrypted and
			 // cut.
			 xmlData.flush();

			 int beforePos = writer.getBuffer().length();

			 xmlData.startTag("", "Command");
			 if (command.getType() != null){
				xmlData.startTag("", "Type");
				xmlData.text(command.getType());
				xmlData.endTag("", "Type");
			 }
			 
			 if (command.getName() != null){
				xmlData.startTag("", "Name");
				xmlData.text(command.getName());
				xmlData.endTag("", "Name");
			 }
			 
			 if (command.getInputParams() != null){
				 xmlData.startTag("", "InputParams");
				 for (Map.Entry<String, String> entry : command.getInputParams().entrySet()) {
					 xmlData.startTag("", "Param");
					 xmlData.attribute("", "Name", entry.getKey());
					 xmlData.attribute("", "Value", entry.getValue());
					 xmlData.endTag("", "Param");
				 }
				 xmlData.endTag("", "InputParams");
			 }
			 xmlData.endTag("", "Command");

			 xmlData.flush();

			 // Example: with 120 chars before the Command element and 480 after it, chars 120 to
			 // 479 are encrypted and later deleted.
			 int afterPos = writer.getBuffer().length();

			 if (encryptCommand) {
				 String commandStr = writer.getBuffer().substring(beforePos, afterPos);
				 xmlData.startTag("", "EncryptedCommand");
				 Log.d("DHKeyPair", command.toString());
				 xmlData.text(this.keyExchange.encrypt(commandStr));
				 xmlData.endTag("", "EncryptedCommand");
			 }
			 
			 xmlData.endTag("", "Communication");
			 
			 xmlData.endDocument();

			 // Deletion happens after endDocument so the serializer has flushed everything;
			 // removing [beforePos, afterPos) shifts the EncryptedCommand and closing tag left
			 // without altering them.
			 if (encryptCommand) {
				 //strip off clear text command
				 writer.getBuffer().delete(beforePos, afterPos);
			 }


			 return writer.toString();
		 }catch(Exception ex){
			 throw new RuntimeException(ex);
		 }

	}

	/**
	 * Parses the reply with the shared builder. If it contains an EncryptedCommand, that element's
	 * text is decrypted, parsed as its own document, and its Command element is swapped into the
	 * Communication element in place of the encrypted one, so documentToCommand sees the same
	 * shape as an unencrypted reply. A parse failure prints a trace and returns null; a failure in
	 * the decrypt-and-swap step is printed and the document is passed on unchanged.
	 */
	private Command parseResponse(String data){
		if (data == null){
			return null;
		}
		Document xmlDoc = null;
		
		try {
			int pos = data.lastIndexOf('>');
			InputSource source = new InputSource(new StringReader(pos + 1 > data.length() ? data.substring(0, pos + 1): data));
			xmlDoc = this.documentBuilder.parse(source);
		} catch (SAXException ex){
			ex.printStackTrace();
		} catch (IOException ex){
			ex.printStackTrace();
		}
		
		if (xmlDoc == null){
			return null;
		}
		
		NodeList commElements = xmlDoc.getElementsByTagName("Communication");
		if (commElements == null){
			return null;
		}
		
		NodeList encryptedElements = xmlDoc.getElementsByTagName("EncryptedCommand");
		if (encryptedElements != null && encryptedElements.getLength() > 0) {
			Node encryptedCommand = encryptedElements.item(0);
			String encryptedText = encryptedCommand.getTextContent();
			String xmlContent = this.keyExchange.decrypt(encryptedText);

			Node commandContainer = commElements.item(0);
			try {
				Document commandDoc = parseXml(xmlContent);
				Node command = commandDoc.getElementsByTagName("Command").item(0);
				// The node belongs to another document, so it is detached and adopted into xmlDoc
				// first; replaceChild would refuse a node owned by a different document.
				commandDoc.removeChild(command);
				xmlDoc.adoptNode(command);
				commandContainer.replaceChild(command, encryptedCommand);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
    	return this.documentToCommand(xmlDoc);
	}
	
	/**
	 * Uses a fresh factory and builder on each call instead of the instance builder, and lets
	 * parser errors propagate to the caller.
	 */
	public Document parseXml(String str) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();

		InputSource source = new InputSource(new StringReader(str));
		Document doc = db.parse(source);
		return doc;
	}

	/**
	 * Walks only the direct children of the first Command element and fills a Command by element
	 * name; unknown elements are ignored. An element with no child node at all, such as an empty
	 * InputParams, is skipped before the name is checked, while one holding only whitespace text
	 * is still parsed.
	 */
	private Command documentToCommand(Document doc){
		NodeList elements = doc.getElementsByTagName("Command");
		Node commandNode = elements.item(0);
		NodeList children = commandNode.getChildNodes();
		
		Command command = new Command();
		
		for (int i=0; i < children.getLength(); i++){
			Node child = children.item(i);

        	switch (child.getNodeType()) {
        	case Node.ELEMENT_NODE:{	
				Node textNode = child.getFirstChild();
				if (textNode == null){
					continue;
				}	
		
				if ("Type".equals(child.getNodeName())){
						command.setType(textNode.getNodeValue());
				}
				else if ("Name".equals(child.getNodeName())){
						command.setName(textNode.getNodeValue());
				}
				else if ("Result".equals(child.getNodeName())){
						command.setResult(textNode.getNodeValue());
				}
				else if ("ErrorString".equals(child.getNodeName())){
						command.setErrorString(textNode.getNodeValue());
				}
				else if ("ErrorCode".equals(child.getNodeName())){
					// Kept when the ErrorCode text is not a valid int, so a malformed code still
					// yields a non-zero error code.
					int errorCode = 9999;
					try{
						errorCode = Integer.parseInt(textNode.getNodeValue());
					}catch (Exception e){
						;
					}
						
					command.setErrorCode(errorCode);
				}
				else if ("InputParams".equals(child.getNodeName())){
					NodeList params = child.getChildNodes();
					for (int j=0; j < params.getLength(); j++){
						Node n = params.item(j);
						
						// Whitespace text between Param elements is skipped here, and a Param
						// lacking either Name or Value is dropped.
						if (n.getNodeType() != Node.ELEMENT_NODE){
							continue;
						}
						if (!"Param".equals(n.getNodeName())){
							continue;
						}
						
						NamedNodeMap attributeMap = n.getAttributes();
						Node nameNode = attributeMap.getNamedItem("Name");
						Node valueNode = attributeMap.getNamedItem("Value");
						
						if (nameNode == null || valueNode == null){
							continue;
						}
						
						command.addInputParam(nameNode.getNodeValue(), valueNode.getNodeValue());
					}
				}	
				else if ("OutputParams".equals(child.getNodeName())){
						NodeList params = child.getChildNodes();
						for (int j=0; j < params.getLength(); j++){
							Node n = params.item(j);
							
							if (n.getNodeType() != Node.ELEMENT_NODE){
								continue;
							}
							if (!"Param".equals(n.getNodeName())){
								continue;	
							}
							
							NamedNodeMap attributeMap = n.getAttributes();
							Node nameNode = attributeMap.getNamedItem("Name");
							Node valueNode = attributeMap.getNamedItem("Value");
							
							if (nameNode == null || valueNode == null){
								continue;
							}
							
							command.addOutputParam(nameNode.getNodeValue(), valueNode.getNodeValue());
						}
				}
				else if ("SubItems".equals(child.getNodeName())){
					NodeList params = child.getChildNodes();
					for (int j=0; j < params.getLength(); j++){
						Node n = params.item(j);
						
						if (n.getNodeType() != Node.ELEMENT_NODE){
							continue;
						}
						if (!"Item".equals(n.getNodeName())){
							continue;	
						}
						
						NamedNodeMap attributeMap = n.getAttributes();
						Node nameNode = attributeMap.getNamedItem("Name");
						Node typeNode = attributeMap.getNamedItem("Type");
						Node idNode = attributeMap.getNamedItem("Id");
						Node subCountNode = attributeMap.getNamedItem("SubsCount");
						Node widthNode = attributeMap.getNamedItem("SrcWidth");
						Node heightNode = attributeMap.getNamedItem("SrcHeight");

						// Name, Type and Id are required for a sub-item; SubsCount may be missing
						// and becomes null.
						if (nameNode == null || typeNode == null || idNode == null){
							continue;
						}
						
						Command.SubItem item = new Command.SubItem(idNode.getNodeValue(), nameNode.getNodeValue(), typeNode.getNodeValue(), subCountNode == null ? null: subCountNode.getNodeValue());
						command.addSubItem(item);

						// The source size is set only when both width and height are present.
						if (widthNode != null && heightNode != null){
							item.setSourceSize(widthNode.getNodeValue(), heightNode.getNodeValue());
						}
					}
				}
				else if ("OEHeaderGroup".equals(child.getNodeName())){
					// parseOutputs fills and returns the same Command, so the assignment keeps the
					// same object.
					command = this.parseOutputs(command, child);
				}
				else if ("Exports".equals(child.getNodeName())){
					// The same Export elements are read twice: parseExports adds typed export
					// entries and parseExportItems adds ConfigItems, so an export that passes both
					// checks appears in both lists.
					command = this.parseExportItems(child, this.parseExports(child, command));
				}
				else if ("Thumbnail".equals(child.getNodeName())){
					// Only the first child node's text is used as the encoded thumbnail data.
					command.setEncodedData(textNode.getNodeValue());
				}
				else if ("Sequences".equals(child.getNodeName())){
					NodeList sequences = child.getChildNodes();
					for (int j=0; j < sequences.getLength(); j++){
						Node n = sequences.item(j);
						
						if (n.getNodeType() != Node.ELEMENT_NODE){
							continue;
						}
						if (!"Sequence".equals(n.getNodeName())){
							continue;	
						}
						
						NamedNodeMap attributeMap = n.getAttributes();
						Node startTimeNode = attributeMap.getNamedItem("StartTime");
						Node endTimeNode = attributeMap.getNamedItem("EndTime");
						
						// A Sequence missing either time is skipped; a non-numeric time makes
						// Long.valueOf throw, and that exception leaves documentToCommand.
						if (startTimeNode == null || endTimeNode == null){
							continue;
						}
						
						command.addHistoryEntry(new RecentHistoryDialog.RecordHistoryItem(Long.valueOf(startTimeNode.getNodeValue()), Long.valueOf(endTimeNode.getNodeValue())));
					}
				}	
				else if ("Items".equals(child.getNodeName())){
					this.parseItemsInto(command, child);
				}
            	break;
        	}
            case Node.ATTRIBUTE_NODE:{
				if ("SequenceId".equals(child.getNodeName())){
					command.setSeq(Integer.parseInt(child.getFirstChild().getNodeValue()));
				}
				break;
            }
        	default:
        	}
		}

		return command;
	}

	/**
	 * Non-Item children such as whitespace text are dropped by parseItem, which returns null for
	 * them.
	 */
	private Command parseItemsInto(Command command, Node parent){
		NodeList children = parent.getChildNodes();
		if (children == null){
			return command;
		}

		for (int i=0; i < children.getLength(); i++){
			ConfigItem item = this.parseItem(children.item(i));
			
			if (item != null){
				command.addCommunicationItem(item);
			}
		}

		return command;
	}

	/**
	 * Builds one ConfigItem from an Item element and recurses into nested Items. Type, Name and
	 * Folder may be missing and become null; an Id that is missing or not a valid UUID string
	 * leaves the id null instead of failing. Every attribute of a Properties child is copied as a
	 * property under its attribute name, so later lookups must use the exact spelling. Example:
	 * Item Id="x" with Properties speed="3" gives an item with a null id and property speed = 3.
	 */
	private ConfigItem parseItem(Node child){
		if (child.getNodeType() != Node.ELEMENT_NODE){
			return null;
		}
		if (!"Item".equals(child.getNodeName())){
			return null;
		}
		
		ConfigItem item = null;
		NamedNodeMap attributeMap = child.getAttributes();
		Node idNode = attributeMap.getNamedItem("Id");		
		Node typeNode = attributeMap.getNamedItem("Type");
		Node nameNode = attributeMap.getNamedItem("Name");
		Node folderNode = attributeMap.getNamedItem("Folder");

		String name = nameNode == null ? null : nameNode.getNodeValue(); 
		String type = typeNode == null ? null : typeNode.getNodeValue();
		String folderName = folderNode == null ? null : folderNode.getNodeValue();
		UUID id = null;
		try{
			if (idNode != null) {
				id = UUID.fromString(idNode.getNodeValue());
			}
		}catch (Exception e){
			;
		}

		item = new ConfigItem(type, name, folderName, id);
		
	 	NodeList children = child.getChildNodes();
	 	for (int i=0; i < children.getLength(); i++){
			Node ci = children.item(i);
			if (ci == null){
				continue;
			}	
			
			
			if ("Properties".equals(ci.getNodeName())){
				NamedNodeMap properties = ci.getAttributes();
				if (properties == null){
					continue;
				}
				
				for (int j=0; j < properties.getLength(); j++){
					Node p = properties.item(j);
					
					if (p == null){
						continue;
					}
					
					item.putProperty(p.getNodeName(), p.getNodeValue());
				}
			}
			else if ("Items".equals(ci.getNodeName())){
				NodeList subitems = ci.getChildNodes();
				if (subitems == null || subitems.getLength() <= 0){
					continue;
				}

				for (int j=0; j < subitems.getLength(); j++){
					Node en = subitems.item(j);
					
					ConfigItem subitem = this.parseItem(en);
					if (subitem != null){
						item.addChild(subitem);
					}
				}
			}
		}
		
		return item;
	}
	
	/**
	 * Sorts OE entries into output or event lists by the group's Name attribute: Outputs gives
	 * output items, anything else gives event items, and the Name attribute must be present. Each
	 * OEGroup becomes its own list headed by a DataItem holding the group name and camera id,
	 * followed by its valid OEItems. Loose OEItems collect in one list headed by an empty
	 * DataItem. Any other child, including whitespace text between elements, only logs a warning.
	 */
	private Command parseOutputs(Command command, Node parent){
		NamedNodeMap attrs = parent.getAttributes();
		Node nameNode = attrs.getNamedItem("Name");
		Node subCountNode = attrs.getNamedItem("SubsCount");

		boolean areOutputs = "Outputs".equals(nameNode.getNodeValue());

		NodeList children = parent.getChildNodes();
		List<Command.DataItem> oeList = new ArrayList<Command.DataItem>();

		//add an empty item, the group
		oeList.add(0, command.new DataItem(0, null, "", ""));

		for (int i=0; i < children.getLength(); i++){
			Node child = children.item(i);
			
			if ("OEGroup".equals(child.getNodeName())){
				List<Command.DataItem> groupItems = new ArrayList<Command.DataItem>();
				NamedNodeMap attributes = child.getAttributes();
				Node groupNameNode = attributes.getNamedItem("Name");
				Node groupCameraIdNode = attributes.getNamedItem("CameraId");

				// The group's Name and CameraId attributes are required here; a missing one
				// throws.
				groupItems.add(0, command.new DataItem(0, null, groupNameNode.getNodeValue(), groupCameraIdNode.getNodeValue()));
				
				NodeList groupChildren = child.getChildNodes();
				for (int j=0; j < groupChildren.getLength(); j++){
					Node gen = groupChildren.item(j);

					if ("OEItem".equals(gen.getNodeName())){
						Command.DataItem item = this.parseOeItem(gen, command);

						if (item != null){
                            groupItems.add(item);
						}
					}
					
				}

                if (areOutputs){
                    command.addOutputItems(groupItems);
                }
                else{
                    command.addEventItems(groupItems);
                }
			}
			else if ("OEItem".equals(child.getNodeName())){
				Command.DataItem item = this.parseOeItem(child, command);

				if (item != null){
					oeList.add(item);
				}
			}
			else {
                Logger.warn(tag, "Received unknown type of OE item.");
            }
		}

		// Size above 1 means at least one loose OEItem joined the placeholder, so a header-only
		// list is not added; group lists are added even when they hold only their header.
		if (oeList.size() > 1){
			if (areOutputs){
				command.addOutputItems(oeList);
			}
			else {
				command.addEventItems(oeList);
			}
		}

		return command;
	}
	
	/**
	 * Returns null unless ObjectId, Name and CameraId are all present.
	 */
	private Command.DataItem parseOeItem(Node node, Command command){
		NamedNodeMap attr = node.getAttributes();
		Node idNode = attr.getNamedItem("ObjectId");
		Node nameNode = attr.getNamedItem("Name");
		Node camIdNode = attr.getNamedItem("CameraId");
		if (idNode != null && nameNode != null && camIdNode != null){
			return command.new DataItem(idNode.getNodeValue(), nameNode.getNodeValue(), camIdNode.getNodeValue());
		}

		return null;
	}

	/**
	 * Builds export entries from Export elements. EndTime is parsed in its own try, so its absence
	 * does not stop the rest. The other five numbers share one try in the order State, StartTime,
	 * QueuedTime, CompletedTime, Size, so the first failure leaves that field and all later ones
	 * at -1. Example: a missing QueuedTime leaves created, last and size at -1, and because size
	 * is -1 the export is skipped.
	 */
	private Command parseExports(Node parent, Command command){
	    NodeList children = parent.getChildNodes();
		
		for (int i=0; i < children.getLength(); i++){
			Node child = children.item(i);
			
			if (child.getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			
			if (!"Export".equals(child.getNodeName())){
				continue;					
			}

			NamedNodeMap attr = child.getAttributes();
			Node eidNode = attr.getNamedItem("ExportId");
			Node nameNode = attr.getNamedItem("Name");
			Node cidNode = attr.getNamedItem("CameraId");
			Node cnameNode = attr.getNamedItem("CameraName");
			Node typeNode = attr.getNamedItem("Type");
			Node userNode = attr.getNamedItem("User");
			Node thumbNode = attr.getNamedItem("ThumbLink");
			Node linkNode = attr.getNamedItem("Link");
			Node startTimeNode = attr.getNamedItem("StartTime");
			Node endTimeNode = attr.getNamedItem("EndTime");
			Node queuedNode = attr.getNamedItem("QueuedTime");
			Node completedNode = attr.getNamedItem("CompletedTime");
			Node stateNode = attr.getNamedItem("State");
			Node sizeNode = attr.getNamedItem("Size");
	
			long size = -1;
			long created = -1;
			long ended= -1;
			long last = -1;
			long start = -1;
			int state = -1;
			
			try {
				ended = Long.parseLong(endTimeNode.getNodeValue());
			} catch (Exception e) {
			
			}
			try {
				state = Integer.parseInt(stateNode.getNodeValue());
				start = Long.parseLong(startTimeNode.getNodeValue());
				created = Long.parseLong(queuedNode.getNodeValue());
				last = Long.parseLong(completedNode.getNodeValue());
				size = Long.parseLong(sizeNode.getNodeValue());
			} catch (Exception e){
				;
			}
			
			// An export is added only with its id, name, camera id, camera name and type present
			// and a Size that parsed.
			if (eidNode != null && nameNode != null && cidNode != null
					&& cnameNode != null && typeNode != null && size != -1) {

	            Logger.debug(tag, "Adding Export '" + nameNode.getNodeValue() + "'.");
				command.addExportItem(command.new ExportSubItem(eidNode
						.getNodeValue(), nameNode.getNodeValue(), cidNode
						.getNodeValue(), cnameNode.getNodeValue(), typeNode
						.getNodeValue(), start, ended,
						created, last, size, userNode == null ? null
								: userNode.getNodeValue(),
						thumbNode == null ? null : thumbNode.getNodeValue(),
						state, linkNode == null ? null : linkNode.getNodeValue()));
			}
		}
		
		return command;
	}

	/**
	 * Turns each Export with id, name, camera id, camera name, type and Size present into a
	 * ConfigItem of type Export with a Camera child. ExportId and CameraId must be UUID strings,
	 * or UUID.fromString throws out of the parse. Unlike parseExports, Size is stored as text and
	 * not parsed, so a non-numeric size still produces an item.
	 */
	private Command parseExportItems(Node parent, Command command){
	    NodeList children = parent.getChildNodes();
		
		for (int i=0; i < children.getLength(); i++){
			Node child = children.item(i);
			
			if (child.getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			
			if (!"Export".equals(child.getNodeName())){
				continue;					
			}
			
			NamedNodeMap attr = child.getAttributes();
			Node eidNode = attr.getNamedItem("ExportId");
			Node nameNode = attr.getNamedItem("Name");
			Node cidNode = attr.getNamedItem("CameraId");
			Node cnameNode = attr.getNamedItem("CameraName");
			Node typeNode = attr.getNamedItem("Type");
			Node userNode = attr.getNamedItem("User");
			Node thumbNode = attr.getNamedItem("ThumbLink");
			Node linkNode = attr.getNamedItem("Link");
			Node startTimeNode = attr.getNamedItem("StartTime");
			Node endTimeNode = attr.getNamedItem("EndTime");
			Node queuedNode = attr.getNamedItem("QueuedTime");
			Node completedNode = attr.getNamedItem("CompletedTime");
			Node stateNode = attr.getNamedItem("State");
			Node sizeNode = attr.getNamedItem("Size");

			if (eidNode != null && nameNode != null && cidNode != null
					&& cnameNode != null && typeNode != null
					&& sizeNode != null) {
				
				ConfigItem item = new ConfigItem(child.getNodeName(), nameNode.getNodeValue(),
        null,
            UUID.fromString(eidNode.getNodeValue()));
				
				if (userNode != null) {
					item.putProperty("CreatedBy", userNode.getNodeValue());
				}
				// State is set to Old for every export, while the server's State value goes into
				// both Status and StatusProgress.
				item.putProperty("State", "Old");
				if (stateNode != null) {
					item.putProperty("Status", stateNode.getNodeValue());
					item.putProperty("StatusProgress", stateNode.getNodeValue());
				}
				if (queuedNode != null) {
					item.putProperty("CreatedAt", queuedNode.getNodeValue());
				}
				if (completedNode != null) {
					item.putProperty("ModifiedAt", completedNode.getNodeValue());
				}
				item.putProperty("StartTime", startTimeNode.getNodeValue());
				// A missing EndTime falls back to StartTime, so a one-point export gets equal
				// start and end.
				item.putProperty("EndTime", endTimeNode != null ? endTimeNode.getNodeValue() : startTimeNode.getNodeValue());
				item.putProperty("Size", sizeNode.getNodeValue());
				item.putProperty("Type", typeNode.getNodeValue());
				
				item.addChild(new ConfigItem("Camera", cnameNode.getNodeValue(), "",
            UUID.fromString(cidNode.getNodeValue())));

				command.addCommunicationItem(item);
			}
		}
		
		return command;
	}

	/**
	 * Registers or unregisters this device for notifications. DeviceName is the device model plus,
	 * from SDK level 9 on, the serial, joined by an underscore and encrypted with the
	 * SecureChannel. Settings carries notificationSettings when registering and 0 otherwise; for
	 * example register=false with settings 5 sends 0. The reply only goes to handleResponse, so
	 * the caller gets no result back.
	 */
	public void registerForPush2(boolean register, final String pushToken, final int notificationSettings){
		Command registerCommand = new Command("Request", commandRegisterForNotifications);
		registerCommand.addInputParam("DeviceId", this.app.getAppUuid());
		registerCommand.addInputParam("DeviceName", this.keyExchange.encrypt(String.format("%s_%s", Build.MODEL, Build.VERSION.SDK_INT < 9 ? "" : Build.SERIAL)));
		registerCommand.addInputParam("X", pushToken);
		registerCommand.addInputParam("Settings", Integer.toString(register ? notificationSettings : 0));

		String commandXml = this.toXml(registerCommand);

		Command response = this.sendCommand(commandXml, maxRetries);
		this.handleResponse(response, null , "register for push notifications");
	}

	/**
	 * Registers or unregisters with a fixed Cloud value and Settings of 3 or 0. X is sent only
	 * when pushToken is non-null and ServerId only when serverId is non-empty. Returns the reply's
	 * error code when it has a positive code or any error string; a reply with an error string but
	 * code 0 therefore still returns 0. It also returns 0 on success and when no reply was read at
	 * all.
	 */
	public int registerForPushOnS(boolean register, String pushToken, String serverId){
		// The log prefix reads UN when unregistering.
		Logger.info(tag, String.format("%sRegister to OnS %s,%s.", register ? "" : "UN",this.app.getAppUuid(), serverId));

		Command registerCommand = new Command("Request", commandRegisterForNotifications);
		registerCommand.addInputParam("Cloud", "Google2");
		registerCommand.addInputParam("DeviceId", this.app.getAppUuid());
		if (pushToken != null)
			registerCommand.addInputParam("X", pushToken);

		if (serverId != null && !serverId.equals("")){
			registerCommand.addInputParam("ServerId", serverId);
		}
		if (register){
			registerCommand.addInputParam("Settings", "3");
		}else {
			registerCommand.addInputParam("Settings", "0");
		}

		String commandXml = this.toXml(registerCommand);

		Command response = this.sendCommand(commandXml, maxRetries);
		this.handleResponse(response, null ,  "register for push notifications(OnS)");
		if (response != null && (response.getErrorCode() > 0 || response.getErrorString() != null)) {
			Logger.warn(tag, String.format("Error sending registerForPush(OnS)! '%s'(%d)!", response.getErrorString(), response.getErrorCode()));
			Logger.warn(tag, response.toString());
			return response.getErrorCode();
		}

		return 0;
	}
}
