package org.apache.commons.net.tftp;

import java.net.DatagramPacket;

/**
 * TFTP packet with opcode 6.
 */
public class TFTPOpcode6Packet extends TFTPPacket {
    /**
     * Creates a TFTP opcode 6 packet from a datagram.
     *
     * @param datagram The datagram the packet was received in.
     */
    TFTPOpcode6Packet(final DatagramPacket datagram) throws TFTPPacketException {
        // The opcode is fixed at 6. Only the sender's address and port are kept; the datagram body
        // is never read.
        super(6, datagram.getAddress(), datagram.getPort());
    }

    // Not supported: no datagram is built for this packet type.
    @Override
    DatagramPacket _newDatagram(final DatagramPacket datagram, final byte[] data) {
        // Callers must expect null here and from newDatagram.
        return null;
    }

    @Override
    public DatagramPacket newDatagram() {
        return null;
    }
}
