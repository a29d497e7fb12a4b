/*
 * Describes one media or status packet whose metadata arrives as an XML document rooted at PieCake
 * and whose payload bytes are held separately. A packet is built with newInstanceByXML or refilled
 * with reuseByXML. Either way the XML region is parsed into the public fields, and the content
 * array is then sized from dataLength to receive the payload. Video and audio children fill timing
 * and format fields. A userData child fills a TestorUserDate with device, state and camera profile
 * details, and an encryption child marks the payload for decryptIfNecessary. Once the payload is
 * in content, decryptIfNecessary undoes the masking at most once per parse.
 */
package com.nordatra.ipctester.base.media;

import android.util.Log;

import com.nordatra.ipctester.base.domain.TestorUserDate;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataPacket {
	// xml
	private static String TAG_PIE_CAKE = "PieCake";
	/**
	 * Child names of the root are compared exactly. If several of video, audio and userData
	 * appear, each sets type in turn, so the last one read wins.
	 */
	private static String TAG_VIDEO = "video";
	private static String TAG_AUDIO = "audio";
	private static String TAG_TIME_STAMP = "timeStamp";
	private static String TAG_CODEC = "codec";
	private static String TAG_PROFILE = "profile";
	private static String TAG_RESOLUTION_WIDTH = "resolutionWidth";
	private static String TAG_RESOLUTION_HEIGHT = "resolutionHeight";
	private static String TAG_FRAME_RATE = "frameRate";
	private static String TAG_KEY_FRAME = "keyFrame";
	/**
	 * Its value becomes dataLength, which sizes the content array.
	 */
	private static String TAG_DATA_LENGTH = "dataLength";

	private static String TAG_SAMPLE_RATE = "sampleRate";
	private static String TAG_SAMPLE_BIT_WIDTH = "sampleBitWidth";
	/**
	 * This is a direct child of the root. Boolean.parseBoolean makes the text true, in any letter
	 * case, enable decryption, and any other text disable it.
	 */
	private static String TAG_ENCRYPTION = "encryption";
	// XOR mask applied to the first bytes of an encrypted payload
	private static final byte[] ENCRYPTO_MASK = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	// userdata
	private static String TAG_USERDATA = "userData";
	private static String TAG_DEVICE_INFO = "deviceInfo";
	private static String TAG_MODEL = "model";
	private static String TAG_VERSION = "version";
	private static String TAG_BUILD = "build";
	/**
	 * Each cameraState child whose text is true adds one TestorUserDate bit to state.
	 */
	private static String TAG_CAMERA_STATE = "cameraState";
	private static String TAG_PORT_ON = "portOn";
	private static String TAG_NET_LOCK = "netLock";
	private static String TAG_SEARCH_LOCK = "searchLock";
	private static String TAG_IPCAM_LOCK = "ipcamLock";
	private static String TAG_AUTH_LOCK = "authLock";
	private static String TAG_BUFFER_FULL = "bufferFull";
	private static String TAG_CAMERA_INFO = "cameraInfo";
	private static String TAG_IPADDR = "ipaddr";
	private static String TAG_PORT = "port";
	private static String TAG_USERNAME = "userName";
	private static String TAG_PASSWORD = "passWord";
	private static String TAG_PROTOCOL = "protocol";
	private static String TAG_N_PROFILES = "nProfiles";
	/**
	 * String.matches needs the whole name to match, so stream0 to stream5 are accepted while
	 * stream6 or stream10 are skipped.
	 */
	private static String REGULAR_TAG_STREAM = "^stream[0-5]$";
	private static String TAG_STREAM_NAME = "streamName";
	private static String TAG_RESOLUTION = "resolution";
	private static String TAG_ENC_TYPE = "enc_type";
	private static String TAG_QUANT_MODE = "quant_mode";
	private static String TAG_BIT_RATE = "BitRate";
	private static String TAG_ENC_INTERVAL = "enc_interval";
	private static String TAG_ENC_QUALITY = "enc_quality";
	private static String TAG_ENC_GOV = "enc_gov";
	private static String TAG_ENC_PROFILE = "enc_profile";
	/**
	 * UNKNOW remains when the XML cannot be parsed or has none of the video, audio or userData
	 * children.
	 */
	public static enum PacketType {
		UNKNOW, AUDIO, VIDEO, USERDATA,
	}

	/**
	 * Bounds of the XML region inside xmlContent; both stay -1 until a document is assigned.
	 */
	public int xmlOffset;
	public int xmlLength;
	/**
	 * Numeric fields use -1 as the not-present value. Width, height and frameRate are read only
	 * from video packets, and sampleRate only from audio packets.
	 */
	public int width;
	public int height;
	/**
	 * Payload size in bytes from the XML; it sizes content and bounds the decryption loop.
	 */
	public int dataLength;
	public long timeStamp;
	public PacketType type;
	public int frameRate;
	/**
	 * decrypted stops a second XOR pass, which would bring back the masked bytes.
	 */
	public boolean hasEncryption;
	public boolean decrypted;
	public int sampleRate;
	public int sampleBitWidth;

	/**
	 * The caller's array is kept by reference, not copied, and parse reads it from xmlOffset for
	 * xmlLength bytes.
	 */
	public byte[] xmlContent = null;
	/**
	 * After reuse it can be longer than dataLength; only its first dataLength bytes belong to the
	 * current packet.
	 */
	public byte[] content = null;
	/**
	 * Created for userData packets. resetParams leaves it unchanged, so a reused packet of another
	 * type still holds the previous value.
	 */
	public TestorUserDate testorUserDate;

	public DataPacket() {
		resetParams();
	}

	/**
	 * Restores the sentinel values before a new parse; xmlContent, content and testorUserDate are
	 * left as they are.
	 */
	public void resetParams() {
		this.xmlOffset = -1;
		this.xmlLength = -1;
		this.type = PacketType.UNKNOW;
		this.width = -1;
		this.height = -1;
		this.dataLength = -1;
		this.timeStamp = -1;
		this.frameRate = -1;
		this.hasEncryption = false;
		this.decrypted = false;
		this.sampleRate = -1;
		this.sampleBitWidth = -1;
	}

	/**
	 * Copies the scalar fields only, so dest keeps its own xmlContent, content and testorUserDate.
	 */
	public static void copyParams(DataPacket dest, DataPacket src) {
		dest.xmlOffset = src.xmlOffset;
		dest.xmlLength = src.xmlLength;
		dest.type = src.type;
		dest.width = src.width;
		dest.height = src.height;
		dest.dataLength = src.dataLength;
		dest.timeStamp = src.timeStamp;
		dest.frameRate = src.frameRate;
		dest.hasEncryption = src.hasEncryption;
		dest.decrypted = src.decrypted;
		dest.sampleRate = src.sampleRate;
		dest.sampleBitWidth = src.sampleBitWidth;

	}

	/**
	 * Builds a packet from an XML region and allocates content of exactly dataLength bytes, for
	 * example 4096 bytes for a dataLength of 4096.
	 */
	public static DataPacket newInstanceByXML(byte[] XMLData, int XMLOffset,
			int XMLLength) {
		DataPacket dp = new DataPacket();
		dp.xmlContent = XMLData;
		dp.xmlOffset = XMLOffset;
		dp.xmlLength = XMLLength;
		dp.parse();
		dp.content = new byte[Math.max(dp.dataLength, 0)]; // -1 when the XML has no dataLength
		return dp;
	}

	/**
	 * Grows content only when it is too small. With 8000 bytes allocated, a dataLength of 5000
	 * keeps the array, while 9000 replaces it and discards the old bytes.
	 */
	public void reuseContentBuffer() {
		if (this.content == null || this.content.length < this.dataLength) {
			this.content = new byte[Math.max(this.dataLength, 0)];
		}
	}

	/**
	 * Refills this packet in place from new XML, then makes sure content can hold the new payload.
	 */
	public void reuseByXML(byte[] XMLData, int XMLOffset, int XMLLength) {
		this.parseByXML(XMLData, XMLOffset, XMLLength);
		this.reuseContentBuffer();
	}

	/**
	 * Resetting first keeps fields that the new XML lacks from carrying over from the previous
	 * packet.
	 */
	public void parseByXML(byte[] XMLData, int XMLOffset, int XMLLength) {
		this.resetParams();
		this.xmlContent = XMLData;
		this.xmlOffset = XMLOffset;
		this.xmlLength = XMLLength;
		this.parse();
	}

	/**
	 * Applies the XOR mask to the first min(mask length, dataLength) bytes of content, for example
	 * 5 bytes when dataLength is 5, so content must already hold the payload. It does nothing for
	 * unencrypted packets or for ones already processed.
	 */
	public void decryptIfNecessary() {

		if (!this.hasEncryption || this.decrypted) {
			return;
		}
		for (int i = 0; i < ENCRYPTO_MASK.length && i < this.dataLength; ++i) {
			this.content[i] ^= ENCRYPTO_MASK[i];
		}
		this.decrypted = true;
	}

	/**
	 * Fills the fields from the XML region. A null xmlContent does nothing, and a parse error
	 * prints the trace and returns, leaving the fields as they were.
	 */
	public void parse() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// DOCTYPE declarations are rejected when the parser supports this feature. Otherwise
			// parsing goes on without it, with entity expansion still switched off.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		dbf.setExpandEntityReferences(false);
		if (this.xmlContent != null) {
			Document document = null;
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				// Only the slice from xmlOffset to xmlOffset+xmlLength is handed to the parser.
				ByteArrayInputStream in = new ByteArrayInputStream(
						this.xmlContent, this.xmlOffset, this.xmlLength);
				document = db.parse(in);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			NodeList list = document.getElementsByTagName(TAG_PIE_CAKE);
			// Only the first PieCake element's children are read, wherever that element sits in
			// the document.
			Element element = (Element) list.item(0);// only need to get child
														// nodes at [0]
			NodeList typeList = element.getChildNodes();
			for (int j = 0; j < typeList.getLength(); j++) {
				if (typeList.item(j).getNodeType() != Node.ELEMENT_NODE) continue; // whitespace between elements
				Element element1 = (Element) typeList.item(j);

				if (element1.getTagName().contentEquals(TAG_VIDEO)) {
					this.type = PacketType.VIDEO;
					NodeList childList = element1.getChildNodes();
					for (int i = 0; i < childList.getLength(); i++) {
						if (childList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
						Element childElement = (Element) childList.item(i);
						String childTag = childElement.getTagName();
						if (childTag.contentEquals(TAG_TIME_STAMP)) {
							// Values are parsed from the element's first child text. A non-numeric
							// value throws NumberFormatException out of parse, since the try
							// covers only document parsing.
							this.timeStamp = Long.parseLong(childElement
									.getFirstChild().getNodeValue());
						} else if (childTag.contentEquals(TAG_CODEC)) {
							// N/A
						} else if (childTag.contentEquals(TAG_PROFILE)) {
							// N/A
						} else if (childTag.contentEquals(TAG_RESOLUTION_WIDTH)) {
							this.width = Integer.parseInt(childElement
									.getFirstChild().getNodeValue());
						} else if (childTag
								.contentEquals(TAG_RESOLUTION_HEIGHT)) {
							this.height = Integer.parseInt(childElement
									.getFirstChild().getNodeValue());
						} else if (childTag.contentEquals(TAG_FRAME_RATE)) {
							this.frameRate = Integer.parseInt(childElement
									.getFirstChild().getNodeValue());
						} else if (childTag.contentEquals(TAG_KEY_FRAME)) {
							// N/A
						} else if (childTag.contentEquals(TAG_DATA_LENGTH)) {
							// Sets the size later used for the content array and the decryption
							// bound.
							this.dataLength = Integer.parseInt(childElement
									.getFirstChild().getNodeValue());
						}
					}
				} else if (element1.getTagName().contentEquals(TAG_AUDIO)) {
					// Audio reads timeStamp, sampleRate and dataLength; its other children are
					// skipped.
					this.type = PacketType.AUDIO;
					NodeList childList = element1.getChildNodes();
					for (int i = 0; i < childList.getLength(); i++) {
						if (childList.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
						Element childElement = (Element) childList.item(i);
						String childTag = childElement.getTagName();
						if (childTag.contentEquals(TAG_TIME_STAMP)) {
							this.timeStamp = Long.parseLong(childElement
									.getFirstChild().getNodeValue());
						} else if (childTag.contentEquals(TAG_CODEC)) {
							// N/A
						} else if (childTag.contentEquals(TAG_SAMPLE_RATE)) {
							this.sampleRate = Integer.parseInt(childElement
									.getFirstChild().getNodeValue());
						} else if (childTag.contentEquals(TAG_SAMPLE_BIT_WIDTH)) {
							// N/A
						} else if (childTag.contentEquals(TAG_DATA_LENGTH)) {
							this.dataLength = Integer.parseInt(childElement
									.getFirstChild().getNodeValue());
						}
					}
				} else if (element1.getTagName().contentEquals(TAG_USERDATA)) {
					this.type = PacketType.USERDATA;
					// A new TestorUserDate is made per userData element, so details from an
					// earlier packet are replaced.
					testorUserDate = new TestorUserDate();
					NodeList userDatelist = element1.getChildNodes();

					// userData holds deviceInfo, cameraState and cameraInfo
					for (int i = 0; i < userDatelist.getLength(); i++) {
						if (userDatelist.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
						Element oneOfUserData = (Element) userDatelist.item(i);

						if (oneOfUserData.getNodeName().equals(TAG_DEVICE_INFO)) {
							NodeList infoList = oneOfUserData.getChildNodes();
							for (int k = 0; k < infoList.getLength(); k++) {
								if (infoList.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
								Element oneOfInfo = (Element) infoList.item(k);

								if (oneOfInfo.getNodeName().equals(TAG_MODEL)) {
									testorUserDate.deviceInfo.model = oneOfInfo
											.getFirstChild().getNodeValue();
								} else if (oneOfInfo.getNodeName().equals(
										TAG_VERSION)) {
									testorUserDate.deviceInfo.version = oneOfInfo
											.getFirstChild().getNodeValue();
									Log.e("DataPacket", testorUserDate.deviceInfo.version);
								} else if (oneOfInfo.getNodeName().equals(
										TAG_BUILD)) {
									testorUserDate.deviceInfo.build = oneOfInfo
											.getFirstChild().getNodeValue();
								}
							}
						} else if (oneOfUserData.getNodeName().equals(
								TAG_CAMERA_STATE)) {
							// state is rebuilt from zero and each true flag is ORed in. For
							// example, portOn true and netLock true give PORT_ON | NET_LOCK, while
							// absent or false flags add nothing. Boolean.valueOf treats any text
							// other than true, in any case, as false.
							testorUserDate.state = 0;
							NodeList stateList = oneOfUserData.getChildNodes();
							for (int k = 0; k < stateList.getLength(); k++) {
								if (stateList.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
								Element oneOfState = (Element) stateList
										.item(k);
								if (oneOfState.getNodeName().equals(TAG_PORT_ON)) {
									boolean whether = Boolean
											.valueOf(oneOfState.getFirstChild()
													.getNodeValue());
									testorUserDate.state |= (whether ? TestorUserDate.PORT_ON : 0);
								} else if (oneOfState.getNodeName().equals(
										TAG_NET_LOCK)) {
									boolean whether = Boolean
											.valueOf(oneOfState.getFirstChild()
													.getNodeValue());
									testorUserDate.state |= (whether ? TestorUserDate.NET_LOCK : 0);
								} else if (oneOfState.getNodeName().equals(
										TAG_SEARCH_LOCK)) {
									boolean whether = Boolean
											.valueOf(oneOfState.getFirstChild()
													.getNodeValue());
									testorUserDate.state |= (whether ? TestorUserDate.SEARCH_LOCK : 0);
								} else if (oneOfState.getNodeName().equals(
										TAG_IPCAM_LOCK)) {
									boolean whether = Boolean
											.valueOf(oneOfState.getFirstChild()
													.getNodeValue());
									testorUserDate.state |= (whether ? TestorUserDate.IPCAM_LOCK : 0);
								} else if (oneOfState.getNodeName().equals(
										TAG_AUTH_LOCK)) {
									boolean whether = Boolean
											.valueOf(oneOfState.getFirstChild()
													.getNodeValue());
									testorUserDate.state |= (whether ? TestorUserDate.AUTH_LOCK : 0);
								} else if (oneOfState.getNodeName().equals(
										TAG_BUFFER_FULL)) {
									boolean whether = Boolean
											.valueOf(oneOfState.getFirstChild()
													.getNodeValue());
									testorUserDate.state |= (whether ? TestorUserDate.BUFFER_FULL : 0);
								}
							}

						} else if (oneOfUserData.getNodeName().equals(
								TAG_CAMERA_INFO)) {
							NodeList infoList = oneOfUserData.getChildNodes();
							for (int k = 0; k < infoList.getLength(); k++) {
								if (infoList.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
								Element oneOfInfo = (Element) infoList.item(k);
								if (oneOfInfo.getNodeName().equals(TAG_IPADDR)) {
									testorUserDate.camerInfo.ipAddr = oneOfInfo
											.getFirstChild().getNodeValue();
								} else if (oneOfInfo.getNodeName().equals(
										TAG_PORT)) {
									testorUserDate.camerInfo.port = oneOfInfo
											.getFirstChild().getNodeValue();
								} else if (oneOfInfo.getNodeName().equals(
										TAG_USERNAME)) {
									// userName and passWord may be empty elements with no text
									// child; in that case null is stored instead of reading a
									// value.
									Node node = oneOfInfo.getFirstChild();
									if (node != null) {
										testorUserDate.camerInfo.userName = node
												.getNodeValue();
									} else {
										testorUserDate.camerInfo.userName = null;
									}
								} else if (oneOfInfo.getNodeName().equals(
										TAG_PASSWORD)) {
									Node node = oneOfInfo.getFirstChild();
									if (node != null) {
										testorUserDate.camerInfo.passWord = node
												.getNodeValue();
									} else {
										testorUserDate.camerInfo.passWord = null;
									}
								} else if (oneOfInfo.getNodeName().equals(
										TAG_PROTOCOL)) {
									testorUserDate.camerInfo.protocol = oneOfInfo
											.getFirstChild().getNodeValue();
								} else if (oneOfInfo.getNodeName().equals(
										TAG_PROFILE)) {
									// Each profile child matching stream0 to stream5 becomes one
									// Profile, with its fields kept as strings, appended to
									// profiles in document order.
									NodeList profileList = oneOfInfo
											.getChildNodes();
									for (int m = 0; m < profileList.getLength(); m++) {
										if (profileList.item(m).getNodeType() != Node.ELEMENT_NODE) continue;
										Element oneOfprofile = (Element) profileList
												.item(m);
										if (oneOfprofile.getNodeName().matches(
												REGULAR_TAG_STREAM)) {
											TestorUserDate.Profile p = new TestorUserDate.Profile();
											NodeList profileInfoList = oneOfprofile
													.getChildNodes();

											for (int n = 0; n < profileInfoList
													.getLength(); n++) {
												if (profileInfoList.item(n).getNodeType() != Node.ELEMENT_NODE) continue;
												Element oneProfileInfo = (Element) profileInfoList
														.item(n);
												if (oneProfileInfo.getNodeName()
														.equals(TAG_STREAM_NAME)) {
													p.streamName = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												} else if (oneProfileInfo
														.getNodeName().equals(
																TAG_RESOLUTION)) {
													p.resolution = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												} else if (oneProfileInfo
														.getNodeName().equals(
																TAG_ENC_TYPE)) {
													p.encType = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												} else if (oneProfileInfo
														.getNodeName().equals(
																TAG_QUANT_MODE)) {
													p.quantMode = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												} else if (oneProfileInfo
														.getNodeName().equals(
																TAG_FRAME_RATE)) {
													p.frameRate = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												} else if (oneProfileInfo
														.getNodeName().equals(
																TAG_BIT_RATE)) {
													p.bitRate = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												} else if (oneProfileInfo
														.getNodeName().equals(
																TAG_ENC_INTERVAL)) {
													p.encInterval = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												} else if (oneProfileInfo
														.getNodeName().equals(
																TAG_ENC_QUALITY)) {
													p.encQuality = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												} else if (oneProfileInfo
														.getNodeName().equals(
																TAG_ENC_GOV)) {
													p.encGov = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												} else if (oneProfileInfo
														.getNodeName().equals(
																TAG_ENC_PROFILE)) {
													p.encProfile = oneProfileInfo
															.getFirstChild()
															.getNodeValue();
												}
											}
											testorUserDate.camerInfo.profiles
													.add(p);
										}

									}
								}
							}
						}

					}
				} else if (element1.getTagName().contentEquals(TAG_ENCRYPTION)) {
					// decrypted is cleared so decryptIfNecessary will process the content that
					// follows this XML.
					this.hasEncryption = Boolean.parseBoolean(element1
							.getFirstChild().getNodeValue());
					this.decrypted = false;
				}

			}
		}

	}
}
