package com.cynonex.EvSDK.EvSDKNetImpl.handler;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKCoreNet.NetCore;
import com.cynonex.EvSDK.EvSDKCoreNet.NetRequest;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.BasePacketUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.EvNetUtil;
import com.cynonex.EvUtils.JsonParams;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The room box's destination ("STB", ids starting E or MG): each message is one exchange on a TCP connection to
 * the box.
 *
 * Where: the packet's dstAddr, else the box address of the room binding (EvNetUtil TYPE_STB_IP), else the
 * setting ServerHost.getBoxHost(); an address may end in ":port", otherwise the port is TCP_PORT_STB (TCP_PORT_GW
 * for a gateway message).
 * Frame (both ways): "KM", version 0x00, exmsg "  ", the body length (4 bytes, big-endian), the flag 0x41, then
 * the body: UTF-8 XML, a root element "packet" whose attributes are the head (msgid, the session's
 * roombindingcode, the packet's head attributes) and whose child "body" is the packet body (attributes, the node
 * "records" with its "record" children, other nodes). The reply has the same form; its body carries errorcode,
 * errormessage and the reply fields. A connection that fails or gets no reply within the packet's time-out is
 * tried again up to resendmax times in all; then the reply is the network error (-50). Each reply that comes goes
 * to NetEventProxy's listeners too.
 */
public class StbNetHandler implements NetCore.NetHandler
{
    private static final int HEAD_LEN = EvNetworkConst.PACKET_HEAD_FLAG_WIDE + EvNetworkConst.PACKET_HEAD_VERSION_WIDE
            + EvNetworkConst.PACKET_HEAD_EXMSG_WIDE + EvNetworkConst.PACKET_HEAD_PACKLEN_WIDE
            + EvNetworkConst.PACKET_HEAD_OTHER_WIDE;

    @Override
    public void handle(NetRequest request)
    {
        String address = BasePacketUtil.getPacketUserDataString(request, "destaddr");
        if (StringUtils.isEmpty(address))
        {
            address = EvNetUtil.getStateString(EvNetUtil.StateType.TYPE_STB_IP);
        }
        if (StringUtils.isEmpty(address))
        {
            address = ServerHost.getBoxHost();
        }
        int port = BasePacketUtil.getPacketUserDataBoolean(request, "isgwmsg")
                ? EvNetworkConst.TCP_PORT_GW : EvNetworkConst.TCP_PORT_STB;
        int colon = address == null ? -1 : address.lastIndexOf(':');
        if (colon > 0)
        {
            port = Integer.parseInt(address.substring(colon + 1));
            address = address.substring(0, colon);
        }

        byte[] body = toXml(request).getBytes(StandardCharsets.UTF_8);
        long sends = Math.max(1, BasePacketUtil.getPacketUserDataLong(request, "resendmax"));
        String reply = null;
        long sendTime = 0;
        for (int i = 0; reply == null && i < sends && !request.canceled && address != null; i++)
        {
            request.userData.put("resendcur", i);
            sendTime = System.currentTimeMillis();
            reply = exchange(address, port, body, (int) request.timeOut);
        }
        if (reply == null || !parse(request, reply))
        {
            request.packetData.recvBody.setAttr("errorcode", String.valueOf(EvNetworkConst.NET_ERROR_CODE));
            request.packetData.recvBody.setAttr("errormessage", EvNetworkConst.getDefaultNetErrorMsg());
            return;
        }
        request.requestInfo.put("responsemsg", reply);
        BasePacketUtil.reportReply(request, sendTime, HEAD_LEN + body.length,
                HEAD_LEN + reply.getBytes(StandardCharsets.UTF_8).length);
    }

    /** The reply body, or null when the box cannot be reached or does not answer in time. */
    private static String exchange(String host, int port, byte[] body, int timeOut)
    {
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(host, port), EvNetworkConst.TIMEOUT_TCP_CONNECT);
            socket.setSoTimeout(timeOut);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeBytes(EvNetworkConst.PACKET_HEAD_FLAG);
            out.writeByte(EvNetworkConst.PACKET_HEAD_VERSION);
            out.writeBytes(EvNetworkConst.PACKET_HEAD_EXMSG);
            out.writeInt(body.length);
            out.writeByte(EvNetworkConst.PACKET_HEAD_RESERVE);
            out.write(body);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[HEAD_LEN];
            in.readFully(head);
            if (head[0] != 'K' || head[1] != 'M')
            {
                return null;
            }
            int length = new DataInputStream(new ByteArrayInputStream(head, 5, 4)).readInt();
            byte[] reply = new byte[length];
            in.readFully(reply);
            return new String(reply, StandardCharsets.UTF_8);
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    private static String toXml(NetRequest request)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><packet");
        attr(xml, "msgid", request.msgId);
        attr(xml, "roombindingcode", EvNetUtil.getStateString(EvNetUtil.StateType.TYPE_STB_BINDCODE));
        for (Map.Entry<String, String> e : request.packetData.headAttrs.entrySet())
        {
            attr(xml, e.getKey(), e.getValue());
        }
        xml.append('>');
        JsonParams body = request.packetData.sendBody;
        body.setName("body");
        appendNode(xml, body);
        return xml.append("</packet>").toString();
    }

    private static void appendNode(StringBuilder xml, JsonParams node)
    {
        xml.append('<').append(node.getName());
        for (String key : node.getAttrNames())
        {
            attr(xml, key, node.getAttr(key));
        }
        xml.append('>');
        if (node.getChildCount() == 0 && node.getValue() != null)
        {
            escape(xml, node.getValue());
        }
        for (int i = 0; i < node.getChildCount(); i++)
        {
            appendNode(xml, node.getChild(i));
        }
        xml.append("</").append(node.getName()).append('>');
    }

    private static void attr(StringBuilder xml, String key, String value)
    {
        if (value != null)
        {
            xml.append(' ').append(key).append("=\"");
            escape(xml, value);
            xml.append('"');
        }
    }

    private static void escape(StringBuilder xml, String text)
    {
        for (char c : text.toCharArray())
        {
            switch (c)
            {
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '&': xml.append("&amp;"); break;
                case '"': xml.append("&quot;"); break;
                default: xml.append(c);
            }
        }
    }

    /** A parser factory that loads no external entities or external DTDs. */
    private static DocumentBuilderFactory newFactory()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        for (String feature : features)
        {
            try
            {
                factory.setFeature(feature, false);
            }
            catch (ParserConfigurationException e)
            {
                // not supported by this parser
            }
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /** Reads the reply into the request's reply head and body; false when it is not a packet. */
    private static boolean parse(NetRequest request, String reply)
    {
        try
        {
            Element root = newFactory().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NamedNodeMap attrs = root.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
            {
                request.packetData.recvHeadAttrs.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            }
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element && "body".equals(n.getNodeName()))
                {
                    readNode((Element) n, request.packetData.recvBody);
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // not a packet
        }
        return false;
    }

    private static void readNode(Element element, JsonParams node)
    {
        node.setName(element.getNodeName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            node.setAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
            {
                continue;
            }
            Element child = (Element) n;
            if (child.getAttributes().getLength() == 0 && !hasElements(child))
            {
                node.addElement(child.getNodeName(), child.getTextContent());
            }
            else
            {
                JsonParams childNode = new JsonParams();
                readNode(child, childNode);
                node.addChild(childNode);
            }
        }
    }

    private static boolean hasElements(Element element)
    {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                return true;
            }
        }
        return false;
    }
}
