/*
 * Part of the room box stand-in (see BoxServer): one E/MG message as the box reads it and the reply it builds.
 * The wire format is the one com.cynonex.EvSDK.EvSDKNetImpl.handler.StbNetHandler writes and reads.
 */
package standin.box;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Message
{
    public final String msgId;
    public final Map<String, String> head = new LinkedHashMap<String, String>();
    public final Map<String, String> body = new LinkedHashMap<String, String>();
    public final Map<String, String> recordAttrs = new LinkedHashMap<String, String>();
    public final List<Map<String, String>> records = new ArrayList<Map<String, String>>();

    final Map<String, String> reply = new LinkedHashMap<String, String>();
    final Map<String, String> replyRecordAttrs = new LinkedHashMap<String, String>();
    final List<Map<String, String>> replyRecords = new ArrayList<Map<String, String>>();

    /** Reads the XML body of a message: the root "packet" is the head, its "body" the fields and records. */
    Message(byte[] xml) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        readAttrs(root, head);
        msgId = head.get("msgid");
        reply.put("errorcode", "0");
        for (Element b : children(root, "body"))
        {
            readAttrs(b, body);
            for (Element rs : children(b, "records"))
            {
                readAttrs(rs, recordAttrs);
                for (Element r : children(rs, "record"))
                {
                    Map<String, String> record = new LinkedHashMap<String, String>();
                    readAttrs(r, record);
                    for (Node n = r.getFirstChild(); n != null; n = n.getNextSibling())
                    {
                        if (n instanceof Element)
                        {
                            record.put(n.getNodeName(), n.getTextContent());
                        }
                    }
                    records.add(record);
                }
            }
            for (Node n = b.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element && !"records".equals(n.getNodeName()))
                {
                    body.put(n.getNodeName(), n.getTextContent());
                }
            }
        }
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && name.equals(n.getNodeName()))
            {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static void readAttrs(Element e, Map<String, String> into)
    {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            into.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
    }

    public String str(String key)
    {
        return body.get(key);
    }

    public int num(Map<String, String> from, String key, int otherwise)
    {
        try
        {
            return Integer.parseInt(from.get(key));
        }
        catch (RuntimeException e)
        {
            return otherwise;
        }
    }

    /** The room binding code the message carries: its body's, else the head's. */
    public String bindCode()
    {
        String code = body.get("roombindingcode");
        return code != null ? code : head.get("roombindingcode");
    }

    public void put(String key, Object value)
    {
        if (value != null)
        {
            reply.put(key, String.valueOf(value));
        }
    }

    public void fail(int code, String message)
    {
        reply.put("errorcode", String.valueOf(code));
        reply.put("errormessage", message);
    }

    public boolean failed()
    {
        return !"0".equals(reply.get("errorcode"));
    }

    public void putRecordAttr(String key, Object value)
    {
        replyRecordAttrs.put(key, String.valueOf(value));
    }

    public Map<String, String> addRecord()
    {
        Map<String, String> record = new LinkedHashMap<String, String>();
        replyRecords.add(record);
        return record;
    }

    byte[] replyXml(String replyId)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet");
        attrs(xml, java.util.Collections.singletonMap("msgid", replyId));
        xml.append("><body");
        attrs(xml, reply);
        xml.append('>');
        if (!replyRecordAttrs.isEmpty() || !replyRecords.isEmpty())
        {
            xml.append("<records");
            attrs(xml, replyRecordAttrs);
            xml.append('>');
            for (Map<String, String> r : replyRecords)
            {
                xml.append("<record");
                attrs(xml, r);
                xml.append("/>");
            }
            xml.append("</records>");
        }
        return xml.append("</body></packet>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void attrs(StringBuilder xml, Map<String, String> attrs)
    {
        for (Map.Entry<String, String> e : attrs.entrySet())
        {
            if (e.getValue() == null)
            {
                continue;
            }
            xml.append(' ').append(e.getKey()).append("=\"");
            for (char c : e.getValue().toCharArray())
            {
                xml.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : String.valueOf(c));
            }
            xml.append('"');
        }
    }

    @Override
    public String toString()
    {
        return msgId + " " + body + (recordAttrs.isEmpty() ? "" : " " + recordAttrs) + (records.isEmpty() ? "" : " " + records);
    }
}
