/*
 * Parses XML responses with DOM into an UpdateInfo or a Testor object. Both public methods go
 * through parse, which closes the stream in every case. Each field then comes from text, which
 * reads the first element carrying the tag.
 */
package com.nordatra.ipctester.base.network;

import com.nordatra.ipctester.base.domain.Testor;
import com.nordatra.ipctester.base.domain.UpdateInfo;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * 用DOM解析服务器返回的XML
 */
public class DomService {

    /**
     * <update><version>2</version><name>1.1</name></update>
     */
    public UpdateInfo getUpdateInfo(InputStream inputStream) throws Exception {
        Document document = parse(inputStream);
        // Only the version is trimmed before parsing, so "<version> 2 </version>" gives 2. Text
        // that is not a number throws NumberFormatException.
        return new UpdateInfo(Integer.parseInt(text(document, "version").trim()), text(document, "name"));
    }

    /**
     * <testor><model>..</model><version>..</version><build>..</build></testor>
     */
    public Testor getTestor(InputStream inputStream) throws Exception {
        Document document = parse(inputStream);
        return new Testor(text(document, "model"), text(document, "version"), text(document, "build"));
    }

    private Document parse(InputStream inputStream) throws Exception {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } finally {
            // The stream is closed even when parsing throws, so callers never close it themselves.
            inputStream.close();
        }
    }

    private String text(Document document, String tag) {
        // When the tag is absent, item(0) returns null and this line throws NullPointerException;
        // if the tag repeats, only the first occurrence is used.
        return document.getElementsByTagName(tag).item(0).getTextContent();
    }
}
